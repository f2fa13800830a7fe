/*
 * Dialog button listener that only closes the dialog, whichever button was pressed.
 */
package app.sync;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    private SettingsActivity owner;

    DismissDialogListener(SettingsActivity owner) {
        this.owner = owner;
    }

	@Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
