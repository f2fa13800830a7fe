package app.sync;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mtn.savemycontacts.R;

/**
 * Base of the app's screens: the navigation drawer, the reaction to update state changes, the
 * mandatory update dialog (result code 1000) and the runtime permission requests.
 */
public class BaseActivity extends AppCompatActivity {

    /*
     * Set to false by a screen before super.onCreate when it offers no navigation drawer. The
     * drawer is locked closed when any of them is false.
     */
    protected boolean mShouldKillActivityOnError = true;
    protected boolean sessionCheckEnabled = true;
    protected boolean handled = true;
    protected boolean loading = true;
    protected boolean paused = true;
    protected boolean initializing = true;
    protected boolean settingsReady = true;
    protected boolean isManualLogin = true;
    protected boolean isManual = true;

    /** Holds the screen's layout and the navigation drawer; set by setContentView. */
    protected DrawerLayout drawerLayout;

    private boolean drawerEnabled = true;
    /** Last dialog shown through showDialog, dismissed on destroy. */
    private Dialog dialog;
    /** Callback and permissions of the pending permission request. */
    private PermissionResultHandler permissionHandler;
    private String[] requestedPermissions;
    /** True while the mandatory update dialog waits for an answer; the screen closes once it is answered. */
    private boolean updateDialogPending;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onOptionalUpdateCheck();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (usesProgressIndicator()) {
            supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        drawerEnabled = mShouldKillActivityOnError && sessionCheckEnabled && handled && loading && paused
                && initializing && settingsReady && isManualLogin && isManual;
    }

    /**
     * Puts the layout into a DrawerLayout whose drawer lists the screens that are opened only from
     * there.
     */
    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = new DrawerLayout(this);
        View content = getLayoutInflater().inflate(layoutResID, drawerLayout, false);
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ListView menu = new ListView(this);
        menu.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                AppConfig.getResourceString(R.string.settings), AppConfig.getResourceString(R.string.summary)}));
        TypedValue background = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        menu.setBackgroundColor(background.data);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openDrawerEntry(position);
            }
        });
        int width = (int) (240 * getResources().getDisplayMetrics().density);
        drawerLayout.addView(menu, new DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                GravityCompat.START));

        drawerLayout.setDrawerLockMode(drawerEnabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        super.setContentView(drawerLayout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(drawerEnabled);
        }
    }

    /**
     * Position 0 opens the settings, 1 the summary. Leaving the settings screen saves its changes.
     */
    private void openDrawerEntry(int position) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (position == 0 && isSettingsScreen()) {
            return;
        }
        if (isSettingsScreen()) {
            saveIfChanged();
        }
        Intent intent = new Intent(this, position == 0 ? SettingsActivity.class : SummaryActivity.class);
        intent.putExtra("MANUAL", true);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer only while the screen leaves it unlocked.
        if (item.getItemId() == android.R.id.home && drawerLayout != null
                && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The auth handlers open the waiting screen only while the app is in the foreground.
        ((EncodingChecker) getApplication()).setForeground(true);
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver,
                new IntentFilter(UpdateNotifier.ACTION_STATE_UPDATED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((EncodingChecker) getApplication()).setForeground(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * Called when the update state of the application changes (optional or mandatory update).
     */
    protected void onOptionalUpdateCheck() {
        AppLogger.writeTrace("Application state updated. Optional update: " + UpdateNotifier.getInstance().isOptionalUpdate()
                + " mandatory update: " + UpdateNotifier.getInstance().isMandatoryUpdate());
    }

    /**
     * Result code 1000: a mandatory update is required. Shows the update message with the download
     * link; either button closes the screen, OK opens the link first.
     */
    public void showMandatoryUpdateDialog() {
        AppLogger.writeTrace("Mandatory update required. Showing update dialog");
        final String downloadUrl = UpdateStore.getDownloadUrl(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(AppConfig.getResourceString(R.string.mandatory_update_message)
                        + (downloadUrl.length() > 0 ? "\n" + downloadUrl : ""))
                .setCancelable(false);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                updateDialogPending = false;
                if (which == DialogInterface.BUTTON_POSITIVE && downloadUrl.length() > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                }
                finish();
            }
        };
        builder.setPositiveButton(AppConfig.getResourceString(R.string.btn_ok), listener);
        builder.setNegativeButton(AppConfig.getResourceString(R.string.btn_cancel), listener);
        AlertDialog updateDialog = builder.create();
        showDialog(updateDialog);
        updateDialogPending = updateDialog.isShowing();
    }

    /**
     * A screen that ends right after reporting code 1000 (the sync screen) stays until the mandatory
     * update dialog is answered.
     */
    @Override
    public void finish() {
        if (!updateDialogPending) {
            super.finish();
        }
    }

    /** Result code 1000 of an authentication request. */
    protected void handleAuthenticationRequired() {
        showMandatoryUpdateDialog();
    }

    /** Result code 1000 of a login request. */
    protected void showRetryDialog() {
        showMandatoryUpdateDialog();
    }

    /**
     * Shows the dialog unless the screen is finishing; it is dismissed when the screen is destroyed.
     */
    public void showDialog(Dialog newDialog) {
        if (isFinishing()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = newDialog;
        dialog.show();
    }

    public void showAlertDialog(Dialog newDialog) {
        showDialog(newDialog);
    }

    /**
     * Requests the phone state permission (request code 70).
     *
     * @param rationaleState a PermissionChecker.RationaleState value
     */
    public void requestPermissionWithRationale(String permission, int rationaleState, PermissionResultHandler handler) {
        requestPermissionWithRationale(new String[]{permission}, getString(R.string.phone_permission_request_rationale),
                70, rationaleState, handler);
    }

    /**
     * Requests the permissions, first explaining why (DEFAULT_DIALOG) or pointing to the app
     * settings (DONT_ASK_AGAIN) as the rationale state says. The answer goes to the handler: 50
     * contacts, 60 calendar, 70 phone state.
     */
    public void requestPermissionWithRationale(String[] permissions, String message, int requestCode, int rationaleState,
                                               PermissionResultHandler handler) {
        permissionHandler = handler;
        requestedPermissions = permissions;
        if (PermissionChecker.hasAllPermissions(this, permissions)) {
            onRequestPermissionsResult(requestCode, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        } else if (rationaleState == PermissionChecker.RationaleState.DEFAULT_DIALOG) {
            PermissionChecker.showRationaleDialog(this, message, new PermissionRequestListener(this, permissions, requestCode));
        } else if (rationaleState == PermissionChecker.RationaleState.DONT_ASK_AGAIN) {
            PermissionChecker.showPermanentlyDeniedDialog(this, message, new DenyClickListener(this, requestCode));
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    public void requestPermissionsWithRationale(String[] permissions, String message, int requestCode, int rationaleState,
                                                PermissionResultHandler handler) {
        requestPermissionWithRationale(permissions, message, requestCode, rationaleState, handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        onRequestPermissionsResult(requestCode, grantResults);
    }

    /**
     * Passes the result to the pending handler. A denial sets the "asked before" flag that
     * PermissionChecker.getRationaleState reads; those flags exist for the read permissions.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        boolean granted = PermissionChecker.allGranted(grantResults);
        if (!granted && requestedPermissions != null) {
            for (String permission : requestedPermissions) {
                if (permission.startsWith("android.permission.READ_")) {
                    PermissionChecker.requestPermission(this, permission);
                }
            }
        }
        PermissionResultHandler handler = permissionHandler;
        if (handler == null) {
            return;
        }
        switch (requestCode) {
            case 50:
                handler.onContactPermissionResult(granted);
                break;
            case 60:
                handler.onCalendarPermissionResult(granted);
                break;
            case 70:
                handler.onPhoneStatePermissionResult(granted);
                break;
            default:
                break;
        }
    }

    static void onPermissionGranted(BaseActivity activity) {
        AppLogger.writeTrace("Permission granted on " + activity.getClass().getSimpleName());
    }

    /** True on the settings screen; the drawer then saves its changes before leaving. */
    protected boolean isSettingsScreen() {
        return false;
    }

    /** True for screens that show a progress indicator while they load. */
    protected boolean usesProgressIndicator() {
        return false;
    }

    /** Saves the screen's pending changes; the settings screen overrides it. */
    protected void saveIfChanged() {
    }

    /**
     * Builds the SSO handler chain used by the authentication flow. Each handler passes the
     * request on to its next handler when its own conditions are not met.
     */
    public static class SettingsHandler {

        public static SsoSettingsClient create(EncodingChecker app) {
            // IMSI: no MSISDN known yet (its reply brings the MSISDN). Seamless: SIM and IMSI, no
            // SID or credentials yet; it sends the MSISDN, so it comes once one is known. Auth
            // code: an MSISDN and no code yet. Seamless auth code: a valid MSISDN, sends the code.
            SsoSettingsClient imsi = new ImsiAuthSettingsHandler(app);
            SsoSettingsClient seamless = new SeamlessAuthSettingsHandler(app);
            SsoSettingsClient authCode = new RetrieveAuthCodeHandler(app);
            imsi.nextHandler = seamless;
            seamless.nextHandler = authCode;
            authCode.nextHandler = new SyncSettingsSeamlessAuthHandler(app);
            // Account activation: once the new account's SID has arrived, its settings are read
            // with it; before that the SID handler passes on to the sign-in handlers.
            if (SsoPreferences.isAuthRequiredForActivation(app)) {
                SsoSettingsClient sid = new SidSettingsHandler(app);
                sid.nextHandler = imsi;
                return sid;
            }
            return imsi;
        }
    }
}
