/*
 * Shows the welcome or upgrade slides, then sends the user on to the main screen. onCreate loads
 * numbered drawables into a ViewPager. onResume starts AutoAdvanceTask on a 3-second Handler loop
 * and onPause stops it; PageChangeListener and the task share currentPage. The Get Started button
 * requests any missing contact or calendar permissions, and the result leads to continueToApp.
 * That method either authenticates through ServerCheckTask, with SyncReminderCheck as callback
 * behind a progress dialog, or opens ScreenMain directly. launchMainOnResume and progressDialog
 * are package-visible because SyncReminderCheck sets the flag and dismisses the dialog.
 */
package app.sync;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenMain;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WelcomeWizardActivity extends Activity
    implements View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Only closes the dialog; the request started in continueToApp is left running.
     */
    @Override
    public void onCancel(final DialogInterface dialogInterface) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.btnGetStarted) {
            // Both permission pairs go into one request, so the user answers a single prompt
            // round. When nothing is missing, for example with contact sync off and calendar
            // permissions already held, continueToApp runs at once.
            ArrayList<String> permRequests = new ArrayList<String>();
            // If contact sync is enabled, we need contact write permission
            if (AppConfig.isDatabaseEnabled(1)
                    && !PermissionChecker.hasAllPermissions(this, new String[] {
                            Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_CONTACTS })) {
                permRequests.add(Manifest.permission.WRITE_CONTACTS);
                permRequests.add(Manifest.permission.READ_CONTACTS);
            }
            // If calendar sync is enabled, we need calendar write permission
            if (AppConfig.isDatabaseEnabled(2)
                    && !PermissionChecker.hasAllPermissions(this, new String[] {
                            Manifest.permission.WRITE_CALENDAR,
                            Manifest.permission.READ_CALENDAR })) {
                permRequests.add(Manifest.permission.WRITE_CALENDAR);
                permRequests.add(Manifest.permission.READ_CALENDAR);
            }
            if (permRequests.size() > 0) {
                String[] stockArr = new String[permRequests.size()];
                stockArr = permRequests.toArray(stockArr);
                // onRequestPermissionsResult matches request code 40 and calls continueToApp from
                // there, so this path returns instead of falling through.
                ActivityCompat.requestPermissions(this, stockArr,
                        40);
                return;
            } else {
                AppLogger.writeTrace("No permission request required");
            }
            continueToApp();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_welcome_wizards);
        pager = (ViewPager) findViewById(R.id.wizardsViewsPager);
        handler = new Handler();
        autoAdvance = new AutoAdvanceTask();

        // Upgrade launches replace the base slides entirely. If no welcome_upgrade_ drawables
        // exist, drawableIDs becomes null even when base slides exist, so no adapter is set and
        // AutoAdvanceTask does nothing.
        int[] drawableIDs = getDrawableIds("welcome_base_");
        Button btnGetStarted = (Button) findViewById(R.id.btnGetStarted);
        btnGetStarted.setOnClickListener(this);
        Intent intent = getIntent();
        boolean isUpgrade = intent.getBooleanExtra(
                "ScreenWelcomeWizard.isUpgrade", false);
        if (isUpgrade) {
            drawableIDs = getDrawableIds("welcome_upgrade_");
        }
        if (drawableIDs != null) {
            adapter = new WelcomePagerAdapter(drawableIDs, this);
            pager.setAdapter(adapter);
        }
        // pageListener is a field initialised when the activity is constructed, so it already
        // exists when onCreate runs.
        pager.setOnPageChangeListener(pageListener);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final @NonNull String[] permissions,
            final @NonNull int[] grantResults) {
        // Denied READ_CONTACTS and READ_CALENDAR are each passed to
        // PermissionChecker.requestPermission; write permissions are not. In every case the method
        // ends in continueToApp, so the app goes on even when permissions are refused.
        if (requestCode == 40) {
            boolean isAllGranted = PermissionChecker.allGranted(grantResults);
            if (isAllGranted) {
                AppLogger.writeTrace(
                        "ScreenWelcomeWizards.onRequestPermissionsResult:"
                                + "Permissions granted");
            } else {
                AppLogger.writeTrace("All/at-least one permission not granted");
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)
                            && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        PermissionChecker.requestPermission(this,
                                Manifest.permission.READ_CONTACTS);
                        continue;
                    }
                    if (permissions[i].equals(Manifest.permission.READ_CALENDAR)
                            && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        PermissionChecker.requestPermission(this,
                                Manifest.permission.READ_CALENDAR);
                        continue;
                    }
                }
            }
            continueToApp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        EncodingChecker encApp = (EncodingChecker) getApplication();
        encApp.setForeground(false);
        // Removing the pending task pairs with the post in onResume, so each resume runs a single
        // auto-advance chain instead of adding another.
        handler.removeCallbacks(autoAdvance);
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Nulling the dialog lets SyncReminderCheck.httpDone skip the dismiss if the response
            // arrives while the activity is paused.
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fires 3 seconds after each resume; the task then reposts itself at the same interval.
        handler.postDelayed(autoAdvance,
                3000);
        EncodingChecker encApp = (EncodingChecker) getApplication();
        encApp.setForeground(true);
        // The flag is set when httpDone received 0, or when ScreenMain was already started, so
        // coming back to the wizard forwards to the main screen.
        if (launchMainOnResume) {
            startActivity(new Intent(WelcomeWizardActivity.this,
                    ScreenMain.class));
            finish();
        }
    }

    private void continueToApp() {
        saveVersionCode();
        SyncProfile defProfile = ProfileManager.getInstance(
                WelcomeWizardActivity.this)
                .getSelectedProfile();
        String sessionID = defProfile
                .getSSOSessionID(WelcomeWizardActivity.this);
        // A session counts as present when the profile has a non-empty SSO session id or when no
        // network is available. An offline first run therefore skips authentication and goes
        // straight to ScreenMain.
        boolean hasSession = !TextUtils.isEmpty(sessionID);
        hasSession = hasSession
                || !SsoPreferences
                .isNetworkAvailable(WelcomeWizardActivity.this);
        if (!hasSession) {
            // The back key and outside touches can't cancel this dialog;
            // SyncReminderCheck.httpDone or onPause closes it.
            progressDialog = new ProgressDialog(WelcomeWizardActivity.this);

            progressDialog.setTitle(AppConfig
                    .getResourceString(R.string.imsi_auth_please_wait));
            progressDialog.setMessage(AppConfig
                    .getResourceString(R.string.imsi_auth_account_authenticating));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog
            .setOnCancelListener(WelcomeWizardActivity.this);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            SyncReminderCheck onTokenHandler = new SyncReminderCheck(
                    WelcomeWizardActivity.this);
            // onTokenHandler receives the HTTP result and decides whether ScreenMain opens now or
            // on the next resume.
            new ServerCheckTask(true, onTokenHandler).execute();
        } else {
            // The flag is set before finishing, so if the wizard is ever resumed it forwards
            // instead of showing the slides.
            launchMainOnResume = true;
            startActivity(
                    new Intent(WelcomeWizardActivity.this, ScreenMain.class));
            finish();
        }
    }

    /**
     * Probes the names prefix1, prefix2 and so on in this app's package and stops at the first
     * missing one, where getIdentifier returns 0. For example, with welcome_base_1 to _3 present
     * it returns three ids, but if only _1 and _3 exist it returns just _1's id. The number of
     * android.R.drawable fields only caps the loop. When prefix1 itself is missing the result is
     * null, not an empty array.
     */
    private int[] getDrawableIds(final String screensPrefix) {
        int[] imageIDs = null;
        Field[] drawablesFields = android.R.drawable.class.getFields();
        ArrayList<Integer> drawableIDs = new ArrayList<Integer>();
        for (int i = 1; i <= drawablesFields.length; i++) {
            try {
                int resID = getResources().getIdentifier(screensPrefix + i,
                        "drawable", getPackageName());
                if (resID <= 0) {
                    break;
                } else {
                    drawableIDs.add(resID);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (drawableIDs.size() > 0) {
            imageIDs = new int[drawableIDs.size()];
            for (int i = 0; i < drawableIDs.size(); i++) {
                imageIDs[i] = drawableIDs.get(i);
            }
        }
        return imageIDs;
    }

    /**
     * Stores the installed versionCode under "hasversion" in "O3SISPrefs". commit writes
     * synchronously before continueToApp goes on, and a missing package entry is only logged.
     */
    private void saveVersionCode() {
        SharedPreferences prefs = getSharedPreferences("O3SISPrefs",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            int versionCode = pi.versionCode;
            editor.putInt("hasversion", versionCode);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.writeTrace("ScreenWelcomeWizard: " + e.toString());
        }
    }

    /**
     * Shares currentPage with PageChangeListener: after a manual swipe to page 2, the next tick
     * moves to page 3.
     */
    private final class AutoAdvanceTask implements Runnable {

        /**
         * Reference to the enclosing welcome wizard activity.
         */
        private final WelcomeWizardActivity owner = WelcomeWizardActivity.this;

        @Override
        public final void run() {
            // Wraps to the first page after the last, e.g. with 4 pages: 0, 1, 2, 3, 0. The task
            // reposts itself, so it runs until onPause removes it. Without pages (no adapter set in
            // onCreate) there is nothing to advance.
            if (owner.adapter == null) {
                return;
            }
            owner.currentPage++;
            if (owner.currentPage >= owner.adapter.getCount()) {
                owner.currentPage = 0;
            }
            owner.pager.setCurrentItem(owner.currentPage, true);
            owner.handler.postDelayed(this,
                    3000);
        }
    }

    /**
     * Package-visible so SyncReminderCheck.httpDone can set it; onResume reads it.
     */
    boolean launchMainOnResume = false;
    /**
     * List of Custom Views/Drawables to show for the app's launch screens.
     */
    private WelcomePagerAdapter adapter;

    /**
     * The ViewPager containing all the Custom views to be shown on launch.
     */
    private ViewPager pager;

    /**
     * Written by PageChangeListener on swipes and by AutoAdvanceTask on each tick; starts at the
     * first page.
     */
    int currentPage = 0;
    private Handler handler;

    private WelcomeWizardActivity.AutoAdvanceTask autoAdvance;

    /**
     * Package-visible for SyncReminderCheck.httpDone. It is null until continueToApp creates a
     * dialog, and onPause sets it back to null.
     */
    ProgressDialog progressDialog = null;

    /**
     * Built with the activity itself; onCreate attaches it to the pager.
     */
    private final PageChangeListener pageListener = new PageChangeListener(
            this);
}
