/*
 * Implements ItemListener for SuggestionActivity; it holds the activity reference and declares no
 * methods of its own.
 */
package app.handlers;

import com.teltezo.oldsong.SuggestionActivity;

import app.listener.ItemListener;

public class SuggestionCallback implements ItemListener {

    public final SuggestionActivity activity;

    public SuggestionCallback(SuggestionActivity activity) {
        this.activity = activity;
    }
}
