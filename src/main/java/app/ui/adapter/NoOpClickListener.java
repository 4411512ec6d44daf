/*
 * Supplies one shared, stateless dialog click listener whose onClick does nothing, so that button
 * only closes the dialog.
 */
package app.ui.adapter;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener
{

    public static final NoOpClickListener instance = new NoOpClickListener();

    private NoOpClickListener()
    {

    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which)
    {
    }
}
