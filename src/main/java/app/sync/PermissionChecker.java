/*
 * Static helpers for runtime permissions that check grants, show rationale and denied dialogs, and
 * decide which dialog fits. requestPermission sets a stored flag for the permission, using a
 * preference key from rationaleStateKeys. getRationaleState later reads that flag to tell a
 * never-asked permission apart from one the user blocked with "don't ask again". Only the four
 * permissions put in the map have a key. For any other permission, the key lookup gives null.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.mtn.savemycontacts.R;

import java.util.HashMap;

public final class PermissionChecker {
    /**
     * Maps each permission name to the SsoPreferences key that records whether it was asked for.
     */
    private static HashMap rationaleStateKeys = new HashMap();

    public static final class RationaleState {
        public static final int DEFAULT_DIALOG = 1;
        public static final int DONT_ASK_AGAIN = 2;
        public static final int NONE = 3;
        /**
         * values returns a copy, so callers cannot change this array.
         */
        private static final int[] VALUES = {1, 2, 3};

        public static int[] values() {
            return VALUES.clone();
        }

        protected RationaleState() {
        }
    }

    static {
        rationaleStateKeys.put("android.permission.READ_CONTACTS", "PREF_CONTACT_RATIONALE_DISPLAY_STATE");
        rationaleStateKeys.put("android.permission.READ_CALENDAR", "PREF_CALENDAR_RATIONALE_DISPLAY_STATE");
        rationaleStateKeys.put("android.permission.READ_PHONE_STATE", "PREF_PHONE_STATE_RATIONALE_DISPLAY_STATE");
        rationaleStateKeys.put("android.permission.RECEIVE_SMS", "PREF_SMS_RATIONALE_DISPLAY_STATE");
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(ContextWrapper context, String[] permissions) {
        boolean result = true;
        for (String permission : permissions) {
            // &= evaluates every permission. An empty array returns true.
            result &= ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public static void showRationaleDialog(Activity context, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.btn_ok, listener);
        builder.show();
    }

    public static void showPhonePermissionRationale(TermsAndConditionsActivity context, PhonePermissionListener listener) {
        showRationaleDialog(context, context.getString(R.string.phone_permission_request_rationale), listener);
    }

    /**
     * The message gets the "permit manually" hint appended. Cancel goes to the given listener, and
     * the positive button gets its own listener built from the activity.
     */
    public static void showPermanentlyDeniedDialog(Activity context, String message, DenyClickListener listener) {
        StringBuilder permDeniedPattern = new StringBuilder(message);
        permDeniedPattern.append(" ").append(context.getString(R.string.permission_permit_manually));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(permDeniedPattern.toString());
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.btn_cancel, listener);
        builder.setPositiveButton(R.string.permit_manually, new PermitManuallyClickListener(context));
        builder.show();
    }

    /**
     * An empty result array counts as not granted.
     */
    public static boolean allGranted(int[] grantResults) {
        boolean result = true;
        if (grantResults.length > 0) {
            for (int permResult : grantResults) {
                // One denied entry is enough to make the result false.
                if (permResult == PackageManager.PERMISSION_DENIED) {
                    result = false;
                }
            }
            return result;
        }
        return false;
    }

    public static void requestPermission(Activity context, String permission) {
        // Only sets the stored "asked" flag for the permission, so getRationaleState can detect
        // "don't ask again" later.
        SsoPreferences.setFlagTrue(context, (String) rationaleStateKeys.get(permission));
    }

    public static int getRationaleState(Activity context, String permission) {
        // True when the user denied before but can still be asked, so the normal dialog fits.
        if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
            AppLogger.writeTrace("Recommending to show default permission dialog");
            return RationaleState.DEFAULT_DIALOG;
        }

        // Below Android M this is always false. On M and later, the rationale check above was
        // false to reach here, so the result follows the stored flag. For example, flag true
        // (asked before) and no rationale give DONT_ASK_AGAIN, while flag false (never asked)
        // gives NONE.
        boolean show = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? SsoPreferences.getFlag(context, (String) rationaleStateKeys.get(permission)) != context.shouldShowRequestPermissionRationale(permission) : false;
        if (show) {
            AppLogger.writeTrace("User selected dont ask again. Recommending to show dont ask again dialog");
            return RationaleState.DONT_ASK_AGAIN;
        }

        return RationaleState.NONE;
    }
}
