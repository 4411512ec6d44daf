/*
 * Dialog button listener that takes no action of its own on click; the activity passed to the
 * constructor is not stored.
 */
package app.handlers;

import android.content.DialogInterface;

import com.teltezo.oldsong.SuggestionActivity;

public class EmptyDialogClickListener implements DialogInterface.OnClickListener {

    public EmptyDialogClickListener(SuggestionActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
