package app.handlers;

import android.view.View;

import com.teltezo.oldsong.BaseActivity;

public class CloseDialogListener implements View.OnClickListener {

    public final BaseActivity activity;

    public CloseDialogListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Dismisses whatever panel activity.playerPanel holds at click time.
        activity.playerPanel.dismiss();
    }
}
