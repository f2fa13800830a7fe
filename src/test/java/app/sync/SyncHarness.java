package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.CheckBox;

import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;

import standin.SyncMLServer;
import standin.provider.CalendarProvider;
import standin.provider.ContactsProvider;

/**
 * Shared set-up for sync tests: the SyncML stand-in, the device's contacts and calendar databases (stand-in
 * providers), the bundled settings pointed at the stand-in, the permissions, terms accepted and a connected network;
 * then a sync run from a screen to its result screen.
 */
public final class SyncHarness {
    public static final String LOGIN = "alice";
    public static final String PASSWORD = "secret";
    /** The SSO session id of the signed-in user (the SyncML server accepts it too). */
    public static final String SESSION_ID = "sid-4711";

    public final Application app = RuntimeEnvironment.getApplication();
    public final SyncMLServer server = new SyncMLServer();

    private String[] config;

    /**
     * Starts the server and the providers, grants the permissions, accepts the terms, starts the app's own
     * initialisation again (statics of the app outlive a test under Robolectric), signs the user in (session id, known
     * to the server too) and points settings.xml at the server: settings kept on the phone (so no SSO settings
     * retrieve before a sync), the sync account (LOGIN, PASSWORD) as customisation values, update check and
     * statistics off; then the given (text in settings.xml, replacement) pairs.
     */
    public static SyncHarness start(String... replacements) throws Exception {
        SyncHarness h = new SyncHarness();
        h.server.start();
        h.server.setAccount(LOGIN, PASSWORD);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        shadowOf(h.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        h.setNetwork(true);
        h.app.getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE).edit().putBoolean("hassub", true).commit();
        int version = h.app.getPackageManager().getPackageInfo(h.app.getPackageName(), 0).versionCode;
        h.app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putInt("hasversion", version).commit();

        TestConfig.newProcess(h.app);
        ProfileManager.getInstance(h.app).getSelectedProfile().setSSOSessionID(h.app, SESSION_ID);
        h.server.addSessionId(SESSION_ID);

        h.config = new String[] {
            "http://sync.backup.invalid/syncml.osp", h.server.getBaseUrl() + "/syncml.osp",
            "http://www.backup.invalid/blacklist", h.server.getBlacklistUrl(),
            "<ID>SettingsSavedRemotely</ID><Enable>YES", "<ID>SettingsSavedRemotely</ID><Enable>NO",
            "<ID>AutoUpdate</ID><Enable>YES", "<ID>AutoUpdate</ID><Enable>NO",
            "<ID>Statistics</ID><Enable>YES", "<ID>Statistics</ID><Enable>NO",
            "<Miscellaneous>", "<Miscellaneous><Feature><ID>Login</ID><Value>" + LOGIN + "</Value></Feature>"
                    + "<Feature><ID>Password</ID><Value>" + PASSWORD + "</Value></Feature>" };
        h.configure(replacements);
        return h;
    }

    /** Reloads settings.xml with the harness's replacements, then these (applied in order, so they may rewrite those). */
    public void configure(String... replacements) throws Exception {
        String[] all = Arrays.copyOf(config, config.length + replacements.length);
        System.arraycopy(replacements, 0, all, config.length, replacements.length);
        TestConfig.load(app, all);
    }

    public void stop() throws Exception {
        server.stop();
        // The update state is process-wide: an update state of this test must not reach the next one.
        TestConfig.clearInstance(UpdateNotifier.class);
    }

    /** A connected mobile network, or none. */
    public void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps Sync now on the main screen; returns the intent of the screen the sync ended on. */
    public Intent syncNow() throws Exception {
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnSyncNow).performClick();
        return runSync(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Taps Restore on the main screen, ticks the chosen stores on the restore screen and taps Restore there; returns
     * the intent of the screen the restore ended on.
     */
    public Intent restore(boolean contacts, boolean calendar) throws Exception {
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnRestore).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("no restore screen", next);
        RestoreActivity screen = Robolectric.buildActivity(RestoreActivity.class, next).setup().get();
        ((CheckBox) screen.findViewById(R.id.checkContacts)).setChecked(contacts);
        ((CheckBox) screen.findViewById(R.id.checkAppointments)).setChecked(calendar);
        screen.findViewById(R.id.btn_restore).performClick();
        return runSync(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Opens the progress screen (AutoSyncScreen) with the intent a screen started, waits (bounded) until the sync it
     * starts has ended and the screen has handed on; returns the intent of the next screen (result or sign-in).
     */
    public Intent runSync(Intent autoSync) throws Exception {
        assertNotNull("no sync screen", autoSync);
        assertEquals(AutoSyncScreen.class.getName(), autoSync.getComponent().getClassName());
        AutoSyncScreen screen = Robolectric.buildActivity(AutoSyncScreen.class, autoSync).setup().get();
        long end = System.currentTimeMillis() + 60_000;
        while (!screen.isFinishing()) {
            assertTrue("sync did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof AndroidSyncThread) {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Opens the result screen the intent names. */
    public SyncResultActivity result(Intent next) {
        assertNotNull("no screen after the sync", next);
        assertEquals(SyncResultActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(SyncResultActivity.class, next).setup().get();
    }

    /**
     * Adds a contact as the user would in the contacts app (accountType null: a phone contact), with the first phone
     * as mobile and the others as home; returns its raw contact id.
     */
    public long addContact(String accountType, String given, String family, String email, String... phones)
            throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .withValue(RawContacts.ACCOUNT_NAME, accountType == null ? null : given).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
                .withValue(StructuredName.FAMILY_NAME, family).build());
        for (int i = 0; i < phones.length; i++) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phones[i])
                    .withValue(Phone.TYPE, i == 0 ? Phone.TYPE_MOBILE : Phone.TYPE_HOME).build());
        }
        if (email != null) {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_HOME).build());
        }
        ContentResolver resolver = app.getContentResolver();
        return Long.parseLong(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
    }
}
