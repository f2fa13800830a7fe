package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.sso.SsoServer;

/**
 * J3 (terms), J4 (welcome wizard) and the navigation drawer, through the app's own screens from the launcher, with
 * the SSO stand-in for the wizard's sign-in check.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_STATE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SsoServer sso = new SsoServer();

    /** The app as a new process starts it: statics of the app outlive a test under Robolectric. */
    static void newProcess(Application app, SsoServer sso, String... replacements) throws Exception {
        TestConfig.newProcess(app);
        List<String> all = new ArrayList<>(Arrays.asList(replacements));
        all.addAll(Arrays.asList("http://sso.backup.invalid/ssomanager.osp", sso.getUrl(),
                "<ID>AutoUpdate</ID><Enable>YES", "<ID>AutoUpdate</ID><Enable>NO", "<ID>Statistics</ID><Enable>YES", "<ID>Statistics</ID><Enable>NO"));
        TestConfig.load(app, all.toArray(new String[0]));
    }

    static void setNetwork(Application app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Terms accepted and the wizard seen at that version code (0: never). */
    static void firstRunDone(Application app, int versionSeen) {
        app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).edit().putBoolean("hassub", true).commit();
        app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putInt("hasversion", versionSeen).commit();
    }

    static int versionCode(Application app) throws Exception {
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    @Before
    public void setUp() throws Exception {
        sso.start();
        newProcess(app, sso);
        setNetwork(app, true);
    }

    @After
    public void tearDown() {
        sso.stop();
    }

    /** Opens the next screen the given one started (permission requests aside), as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            assertNotNull("no screen started", intent);
        } while (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(from.getPackageName()));
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static ScreenMain launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(ScreenMain.class, intent).setup().get();
    }

    private boolean accepted() {
        return app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).getBoolean("hassub", false);
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialogSaying(Activity screen, int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Presses a button of the dialog shown last. */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the app's background work is done (bounded). */
    static void await(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        do {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        } while (!done.getAsBoolean());
    }

    /** The terms screen with its box ticked and the phone permission not yet asked for. */
    private TermsAndConditionsActivity tickedTerms() throws Exception {
        TermsAndConditionsActivity terms = next(launch());
        click(terms, R.id.CBox01);
        click(terms, R.id.btnContinue);
        PermissionsRequest asked = shadowOf(terms).getLastRequestedPermission();
        assertEquals(70, asked.requestCode);
        assertEquals(Arrays.asList(PHONE), Arrays.asList(asked.requestedPermissions));
        terms.onRequestPermissionsResult(70, asked.requestedPermissions, new int[] {-1});
        assertFalse(accepted());
        assertFalse(terms.isFinishing());
        return terms;
    }

    @Test
    public void termsTickedAndContinuedWithThePhonePermissionLeadToTheWizard() throws Exception {
        TermsAndConditionsActivity terms = next(launch());
        CheckBox box = (CheckBox) terms.findViewById(R.id.CBox01);
        // the profile's DefaultEnable is NO: the box starts clear and Continue waits for it
        assertFalse(box.isChecked());
        assertFalse(terms.findViewById(R.id.btnContinue).isEnabled());
        click(terms, R.id.CBox01);
        assertTrue(terms.findViewById(R.id.btnContinue).isEnabled());
        shadowOf(app).grantPermissions(PHONE);

        click(terms, R.id.btnContinue);

        assertTrue(accepted());
        assertTrue(terms.isFinishing());
        ScreenMain main = next(terms);
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeWizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertFalse(wizard.getBooleanExtra("ScreenWelcomeWizard.isUpgrade", true));
    }

    @Test
    public void phonePermissionRefusedIsExplainedAndAskedAgain() throws Exception {
        TermsAndConditionsActivity terms = tickedTerms();

        // the system now suggests a rationale: it is shown, and its OK asks once more
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE, true);
        click(terms, R.id.btnContinue);
        dialogSaying(terms, R.string.phone_permission_request_rationale);
        press(DialogInterface.BUTTON_POSITIVE);
        PermissionsRequest again = shadowOf(terms).getLastRequestedPermission();
        assertEquals(70, again.requestCode);
        shadowOf(app).grantPermissions(PHONE);
        terms.onRequestPermissionsResult(70, again.requestedPermissions, new int[] {0});

        assertTrue(accepted());
        assertTrue(terms.isFinishing());
    }

    @Test
    public void phonePermissionRefusedForGoodOnlyTellsTheUser() throws Exception {
        TermsAndConditionsActivity terms = tickedTerms();
        PermissionsRequest asked = shadowOf(terms).getLastRequestedPermission();

        // "don't ask again": no rationale is suggested any more, the message has only OK
        click(terms, R.id.btnContinue);
        AlertDialog told = dialogSaying(terms, R.string.phone_permission_request_rationale);
        press(DialogInterface.BUTTON_POSITIVE);

        assertFalse(told.isShowing());
        assertSame(asked, shadowOf(terms).getLastRequestedPermission());
        assertFalse(accepted());
        assertFalse(terms.isFinishing());
    }

    @Test
    public void theBoxStartsAsTheProfileSaysTheLinkOpensTheTermsAndCancelCloses() throws Exception {
        TestConfig.load(app, "<DefaultEnable>NO</DefaultEnable><Value>http://www.backup.invalid/terms",
                "<DefaultEnable>YES</DefaultEnable><Value>http://www.backup.invalid/terms");
        TermsAndConditionsActivity terms = next(launch());
        assertTrue(((CheckBox) terms.findViewById(R.id.CBox01)).isChecked());
        assertTrue(terms.findViewById(R.id.btnContinue).isEnabled());

        click(terms, R.id.TextViewTnC);
        Intent view = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.backup.invalid/terms", view.getDataString());

        setNetwork(app, false);
        click(terms, R.id.TextViewTnC);
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertEquals(terms.getString(R.string.alert_no_connection), ShadowToast.getTextOfLatestToast());

        click(terms, R.id.btnCancel);
        assertTrue(terms.isFinishing());
        assertFalse(accepted());
    }

    @Test
    public void wizardAdvancesAsksThePermissionsAndChecksTheSignInBeforeTheMainScreen() throws Exception {
        firstRunDone(app, 0);
        shadowOf(app).grantPermissions(PHONE);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("001010123456789");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        WelcomeWizardActivity wizard = next(launch());
        ViewPager pager = (ViewPager) wizard.findViewById(R.id.wizardsViewsPager);
        assertEquals(2, pager.getAdapter().getCount());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, pager.getCurrentItem());

        click(wizard, R.id.btnGetStarted);
        PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(40, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR), Arrays.asList(asked.requestedPermissions));
        wizard.onRequestPermissionsResult(40, asked.requestedPermissions, new int[] {0, 0, 0, 0});

        // signed out and online: the sign-in check runs behind a progress dialog; this SIM is unknown to the server
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await("the wizard goes on", wizard::isFinishing);
        assertFalse(progress.isShowing());
        assertEquals("AUTH-MSISDN-MOBILEAPP", sso.getRequests().get(0).apiId);
        ScreenMain main = next(wizard);

        // the version is stored: the main screen stays and asks for the phone number instead of the wizard
        assertFalse(main.isFinishing());
        assertEquals(MsisdnLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upgradeShowsItsPagesAndOfflineGoesStraightToTheMainScreen() throws Exception {
        firstRunDone(app, versionCode(app) - 1);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS);
        setNetwork(app, false);
        WelcomeWizardActivity wizard = next(launch());
        assertEquals(1, ((ViewPager) wizard.findViewById(R.id.wizardsViewsPager)).getAdapter().getCount());

        // only the calendar pair is missing; a refusal does not hold the user back
        click(wizard, R.id.btnGetStarted);
        PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),
                Arrays.asList(asked.requestedPermissions));
        wizard.onRequestPermissionsResult(40, asked.requestedPermissions, new int[] {-1, -1});

        assertTrue(wizard.isFinishing());
        assertTrue(sso.getRequests().isEmpty());
        assertEquals(versionCode(app), app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).getInt("hasversion", 0));
        assertFalse(next(wizard).isFinishing());
    }

    /** Taps the action bar's home button and returns how the drawer moved. */
    private static List<Integer> tapHome(BaseActivity screen) {
        List<Integer> states = new ArrayList<>();
        screen.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int state) {
                states.add(state);
            }
        });
        shadowOf(screen).clickMenuItem(android.R.id.home);
        return states;
    }

    @Test
    public void theMainScreensDrawerOpensSettingsAndSummaryWhereTheScreenAllowsIt() throws Exception {
        firstRunDone(app, versionCode(app));
        ScreenMain main = launch();
        assertEquals(Arrays.asList(DrawerLayout.STATE_SETTLING), tapHome(main));
        ListView menu = (ListView) main.drawerLayout.getChildAt(1);
        shadowOf(menu).performItemClick(0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(menu).performItemClick(1);
        SummaryActivity summary = next(main);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, summary.drawerLayout.getDrawerLockMode(GravityCompat.START));

        // opened otherwise (from a sync result) the summary keeps its drawer locked: the home button does nothing
        SummaryActivity locked = Robolectric.buildActivity(SummaryActivity.class).setup().get();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, locked.drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertTrue(tapHome(locked).isEmpty());
    }
}
