package app.handlers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.teltezo.oldsong.PlayerService;

public class CallStateListener extends PhoneStateListener {

    public final PlayerService service;

    public CallStateListener(PlayerService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing and off-hook both pause, through the service's toggle only while it plays (as its
        // noisy and audio focus handlers do). Idle does nothing, so playback does not resume by
        // itself after a call.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (PlayerService.isPlaying()) service.togglePlayPause();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (PlayerService.isPlaying()) service.togglePlayPause();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
