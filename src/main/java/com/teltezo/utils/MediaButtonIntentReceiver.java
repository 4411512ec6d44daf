/*
 * Turns one media button broadcast into at most one start of PlayerService. Only key-down events
 * are used, and the key code picks one of four action strings. Any other key is ignored without
 * starting the service.
 */
package com.teltezo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.teltezo.oldsong.PlayerService;

/**
 * Receives media button key events (android.intent.action.MEDIA_BUTTON, from headsets and from the
 * notification's cancel button) and sends PlayerService the matching action.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key press counts, so one press sends one action.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action = null;
        // Play, pause, play/pause and the headset hook all map to the same toggle action, so a
        // separate play key and a separate pause key behave identically here.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = "action.ACTION_TOGGLE";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "action.ACTION_NEXT";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "action.ACTION_PREVIOUS";
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                action = "action.ACTION_STOP";
                break;
        }
        // Any key code not listed above, such as KEYCODE_MEDIA_REWIND, leaves action null, so
        // nothing is started.
        if (action != null) {
            Intent serviceIntent = new Intent(context, PlayerService.class);
            serviceIntent.setAction(action);
            // startService delivers the intent to the running service, or creates the service
            // first.
            context.startService(serviceIntent);
        }
    }
}
