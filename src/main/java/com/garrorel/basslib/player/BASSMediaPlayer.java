/*
 * Plays internet radio streams through the BASS native library and reports progress to a
 * PlayerListener. The constructor applies network settings, initialises the output device, loads
 * plugins and starts a 500 ms timer that watches the buffer fill for stalls. play stops the
 * current stream and opens the URL on a new thread through StreamConnector; a connection id
 * guarded by lock lets only the newest connection keep its handle. After creation, bufferChecker
 * polls on the main looper every 100 ms until the buffer is full or the download has ended. It
 * then registers the metadata and end syncs and fades playback in.
 */
package com.garrorel.basslib.player;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrorel.basslib.player.config.EQPreset;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Timer;
import java.util.TimerTask;

import audio.EqualizerEffects;
import audio.PlayerConfig;
import audio.StreamEffects;

import playback.IcyTextDecoder;
import playback.PlayerListener;

public class BASSMediaPlayer {

    /**
     * Directory whose files are each passed to BASS_PluginLoad. It is read when BASS initialises
     * in the constructor, so it has to be set before any player is built; a null value makes the
     * File constructor throw.
     */
    public static String pluginDir;
    private static boolean loggingEnabled;

    // state
    private int connectionId;
    /**
     * 0 means no stream; the poll timer, getBufferedPercent and stopStream all check for it before
     * touching BASS.
     */
    private int streamHandle;
    protected Timer pollTimer;
    /**
     * Time in ms when the buffer first dropped below bufferThreshold, or -1 while no stall is
     * being timed.
     */
    private long stallSince = -1;
    private Runnable bufferChecker;

    /**
     * Last percentage sent to onBufferProgress, used so progress is only reported in steps of more
     * than 15 points.
     */
    private int lastNotifiedPercent = 0;

    /**
     * Guards connectionId so that stream creation and stopStream agree on which connection is
     * current.
     */
    private final Object lock = new Object();
    /**
     * Runs bufferChecker on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Buffer percentage below which the poll timer treats the stream as stalling.
     */
    int bufferThreshold = 10;

    // effects
    private EqualizerEffects equalizer;
    private StreamEffects streamEffects;

    private PlayerConfig config;
    protected PlayerListener listener;

    public BASSMediaPlayer(PlayerListener listener, PlayerConfig config) {
        this.listener = listener;
        this.config = config;

        this.equalizer = new EqualizerEffects();
        this.streamEffects = new StreamEffects();

        pollTimer = new Timer();
        // Every 500 ms, the first reading under the threshold records the stall start, later low
        // readings check how long it has lasted, and a reading at or above the threshold clears
        // it. With threshold 10 and readings of 5, 4 and 3 at 0, 500 and 1000 ms, stallSince is
        // set at 0 and checkBufferStall sees 500 and then 1000 ms.
        pollTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (streamHandle != 0) {
                            int bufferedPercent = getBufferedPercent();
                            if (bufferedPercent < bufferThreshold && stallSince == -1)
                                stallSince = System.currentTimeMillis();
                            else if (bufferedPercent < bufferThreshold && stallSince > 0) {
                                checkBufferStall();
                            } else if (bufferedPercent >= bufferThreshold)
                                stallSince = -1;
                        }
                    }
                },
                0, 500
        );

        // configureBass runs before initBass, so the network and buffer settings are in place
        // before any stream is opened.
        configureBass();
        initBass();
    }

    private boolean isBufferFull(int bufferedPercent) {
        // Full means 100 percent; getBufferedPercent truncates, so 99.9 percent still counts as
        // not full.
        return bufferedPercent > 99;
    }

    private void initBass() {
        // -1 selects BASS's default output device.
        int bassDevice = -1;
        int sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // On failure the listener gets the BASS error code, and the rest of setup is skipped,
        // including plugin loading and creation of bufferChecker.
        if (!BASS.BASS_Init(bassDevice, config.sampleRate, 0)) {
            log("Can't initialize device " + BASS.BASS_ErrorGetCode());
            if (listener != null)
                listener.onError(BASS.BASS_ErrorGetCode());
            return;
        }
        log("initBass " + sampleRate + " " + BASS.BASS_GetConfig(54));
        loadPlugins();
        log("BASS_GetVersion " + BASS.BASS_GetVersion());
        log("BASS_FX_GetVersion " + BASS_FX.BASS_FX_GetVersion());

        // Runs on the main thread after each stream is created and posts itself again every 100 ms
        // until playback can start. Each run resets stallSince, so a stall timed by the poll timer
        // starts again from zero while this checker is still running.
        bufferChecker = new Runnable() {
            @Override
            public void run() {
                stallSince = -1;
                int bufferedPercent = getBufferedPercent();
                // Playback starts when the buffer reads 100 percent, or when the connected file
                // position is 0, meaning the download is no longer connected.
                if (isBufferFull(bufferedPercent) || BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_CONNECTED) == 0)
                    // Buffering complete
                {
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0, metadataSync, 0); // Shoutcast
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0, metadataSync, 0); // Icecast/OGG
                    BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0, endSync, 0);
                    // Volume starts at 0 and slides to 1 over 1000 ms, a one-second fade-in.
                    BASS.BASS_ChannelSetAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0);
                    BASS.BASS_ChannelPlay(streamHandle, false);
                    BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 1.0f, 1000);
                    if (listener != null)
                        listener.onPlaybackStarted(streamHandle);

                    updateMetadata();
                } else {
                    if (listener != null) {
                        // Progress is reported only after a rise of more than 15 points since the
                        // last report: from 0 the next report needs 16 or more, and after 16 it
                        // needs more than 31.
                        if (bufferedPercent > lastNotifiedPercent + 15) {
                            lastNotifiedPercent = bufferedPercent;
                            listener.onBufferProgress(bufferedPercent);
                        }
                    }
                    handler.postDelayed(this, 100);
                }
            }
        };
    }

    private void attachEffects() {
        streamEffects.attach(streamHandle);
        equalizer.attach(streamHandle);

        BASS.BASS_ChannelSetAttribute(streamHandle, 5, 0);
    }

    private void loadPlugins() {
        File pluginsFolder = new File(pluginDir);
        String[] fileList = pluginsFolder.list();

        for (String file : fileList) {
            log("load plugin " + file);
            BASS.BASS_PluginLoad(pluginDir + "/" + file, 0);
        }
    }

    /**
     * Fires on Shoutcast metadata and on OGG tag changes and re-reads the title through
     * updateMetadata.
     */
    private final BASS.SYNCPROC metadataSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            updateMetadata();
        }
    };

    private final BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            if (listener != null)
                listener.onStreamEnded();
        }
    };

    private final BASS.DOWNLOADPROC metadataDownloadProc = new BASS.DOWNLOADPROC() {
        public void DOWNLOADPROC(java.nio.ByteBuffer buffer, int length, Object user) {
            // With BASS_STREAM_STATUS set, a call with length 0 delivers the server's response
            // headers as NUL-separated strings, and only those calls are handled. user carries the
            // connection id given to BASS_StreamCreateURL, so headers from a superseded connection
            // are ignored.
            if (buffer == null || length != 0 || ((Integer) user).intValue() != connectionId)
                return;
            String[] meta;
            try {
                CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
                // Copies into a heap buffer and rewinds it before decoding; a decode failure drops
                // the headers without logging.
                ByteBuffer tempbuf = ByteBuffer.allocate(buffer.limit());
                tempbuf.put(buffer);
                tempbuf.position(0);
                meta = decoder.decode(tempbuf).toString().split("\0");
            } catch (Exception e) {
                return;
            }
            // Logs only the first header line.
            log(meta[0]);
        }
    };

    private void updateMetadata() {
        BASS.BASS_CHANNELINFO i = new BASS.BASS_CHANNELINFO();
        BASS.BASS_ChannelGetInfo(streamHandle, i);

        // ICY metadata arrives as one string such as StreamTitle='Artist - Song';StreamUrl='';
        String meta = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);
        if (meta != null) {
            meta = IcyTextDecoder.decode(meta);
            // For StreamTitle='Foo - Bar';, a lands just past the opening quote and b at the
            // closing quote, so titleArtist is Foo - Bar, titleOnly is Foo and authorOnly is Bar.
            // Without a closing "';" the title runs to the end of the string, and without " - "
            // the whole text is the title and the author is empty.
            int a = meta.indexOf("StreamTitle='");
            if (a >= 0) {
                a += "StreamTitle='".length();
                int b = meta.indexOf("';", a);
                if (b == -1)
                    b = meta.length();

                String titleArtist = meta.substring(a, b);
                String authorOnly = "";
                String titleOnly = titleArtist;

                if (titleOnly.indexOf(" - ", 0) != -1) {
                    authorOnly = titleOnly.substring(titleArtist.indexOf(" - ", 0) + 3, titleArtist.length());

                    titleOnly = titleArtist.substring(0, titleArtist.indexOf(" - ", 0));
                }

                if (this.listener != null)
                    this.listener.onMetadata(titleOnly, authorOnly);
            }
        } else {
            // Without ICY metadata, Vorbis comments are read as key=value strings, and keys match
            // regardless of case, so ARTIST=X and artist=X both count.
            String[] tags = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (tags != null) { // Vorbis
                String artist = null, title = null;
                for (String s : tags) {
                    s = IcyTextDecoder.decode(s);
                    if (s.regionMatches(true, 0, "artist=", 0, 7))
                        artist = s.substring(7);
                    else if (s.regionMatches(true, 0, "title=", 0, 6))
                        title = s.substring(6);
                }

                // Passes artist first and title second. A title without an artist is passed first
                // with an empty second value, and tags without a title produce no callback at all.
                if (title != null) {
                    if (artist != null) {
                        if (this.listener != null)
                            this.listener.onMetadata(artist, title);
                    } else {
                        if (this.listener != null)
                            this.listener.onMetadata(title, "");
                    }
                }
            } else if (this.listener != null)
                this.listener.onMetadata("", "");
        }
    }

    /**
     * Reports an error once the buffer has been stuck for longer than the configured timeout.
     */
    private void checkBufferStall() {
        // stallSince was set by the poll timer. With a stallTimeout of 5000 and a stall starting
        // at 10000 ms, the first tick at or after 15000 ms reports an error. After that, every
        // tick reports it again until the buffer recovers or the stream is stopped.
        long stallDuration = System.currentTimeMillis() - stallSince;
        if (stallDuration >= getConfig().stallTimeout) {
            if (listener != null)
                listener.onError(BASS.BASS_ErrorGetCode());
        } else
            log("Buffer stuck for " + stallDuration);
    }

    public void log(String s) {
        // The tag includes the connection id and stream handle, so lines from overlapping
        // connections can be told apart.
        if (loggingEnabled && s != null)
            Log.d("BASSMediaPlayer_" + connectionId + "_" + streamHandle, s);
    }

    /**
     * Play the stream from the specified URL.
     */
    public void play(String url, String userAgent) {
        log("play " + url);
        // The user agent is a global BASS setting, so it has to be set before the connection
        // opened below.
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, userAgent);
        // Fades the old stream out over one second and advances connectionId, so a connection
        // still opening is discarded.
        stopPlayback(true);

        // The connector is built on the calling thread, so its connection id is taken before the
        // new thread starts.
        new Thread(new StreamConnector(url)).start();
    }

    /**
     * Release all resources created in this manager.
     */
    public void release() {
        log("release");
        // Stops immediately with no fade, since BASS_Free follows.
        stopPlayback(false);
        equalizer.release();
        streamEffects.release();
        pollTimer.cancel();
        // The stream and effects are released before BASS_Free shuts the device down, and all
        // plugins are unloaded after that.
        BASS.BASS_Free();
        BASS.BASS_PluginFree(0); // free all plugins
        if (listener != null)
            listener.onReleased();
    }

    /**
     * Connects to stream in the separate thread.
     */
    private class StreamConnector implements Runnable {

        String url;
        int currentConnectionId;

        private StreamConnector(String url) {
            this.url = url;
            synchronized (lock) {
                // Each connection takes the next id under the lock. The blocking stream creation
                // runs outside the lock. If a newer play() started meanwhile, this handle is freed
                // and dropped, so only the latest connection sets streamHandle.
                // The id is taken when play() makes the connector, so a stop before its thread runs
                // drops it too.
                currentConnectionId = ++connectionId;
            }
        }

        @Override
        public void run() {
            // Reset for each connection so that progress reports start again from 0.
            lastNotifiedPercent = 0;
            int handle;
            log("connecting...");
            if (listener != null)
                listener.onConnecting();

            // Both paths pass the connection id as user data to metadataDownloadProc, and only the
            // metadata path asks for float samples. BASS_STREAM_AUTOFREE makes BASS free the
            // stream once it stops or ends.
            if (config.metadataEnabled) {
                handle = BASS.BASS_StreamCreateURL(url, 0,
                        BASS.BASS_SAMPLE_FLOAT |
                                BASS.BASS_STREAM_STATUS |
                                BASS.BASS_STREAM_BLOCK |
                                BASS.BASS_STREAM_AUTOFREE,
                        metadataDownloadProc, currentConnectionId
                );
            } else {
                handle = BASS.BASS_StreamCreateURL(url, 0,
                        BASS.BASS_STREAM_STATUS |
                                BASS.BASS_STREAM_BLOCK |
                                BASS.BASS_STREAM_AUTOFREE,
                        metadataDownloadProc, currentConnectionId
                );
            }

            synchronized (lock) {
                if (currentConnectionId != connectionId) {
                    // the connection has changed since this one started
                    if (handle != 0) {
                        log("Stop conflict stream " + handle);
                        if (!BASS.BASS_StreamFree(handle)) {
                            log("BASS_StreamFree failed");
                        }
                    }
                    return;
                }
                streamHandle = handle;
                log("New stream " + streamHandle);
            }

            // A 0 handle from a failed connection is still stored, so streamHandle reads as no
            // stream.
            if (streamHandle == 0) {
                log("Can't play the stream " + BASS.BASS_ErrorGetCode());
                if (listener != null)
                    listener.onError(BASS.BASS_ErrorGetCode());
            } else {
                if (listener != null)
                    listener.onStreamCreated(streamHandle);
                // Effects are attached before bufferChecker starts playback, so the first audio
                // already passes through them.
                attachEffects();

                handler.postDelayed(bufferChecker, 100);
            }
        }
    }

    /**
     * Apply equalizer settings.
     */
    public void applyEffect(int eqPosition, float value) {
        // Negative positions select single effects and other values are band indices. Pitch maps
        // value to 0.5 + 1.5 * value, so 0.5 gives 1.25, and band gain is value times 15, so 1.0
        // gives 15 and -1.0 gives -15.
        if (eqPosition == -1) {
            streamEffects.setLevel(value);
        } else if (eqPosition == -2) {
            equalizer.setPitch(0.5f + 1.5f * value);
        } else if (eqPosition == -3) {
            equalizer.setVolume(value);
        } else if (eqPosition == -4) {
            equalizer.setMono(value);
        } else if (eqPosition == -5) {
            equalizer.setReverb(value);
        } else if (eqPosition == -6) {
            equalizer.setEcho(value);
        } else {
            equalizer.setBandGain(eqPosition, value * 15);
        }
    }

    /**
     * Set equalizer preset.
     */
    public void setEqualizerPreset(EQPreset eqPreset) {
        equalizer.applyPreset(eqPreset);
    }

    /**
     * Set audio volume.
     */
    public void setVolume(float volume) {
        equalizer.setVolume(volume);
    }

    public void fadeOut(int durationMillis) {
        log("Stop stream " + streamHandle);
        if (durationMillis > 0) {
            // Slides the volume to 0 but leaves the stream playing and streamHandle unchanged.
            if (!BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, 0, durationMillis)) {
                log("BASS_ChannelSlideAttribute failed");
            }
        }
    }

    /**
     * Stops playback of current stream.
     */
    public void stopStream(int fadeOutDuration) {
        // A connection still opening is ended too: its stream is dropped when it arrives, and the
        // buffer checks stop.
        synchronized (lock) {
            connectionId++;
        }
        // Cancels a pending buffer check so that a stopped stream is not started by it.
        handler.removeCallbacks(bufferChecker);
        if (streamHandle == 0)
            return;
        log("Stop stream " + streamHandle);
        if (fadeOutDuration > 0) {
            // A target of -1 makes BASS stop the channel when the slide ends, and
            // BASS_STREAM_AUTOFREE then frees it; the stream is freed here only if the slide
            // cannot start.
            if (!BASS.BASS_ChannelSlideAttribute(streamHandle, BASS.BASS_ATTRIB_VOL, -1, fadeOutDuration)) {
                log("BASS_ChannelSlideAttribute failed");
                BASS.BASS_StreamFree(streamHandle);
            }
        } else {
            BASS.BASS_ChannelStop(streamHandle);
            BASS.BASS_StreamFree(streamHandle);
        }
        // Cleared at once, even while a fade is running, so the poll timer and getBufferedPercent
        // stop using the fading handle.
        streamHandle = 0;
        if (listener != null)
            listener.onStopped();
    }

    /**
     * Stops playback of current stream.
     */
    public void stopPlayback(boolean fadeOut) {
        // true means a 1000 ms fade-out, false an immediate stop.
        stopStream(fadeOut ? 1000 : 0);
    }

    /**
     * Configure BASS.
     */
    public void configureBass() {
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1); // enable playlist processing
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, 0); // disable pre-buffering

        // config.proxy must not be null; a blank string leaves the BASS proxy setting as it was.
        if (!config.proxy.isBlank())
            BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_PROXY, config.proxy);
        BASS.BASS_SetConfig(12, config.netTimeout);
        BASS.BASS_SetConfig(27, config.prebuffer);
        BASS.BASS_SetConfig(0, config.updatePeriod);

        BASS.BASS_SetConfig(53, 20);
        BASS.BASS_SetConfig(24, 2);
    }

    public int getBufferedPercent() {
        if (streamHandle == 0)
            return 0;
        // Buffered bytes as a share of the stream's total length, multiplied by 100 before
        // dividing so integer arithmetic keeps the percentage: 64000 buffered out of 128000 gives
        // 50.
        return (int) (100 * BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFER) / BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_END));
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public EqualizerEffects getEqualizer() {
        return equalizer;
    }

    public StreamEffects getStreamEffects() {
        return streamEffects;
    }
}
