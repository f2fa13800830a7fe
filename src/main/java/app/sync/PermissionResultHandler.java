package app.sync;

/**
 * Class to handle runtime permission results for contacts, calendar and phone state.
 */
public class PermissionResultHandler {
    /**
     * Handle contact access permission result.
     *
     * @param status status of permission request; true if granted, false otherwise.
     */
    public void onContactPermissionResult(boolean status) {
        // The result is only logged. A denial does not stop sync or trigger a new request here.
        if (status) {
            AppLogger.writeTrace("Contact Access permission granted");
        } else {
            AppLogger.writeTrace("Contact Access permission denied");
        }
    }

    /**
     * Handle calendar access permission result.
     *
     * @param status status of permission request; true if granted, false otherwise.
     */
    public void onCalendarPermissionResult(boolean status) {
        // The result is only logged, and no follow-up action runs.
        if (status) {
            AppLogger.writeTrace("Calendar Access permission granted");
        } else {
            AppLogger.writeTrace("Calendar Access permission denied");
        }
    }

    /**
     * Handle read phone state permission result.
     *
     * @param status status of permission request; true if granted, false otherwise.
     */
    public void onPhoneStatePermissionResult(boolean status) {
        // The result is only logged, and no follow-up action runs.
        if (status) {
            AppLogger.writeTrace("Read phone state Access permission granted");
        } else {
            AppLogger.writeTrace("Read phone state permission denied");
        }
    }
}
