/*
 * Phone-state permission handler for the main screen; its override passes the result straight to
 * the base class.
 */
package app.sync;

import com.cylevan.o3sis.ScreenMain;

public final class ScreenMainCallback extends PermissionResultHandler {

    private ScreenMain screen;
    public ScreenMainCallback(ScreenMain screenMain){
        super();
        this.screen = screenMain;
    }



    @Override
    public final void onPhoneStatePermissionResult(boolean isGranted){
        super.onPhoneStatePermissionResult(isGranted);
    }
}
