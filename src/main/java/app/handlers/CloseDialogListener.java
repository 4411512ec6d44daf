/*
 * Click handler that MenuItemHandler attaches to the close button of the description bottom sheet
 * it builds; it keeps only the owning activity.
 */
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
        // Dismisses whatever sheet activity.descriptionSheet holds at click time.
        activity.descriptionSheet.dismiss();
    }
}
