/*
 * Turns media-button key presses, the audio-becoming-noisy broadcast and three cast control
 * actions into playback commands. Next and previous go to RadioService as explicit intents through
 * ServiceStarter.startServiceCompat. Pause-type commands go to ServiceStarter.pausePlayback and
 * play-type keys go to PlayPauseKey.press. After handling, an ordered broadcast is aborted so it
 * travels no further.
 */
package com.garrorel.animeradio.service;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import radio.playback.PlayPauseKey;
import radio.playback.ServiceStarter;
import android.content.BroadcastReceiver;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // A null action ends processing at once, before any broadcast is aborted.
        if (intentAction == null) {
            return;
        } else {
            if (intentAction.equalsIgnoreCase("android.intent.action.MEDIA_BUTTON") || "android.media.AUDIO_BECOMING_NOISY".equals(intentAction)) {
                // The key event is read for both actions but used only for MEDIA_BUTTON; it can be
                // null and is checked before use.
                KeyEvent e = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                if ("android.media.AUDIO_BECOMING_NOISY".equals(intentAction)) {

                    // Headphones being unplugged pause playback through the same call used for the
                    // pause key.
                    ServiceStarter.pausePlayback(context, true);

                } else if ("android.intent.action.MEDIA_BUTTON".equals(intentAction)) {

                    if (e != null) {
                        // Only the key-down event acts, so the key-up of the same press does not
                        // repeat the command.
                        if (e.getAction() == KeyEvent.ACTION_DOWN) {
                            int keycode = e.getKeyCode();
                            // Next and previous go to RadioService as explicit intents. Play,
                            // play/pause and headset hook all call PlayPauseKey.press. Pause and stop
                            // use the same pausePlayback call as the cast stop action.
                            if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode) {
                                Intent serviceIntent = new Intent(context, RadioService.class);
                                serviceIntent.setAction(RadioService.ACTION_NEXT);
                                ServiceStarter.startServiceCompat(context, serviceIntent, true);
                            }

                            if (KeyEvent.KEYCODE_MEDIA_PLAY == keycode) {
                                PlayPauseKey.press(context);
                            }

                            if (KeyEvent.KEYCODE_MEDIA_PAUSE == keycode) {
                                ServiceStarter.pausePlayback(context, true);
                            }

                            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode) {
                                PlayPauseKey.press(context);
                            }

                            if (KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
                                PlayPauseKey.press(context);
                            }

                            if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode) {
                                Intent serviceIntent = new Intent(context, RadioService.class);
                                serviceIntent.setAction(RadioService.ACTION_PREV);
                                ServiceStarter.startServiceCompat(context, serviceIntent, true);
                            }

                            if (KeyEvent.KEYCODE_MEDIA_STOP == keycode) {
                                ServiceStarter.pausePlayback(context, true);
                            }
                        }
                    }
                }
            }

            // The cast actions are tested apart from the media-button branch and match in any
            // letter case; each maps to the same call as the matching media key.
            if (intentAction.equalsIgnoreCase("ACTION_CAST_NEXT")) {
                Intent serviceIntent = new Intent(context, RadioService.class);
                serviceIntent.setAction(RadioService.ACTION_NEXT);
                ServiceStarter.startServiceCompat(context, serviceIntent, true);
            }

            if (intentAction.equalsIgnoreCase("ACTION_CAST_PREV")) {
                Intent serviceIntent = new Intent(context, RadioService.class);
                serviceIntent.setAction(RadioService.ACTION_PREV);
                ServiceStarter.startServiceCompat(context, serviceIntent, true);
            }

            if (intentAction.equalsIgnoreCase("ACTION_CAST_STOP")) {
                ServiceStarter.pausePlayback(context, true);
            }

            // abortBroadcast applies only to ordered broadcasts, hence the check; it runs for any
            // non-null action that gets here, handled or not, so receivers of lower priority never
            // see it.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }

    }
}
