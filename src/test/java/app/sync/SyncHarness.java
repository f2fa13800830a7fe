package app.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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

import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;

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

    public final Application app = RuntimeEnvironment.getApplication();
    public final SyncMLServer server = new SyncMLServer();

    /**
     * Starts the server and the providers, points settings.xml at the server (settings kept on the phone, with the
     * sync account as customisation values; update check and statistics off) plus the given (text, replacement)
     * pairs, and starts the app's own initialisation again so that nothing from an earlier test stays.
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

        // Statics of the app outlive a test under Robolectric: start from a fresh app state.
        SyncContext.instance = null;
        BlacklistManager.instance = null;
        AutoSyncScreen.HashStore.hashBuilder = null;
        Field profiles = ProfileManager.class.getDeclaredField("instance");
        profiles.setAccessible(true);
        profiles.set(null, null);
        h.app.onCreate();

        String[] all = new String[replacements.length + 14];
        String[] base = {
            "http://sync.backup.invalid/syncml.osp", h.server.getBaseUrl() + "/syncml.osp",
            "http://www.backup.invalid/blacklist", h.server.getBlacklistUrl(),
            "<ID>SettingsSavedRemotely</ID><Enable>YES", "<ID>SettingsSavedRemotely</ID><Enable>NO",
            "<ID>AutoUpdate</ID><Enable>YES", "<ID>AutoUpdate</ID><Enable>NO",
            "<ID>Statistics</ID><Enable>YES", "<ID>Statistics</ID><Enable>NO",
            "http://sso.backup.invalid/ssomanager.osp", h.server.getBaseUrl() + "/ssomanager.osp",
            "<Miscellaneous>", "<Miscellaneous><Feature><ID>Login</ID><Value>" + LOGIN + "</Value></Feature>"
                    + "<Feature><ID>Password</ID><Value>" + PASSWORD + "</Value></Feature>" };
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(replacements, 0, all, base.length, replacements.length);
        TestConfig.load(h.app, all);
        return h;
    }

    public void stop() {
        server.stop();
    }

    /** A connected mobile network, or none. */
    public void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Taps Sync now on the main screen and runs the sync to its result screen. */
    public SyncResultActivity syncNow() throws Exception {
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnSyncNow).performClick();
        ShadowLooper.idleMainLooper();
        return runToResult(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Opens the progress screen (AutoSyncScreen) with the intent a screen started, waits (bounded) for the sync it
     * starts to end and opens the result screen it hands on to.
     */
    public SyncResultActivity runToResult(Intent autoSync) throws Exception {
        assertNotNull("no sync screen started", autoSync);
        AutoSyncScreen screen = Robolectric.buildActivity(AutoSyncScreen.class, autoSync).setup().get();
        long end = System.currentTimeMillis() + 60_000;
        while (!screen.isFinishing()) {
            assertTrue("sync did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // the sync thread ends after handing on to the result screen
        while (SyncContext.instance.syncRunning && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no result screen", result);
        return Robolectric.buildActivity(SyncResultActivity.class, result).setup().get();
    }

    /** Adds a phone contact as the user would in the contacts app; returns its raw contact id. */
    public long addContact(String given, String family, String[] phones, String email) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
                .withValue(StructuredName.FAMILY_NAME, family).build());
        for (int i = 0; phones != null && i < phones.length; i++) {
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
