/*
 * A dialog button handler that dismisses the dialog and then opens SettingsActivity from the
 * owning BaseActivity. The button argument is ignored, so every button behaves the same.
 */
package app.sync;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenSettingsClickListener implements DialogInterface.OnClickListener
{
    private BaseActivity owner;

    OpenSettingsClickListener(BaseActivity screen)
    {
        super();

        this.owner = screen;
    }

    @Override
    public final void onClick(DialogInterface dialog, int ignored)
    {
        dialog.dismiss();

        Intent i = new Intent(owner, SettingsActivity.class);
        owner.startActivity(i);
    }

}
