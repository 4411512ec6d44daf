package app.handlers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.teltezo.oldsong.MiniPlayer;

public class CallStateListener extends PhoneStateListener {

    public final MiniPlayer player;

    public CallStateListener(MiniPlayer player) {
        this.player = player;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing and off-hook both pause. Idle does nothing, so playback does not resume by
        // itself after a call.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                MiniPlayer.pausePlayback(player);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                MiniPlayer.pausePlayback(player);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
        }
        super.onCallStateChanged(state, incomingNumber);
    }
}
