/*
 * Stand-in for BASS (com.un4seen.bass.BASS), the native audio library from un4seen.com, which
 * can't be had here. Only the members this project calls, written from its calls. It does the
 * network work for real and plays no sound: BASS_StreamCreateURL opens the URL over HTTP (ICY
 * answers too), a worker thread reads the body into a download buffer that holds
 * BASS_CONFIG_NET_BUFFER milliseconds of it, and ICY metadata blocks become the BASS_TAG_META tag.
 * The body counts as 16-bit mono PCM: a playing channel uses it up at the stream's byte rate
 * (icy-br, else its sample rate), and the FFT of BASS_ChannelGetData reads the latest bytes
 * received. Attributes, slides and effect parameters keep their values. Syncs and the
 * DOWNLOADPROC run on the thread that reads the stream; error codes are per thread.
 */
package com.un4seen.bass;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Keeps every stream in a static map from its handle to a Channel, whose reader thread fills a
 * byte counter that playing drains in real time. Unlike BASS, nothing is decoded and no audio
 * reaches an output; calls that take a handle set the calling thread's error code.
 */
public class BASS {

    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_INIT = 8;
    public static final int BASS_ERROR_ALREADY = 14;
    public static final int BASS_ERROR_ILLPARAM = 20;
    public static final int BASS_ERROR_NOPLAY = 24;
    public static final int BASS_ERROR_NOTAVAIL = 37;
    public static final int BASS_ERROR_TIMEOUT = 40;

    public static final int BASS_CONFIG_NET_TIMEOUT = 12;
    public static final int BASS_CONFIG_NET_PREBUF = 15;
    public static final int BASS_CONFIG_NET_AGENT = 16;
    public static final int BASS_CONFIG_NET_PROXY = 17;
    public static final int BASS_CONFIG_NET_PLAYLIST = 21;
    public static final int BASS_CONFIG_NET_BUFFER = 27;

    public static final int BASS_SAMPLE_FLOAT = 0x100;
    public static final int BASS_STREAM_AUTOFREE = 0x40000;
    public static final int BASS_STREAM_BLOCK = 0x100000;
    public static final int BASS_STREAM_STATUS = 0x800000;

    public static final int BASS_FILEPOS_END = 2;
    public static final int BASS_FILEPOS_CONNECTED = 4;
    public static final int BASS_FILEPOS_BUFFER = 5;

    public static final int BASS_SYNC_END = 2;
    public static final int BASS_SYNC_META = 4;
    public static final int BASS_SYNC_OGG_CHANGE = 12;

    public static final int BASS_TAG_OGG = 2;
    public static final int BASS_TAG_META = 5;

    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_ATTRIB_VOLDSP = 19;

    public static final int BASS_ACTIVE_STOPPED = 0;
    public static final int BASS_ACTIVE_PLAYING = 1;
    public static final int BASS_ACTIVE_STALLED = 2;

    public static final int BASS_DATA_FFT8192 = 0x80000005;

    public static final int BASS_FX_DX8_COMPRESSOR = 1;
    public static final int BASS_FX_DX8_ECHO = 3;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;

    private static final int VERSION = 0x02041100;
    private static final int FFT_SAMPLES = 8192;

    public interface SYNCPROC {
        void SYNCPROC(int handle, int channel, int data, Object user);
    }

    public interface DOWNLOADPROC {
        void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
    }

    public static class BASS_CHANNELINFO {
        public int freq;
    }

    public static class FloatValue {
        public float value;
    }

    /** One equalizer band: centre in Hz, bandwidth in semitones, gain in dB. */
    public static class BASS_DX8_PARAMEQ {
        public float fCenter, fBandwidth, fGain;
    }

    /** Reverb: mix in dB (-96 is off), time in ms. */
    public static class BASS_DX8_REVERB {
        public float fReverbMix, fReverbTime;
    }

    /** Echo: wet share in percent, feedback in percent, delays in ms. */
    public static class BASS_DX8_ECHO {
        public float fWetDryMix, fFeedback, fLeftDelay, fRightDelay;
    }

    private static final ThreadLocal<Integer> error = ThreadLocal.withInitial(() -> BASS_OK);
    private static final Map<Integer, Object> config = new ConcurrentHashMap<>(
            Map.of(BASS_CONFIG_NET_TIMEOUT, 5000, BASS_CONFIG_NET_BUFFER, 5000));
    private static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    private static final Set<Integer> plugins = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger handles = new AtomicInteger();
    private static final ScheduledExecutorService slideTimer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BASS slides");
        t.setDaemon(true);
        return t;
    });
    /** The output rate given to BASS_Init; 0 while BASS is not initialized. */
    private static volatile int initFreq;

    private static boolean ok() {
        error.set(BASS_OK);
        return true;
    }

    private static boolean fail(int code) {
        error.set(code);
        return false;
    }

    /** The channel of a handle, or null with BASS_ERROR_HANDLE. */
    private static Channel channel(int handle) {
        Channel c = channels.get(handle);
        error.set(c == null ? BASS_ERROR_HANDLE : BASS_OK);
        return c;
    }

    public static int BASS_ErrorGetCode() {
        return error.get();
    }

    public static int BASS_GetVersion() {
        ok();
        return VERSION;
    }

    /**
     * device and flags are ignored here, so no output device is chosen, unlike BASS, where the
     * device number picks the output and 0 means no sound.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        if (initFreq != 0)
            return fail(BASS_ERROR_ALREADY);
        initFreq = freq > 0 ? freq : 44100;
        return ok();
    }

    /** Frees every stream. */
    public static boolean BASS_Free() {
        if (initFreq == 0)
            return fail(BASS_ERROR_INIT);
        for (Channel c : channels.values())
            c.free();
        initFreq = 0;
        return ok();
    }

    public static boolean BASS_SetConfig(int option, int value) {
        config.put(option, value);
        return ok();
    }

    public static boolean BASS_SetConfigPtr(int option, Object value) {
        if (value == null)
            config.remove(option);
        else
            config.put(option, value);
        return ok();
    }

    public static int BASS_GetConfig(int option) {
        Object value = config.get(option);
        if (!(value instanceof Integer)) {
            fail(BASS_ERROR_ILLPARAM);
            return -1;
        }
        ok();
        return (Integer) value;
    }

    /** Native plugins can't be loaded here: a readable file counts as loaded. */
    public static int BASS_PluginLoad(String file, int flags) {
        if (!new File(file).canRead()) {
            fail(BASS_ERROR_FILEOPEN);
            return 0;
        }
        int handle = handles.incrementAndGet();
        plugins.add(handle);
        ok();
        return handle;
    }

    /** Handle 0 frees all plugins. */
    public static boolean BASS_PluginFree(int handle) {
        if (handle == 0)
            plugins.clear();
        else if (!plugins.remove(handle))
            return fail(BASS_ERROR_HANDLE);
        return ok();
    }

    /**
     * Connects and reads the response head (BASS_CONFIG_NET_TIMEOUT applies), hands the head to
     * proc when BASS_STREAM_STATUS is set, then reads the body on a worker thread. Returns 0 with
     * BASS_ERROR_TIMEOUT or BASS_ERROR_FILEOPEN when the URL can't be opened.
     */
    public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
        if (initFreq == 0) {
            fail(BASS_ERROR_INIT);
            return 0;
        }
        // offset is never used here, so the stream always starts at the top of the body, unlike
        // BASS, which asks the server for that file position. Of the flags, only
        // BASS_STREAM_STATUS and BASS_STREAM_AUTOFREE have an effect, so BASS_SAMPLE_FLOAT and
        // BASS_STREAM_BLOCK change nothing.
        Channel c = new Channel(flags);
        try {
            List<String> head = c.open(url);
            // proc is called only once here, with the response head. Unlike BASS, it never
            // receives the body data as it downloads, nor the closing call at the end of the
            // download.
            if (proc != null && (flags & BASS_STREAM_STATUS) != 0) {
                String tags = String.join("\0", head) + "\0\0";
                proc.DOWNLOADPROC(ByteBuffer.wrap(tags.getBytes(StandardCharsets.ISO_8859_1)), 0, user);
            }
        } catch (SocketTimeoutException e) {
            c.close();
            fail(BASS_ERROR_TIMEOUT);
            return 0;
        } catch (IOException | RuntimeException e) {
            c.close();
            fail(BASS_ERROR_FILEOPEN);
            return 0;
        }
        // BASS_CONFIG_NET_PREBUF is never read, so the handle comes back before any body data has
        // arrived, unlike BASS, which by default prebuffers that share of the buffer before
        // returning.
        channels.put(c.handle, c);
        Thread reader = new Thread(c, "BASS stream " + c.handle);
        reader.setDaemon(true);
        reader.start();
        ok();
        return c.handle;
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        c.free();
        return true;
    }

    /**
     * BUFFER: bytes downloaded and not yet played; END: the buffer size (a live stream has no
     * length); CONNECTED: 1 while the connection is open.
     */
    public static long BASS_StreamGetFilePosition(int handle, int mode) {
        Channel c = channel(handle);
        if (c == null)
            return -1;
        switch (mode) {
            case BASS_FILEPOS_BUFFER:
                return c.buffered();
            case BASS_FILEPOS_END:
                return c.bufferSize;
            case BASS_FILEPOS_CONNECTED:
                return c.connected ? 1 : 0;
            default:
                fail(BASS_ERROR_ILLPARAM);
                return -1;
        }
    }

    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        synchronized (c) {
            c.buffered();
            c.playing = true;
        }
        return true;
    }

    /** Stops the channel; a BASS_STREAM_AUTOFREE stream is freed. */
    public static boolean BASS_ChannelStop(int handle) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        c.stop();
        return true;
    }

    /** PLAYING, or STALLED while playing with an empty buffer; STOPPED when not playing or freed. */
    public static int BASS_ChannelIsActive(int handle) {
        Channel c = channel(handle);
        if (c == null || !c.playing)
            return BASS_ACTIVE_STOPPED;
        return c.buffered() > 0 ? BASS_ACTIVE_PLAYING : BASS_ACTIVE_STALLED;
    }

    /**
     * Only freq is filled in; BASS's structure also gives the channel count, flags and type, which
     * this class lacks.
     */
    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        info.freq = c.freq;
        return true;
    }

    /** BASS_TAG_META gives the last ICY metadata ("StreamTitle='...';"); other tags are not available. */
    public static Object BASS_ChannelGetTags(int handle, int tags) {
        Channel c = channel(handle);
        if (c == null)
            return null;
        if (tags == BASS_TAG_META && c.meta != null)
            return c.meta;
        fail(BASS_ERROR_NOTAVAIL);
        return null;
    }

    /**
     * param is ignored here, unlike BASS, where some sync types read it. Only BASS_SYNC_META and
     * BASS_SYNC_END ever fire, so a BASS_SYNC_OGG_CHANGE sync never runs.
     */
    public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
        Channel c = channel(handle);
        if (c == null)
            return 0;
        int sync = handles.incrementAndGet();
        c.syncs.add(new Sync(type, proc, user, sync));
        return sync;
    }

    /** Setting an attribute ends its slide. */
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        c.slides.remove(attrib);
        c.attribs.put(attrib, value);
        return true;
    }

    public static boolean BASS_ChannelGetAttribute(int handle, int attrib, FloatValue value) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        value.value = c.attrib(attrib);
        return true;
    }

    /**
     * Slides the attribute from its value now to value over time ms. A slide of BASS_ATTRIB_VOL
     * to -1 fades to 0 and then stops the channel (freeing a BASS_STREAM_AUTOFREE stream).
     */
    public static boolean BASS_ChannelSlideAttribute(int handle, int attrib, float value, int time) {
        Channel c = channel(handle);
        if (c == null)
            return false;
        Slide slide = new Slide(c.attrib(attrib), value, System.nanoTime(), time);
        c.slides.put(attrib, slide);
        if (time <= 0)
            c.endSlide(attrib, slide);
        else
            slideTimer.schedule(() -> c.endSlide(attrib, slide), time, TimeUnit.MILLISECONDS);
        return true;
    }

    /**
     * BASS_DATA_FFT8192: puts 4096 magnitudes (in the buffer's byte order, from its position) of
     * the Hann-windowed FFT of the last 8192 samples received; a full-scale sine gives 1.
     */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel c = channel(handle);
        if (c == null)
            return -1;
        if (length != BASS_DATA_FFT8192) {
            fail(BASS_ERROR_ILLPARAM);
            return -1;
        }
        if (!c.playing) {
            fail(BASS_ERROR_NOPLAY);
            return -1;
        }
        buffer.asFloatBuffer().put(c.spectrum());
        return FFT_SAMPLES * 2;
    }

    /**
     * Only the effect type is recorded here: unlike BASS, no effect changes the stream or the FFT
     * data, and priority is ignored.
     */
    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        Channel c = channel(handle);
        if (c == null)
            return 0;
        int fx = handles.incrementAndGet();
        c.fx.put(fx, type);
        return fx;
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Channel c = channel(handle);
        return c != null && (c.fx.remove(fx) != null || fail(BASS_ERROR_HANDLE));
    }

    /** Keeps a copy of the parameters. */
    public static boolean BASS_FXSetParameters(int handle, Object params) {
        Channel c = fxChannel(handle);
        if (c == null)
            return false;
        try {
            c.fx.put(handle, copy(params, params.getClass().getDeclaredConstructor().newInstance()));
        } catch (ReflectiveOperationException e) {
            return fail(BASS_ERROR_ILLPARAM);
        }
        return true;
    }

    /** Fills params with the parameters set last (left as they are if none were set). */
    public static boolean BASS_FXGetParameters(int handle, Object params) {
        Channel c = fxChannel(handle);
        if (c == null)
            return false;
        Object kept = c.fx.get(handle);
        if (kept instanceof Integer)
            return true;
        if (kept.getClass() != params.getClass())
            return fail(BASS_ERROR_ILLPARAM);
        copy(kept, params);
        return true;
    }

    private static Channel fxChannel(int fx) {
        for (Channel c : channels.values())
            if (c.fx.containsKey(fx))
                return c;
        fail(BASS_ERROR_HANDLE);
        return null;
    }

    private static Object copy(Object from, Object to) {
        try {
            for (Field f : from.getClass().getFields()) {
                Object value = f.get(from);
                f.set(to, value instanceof int[] ? ((int[]) value).clone() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return to;
    }

    private static int intConfig(int option) {
        Object value = config.get(option);
        return value instanceof Integer ? (Integer) value : 0;
    }

    /** Reads a response head up to its empty line, each line without its line end. */
    private static List<String> readHead(InputStream in) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            if (b != '\n') {
                line.append((char) b);
                continue;
            }
            String s = line.toString().trim();
            if (s.isEmpty())
                return lines;
            lines.add(s);
            line.setLength(0);
        }
        throw new EOFException("no response head");
    }

    /** The status code of "ICY 200 OK" or "HTTP/1.1 200 OK". */
    private static int status(List<String> head) throws IOException {
        String[] parts = head.isEmpty() ? new String[0] : head.get(0).split(" ");
        if (parts.length < 2 || !parts[1].matches("\\d{3}"))
            throw new IOException("not an HTTP or ICY answer: " + head);
        return Integer.parseInt(parts[1]);
    }

    private static void send(Socket socket, String request) throws IOException {
        socket.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
    }

    private record Sync(int type, SYNCPROC proc, Object user, int handle) {
    }

    private record Slide(float from, float to, long start, int time) {
    }

    private static final class Channel implements Runnable {
        final int handle = handles.incrementAndGet();
        final int flags;
        final Map<Integer, Float> attribs = new ConcurrentHashMap<>();
        final Map<Integer, Slide> slides = new ConcurrentHashMap<>();
        /** FX handle to its parameters, or to its type (an Integer) until they are set. */
        final Map<Integer, Object> fx = new ConcurrentHashMap<>();
        final List<Sync> syncs = new CopyOnWriteArrayList<>();
        /** The last bytes received, as a ring indexed by byte count. */
        final byte[] recent = new byte[FFT_SAMPLES * 2];
        Socket socket;
        InputStream in;
        int metaint, freq, bufferSize;
        double bytesPerMs;
        volatile String meta;
        volatile boolean connected = true, playing, freed;
        long received, tick;
        double consumed;

        Channel(int flags) {
            this.flags = flags;
        }

        /** Connects (through the proxy if set, following redirects) and returns the response head. */
        List<String> open(String url) throws IOException {
            int timeout = intConfig(BASS_CONFIG_NET_TIMEOUT);
            Object proxySetting = config.get(BASS_CONFIG_NET_PROXY);
            Object agent = config.get(BASS_CONFIG_NET_AGENT);
            // "[user:pass@]server:port"
            URI proxy = proxySetting == null || proxySetting.toString().isEmpty() ? null : URI.create("http://" + proxySetting);
            for (int redirects = 0; ; redirects++) {
                URI uri = URI.create(url);
                boolean https = "https".equalsIgnoreCase(uri.getScheme());
                // Only http and https are opened, unlike BASS, which also takes ftp. The
                // BASS_CONFIG_NET_PLAYLIST setting is stored but never read, so a playlist URL's
                // body is streamed as it is rather than followed to the stream it lists.
                if (!https && !"http".equalsIgnoreCase(uri.getScheme()))
                    throw new IOException("not an http(s) URL: " + url);
                int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
                String host = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
                String proxyAuth = proxy == null || proxy.getRawUserInfo() == null ? "" : "Proxy-Authorization: Basic "
                        + Base64.getEncoder().encodeToString(proxy.getRawUserInfo().getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
                String target = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());

                socket = new Socket();
                socket.connect(proxy == null ? new InetSocketAddress(uri.getHost(), port)
                        : new InetSocketAddress(proxy.getHost(), proxy.getPort()), timeout);
                socket.setSoTimeout(timeout);
                if (proxy != null && https) {
                    send(socket, "CONNECT " + uri.getHost() + ":" + port + " HTTP/1.0\r\n" + proxyAuth + "\r\n");
                    if (status(readHead(socket.getInputStream())) != 200)
                        throw new IOException("proxy refused " + url);
                } else if (proxy != null)
                    target = url;
                if (https)
                    socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, uri.getHost(), port, true);

                send(socket, "GET " + target + " HTTP/1.0\r\nHost: " + host + "\r\n"
                        + (agent == null || agent.toString().isEmpty() ? "" : "User-Agent: " + agent + "\r\n")
                        + "Icy-MetaData: 1\r\n" + (https ? "" : proxyAuth) + "Connection: close\r\n\r\n");
                in = new BufferedInputStream(socket.getInputStream());
                List<String> head = readHead(in);
                Map<String, String> headers = new HashMap<>();
                for (String line : head.subList(1, head.size()))
                    if (line.indexOf(':') > 0)
                        headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
                int status = status(head);
                if (status / 100 == 3 && headers.containsKey("location") && redirects < 5) {
                    close();
                    url = uri.resolve(headers.get("location")).toString();
                    continue;
                }
                if (status != 200)
                    throw new IOException(head.get(0));

                socket.setSoTimeout(0);
                metaint = leadingInt(headers.get("icy-metaint"));
                freq = leadingInt(headers.get("icy-sr")) > 0 ? leadingInt(headers.get("icy-sr")) : initFreq;
                int kbps = leadingInt(headers.get("icy-br"));
                bytesPerMs = kbps > 0 ? kbps / 8.0 : freq * 2 / 1000.0;
                bufferSize = (int) Math.max(1, intConfig(BASS_CONFIG_NET_BUFFER) * bytesPerMs);
                return head;
            }
        }

        private static int leadingInt(String value) {
            String digits = value == null ? "" : value.replaceAll("^\\s*(\\d*).*$", "$1");
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }

        /** Reads the body while there is room in the buffer; at its end, waits until it has played out. */
        @Override
        public void run() {
            byte[] chunk = new byte[4096];
            DataInputStream data = new DataInputStream(in);
            try {
                int left = metaint;
                while (!freed) {
                    int room = (int) Math.min(chunk.length, bufferSize - buffered());
                    if (room <= 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int n = in.read(chunk, 0, metaint > 0 ? Math.min(room, left) : room);
                    if (n < 0)
                        break;
                    received(chunk, n);
                    if (metaint > 0 && (left -= n) == 0) {
                        byte[] block = new byte[data.readUnsignedByte() * 16];
                        data.readFully(block);
                        String text = new String(block, StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
                        if (!text.isEmpty()) {
                            meta = text;
                            sync(BASS_SYNC_META);
                        }
                        left = metaint;
                    }
                }
            } catch (IOException | InterruptedException e) {
                // closed by the server, or by BASS_StreamFree
            }
            connected = false;
            try {
                while (!freed && !(playing && buffered() == 0))
                    Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
            if (!freed) {
                sync(BASS_SYNC_END);
                stop();
            }
        }

        private synchronized void received(byte[] chunk, int n) {
            buffered();
            for (int i = 0; i < n; i++)
                recent[(int) ((received + i) % recent.length)] = chunk[i];
            received += n;
        }

        /** Bytes downloaded and not yet played; a playing channel uses them up in real time. */
        synchronized long buffered() {
            long now = System.nanoTime();
            if (playing)
                consumed = Math.min(received, consumed + (now - tick) / 1e6 * bytesPerMs);
            tick = now;
            return received - (long) consumed;
        }

        void sync(int type) {
            for (Sync s : syncs)
                if (s.type == type)
                    s.proc.SYNCPROC(s.handle, handle, 0, s.user);
        }

        float attrib(int attrib) {
            Float set = attribs.get(attrib);
            float value = set != null ? set : attrib == BASS_ATTRIB_VOL || attrib == BASS_ATTRIB_VOLDSP ? 1 : 0;
            Slide s = slides.get(attrib);
            if (s == null)
                return value;
            float to = attrib == BASS_ATTRIB_VOL && s.to < 0 ? 0 : s.to;
            float done = Math.min(1, (System.nanoTime() - s.start) / 1e6f / s.time);
            return s.from + (to - s.from) * done;
        }

        void endSlide(int attrib, Slide slide) {
            if (!slides.remove(attrib, slide))
                return;
            boolean stop = attrib == BASS_ATTRIB_VOL && slide.to < 0;
            attribs.put(attrib, stop ? 0 : slide.to);
            if (stop)
                stop();
        }

        void stop() {
            synchronized (this) {
                buffered();
                playing = false;
            }
            if ((flags & BASS_STREAM_AUTOFREE) != 0)
                free();
        }

        void free() {
            freed = true;
            playing = false;
            channels.remove(handle);
            close();
        }

        void close() {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        /** Magnitudes of the Hann-windowed FFT of the last 8192 16-bit little-endian samples. */
        float[] spectrum() {
            double[] re = new double[FFT_SAMPLES], im = new double[FFT_SAMPLES];
            synchronized (this) {
                long start = (received & ~1) - recent.length;
                for (int i = 0; i < FFT_SAMPLES; i++) {
                    long p = start + 2L * i;
                    if (p < 0)
                        continue;
                    int sample = (short) ((recent[(int) (p % recent.length)] & 0xff) | recent[(int) ((p + 1) % recent.length)] << 8);
                    re[i] = sample / 32768.0 * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SAMPLES - 1)));
                }
            }
            fft(re, im);
            float[] magnitudes = new float[FFT_SAMPLES / 2];
            for (int k = 0; k < magnitudes.length; k++)
                magnitudes[k] = (float) (Math.hypot(re[k], im[k]) * 4 / FFT_SAMPLES);
            return magnitudes;
        }

        /** In-place radix-2 FFT. */
        private static void fft(double[] re, double[] im) {
            int n = re.length;
            for (int i = 1, j = 0; i < n; i++) {
                int bit = n >> 1;
                for (; (j & bit) != 0; bit >>= 1)
                    j ^= bit;
                j ^= bit;
                if (i < j) {
                    double t = re[i];
                    re[i] = re[j];
                    re[j] = t;
                    t = im[i];
                    im[i] = im[j];
                    im[j] = t;
                }
            }
            for (int len = 2; len <= n; len <<= 1) {
                double angle = -2 * Math.PI / len;
                for (int k = 0; k < len / 2; k++) {
                    double wr = Math.cos(angle * k), wi = Math.sin(angle * k);
                    for (int i = k; i < n; i += len) {
                        int j = i + len / 2;
                        double xr = re[j] * wr - im[j] * wi, xi = re[j] * wi + im[j] * wr;
                        re[j] = re[i] - xr;
                        im[j] = im[i] - xi;
                        re[i] += xr;
                        im[i] += xi;
                    }
                }
            }
        }
    }
}
