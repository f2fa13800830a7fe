/*
 * Dialog button listener for the main screen: a click clears the screen's update dialog through
 * ScreenMain.clearUpdateDialog, then dismisses the dialog that was clicked.
 */
package app.sync;

import android.content.DialogInterface;

import com.cylevan.o3sis.ScreenMain;

public final class ScreenDismissListener implements DialogInterface.OnClickListener {

    private ScreenMain screen;

    public ScreenDismissListener(ScreenMain screenMain){
        this.screen = screenMain;
    }


    @Override
    public final void onClick(DialogInterface dialogInterface,int i) {
        ScreenMain.clearUpdateDialog(screen);
        dialogInterface.dismiss();
    }
}
