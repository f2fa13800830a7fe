package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cylevan.o3sis.ScreenAuthWaiting;
import com.cylevan.o3sis.handler.SMSSeamlessAuthReceiver;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import standin.sso.SsoServer;

/**
 * J5 (sign-in by phone number on the login screen) and J6 (the waiting screen: the SMS code, the session id by SMS,
 * IMSI sign-in, the timeout) against the SSO stand-in; the order of the sign-in handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    static final String COUNTRY = "27", NUMBER = "821234567", FULL = COUNTRY + NUMBER;
    private static final String CODE_AUTH = "com.cylevan.o3sis.ScreenAuthWaitingACTION_CODE_AUTH";

    final EncodingChecker app = (EncodingChecker) RuntimeEnvironment.getApplication();
    final SsoServer sso = new SsoServer();

    @Before
    public void setUp() throws Exception {
        sso.start();
        sso.addAccount(FULL);
        start(app, sso);
    }

    @After
    public void tearDown() {
        sso.stop();
    }

    /**
     * The app's own start again with this test's Application (UpdateNotifier and ProfileManager keep the first
     * Application of the process, as they should in a real one), the phone permission, a connected network and
     * settings.xml pointed at the stand-in, update check and statistics off.
     */
    static void start(EncodingChecker app, SsoServer sso) throws Exception {
        TestConfig.newProcess(app);
        awaitTasks();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setNetwork(app, true);
        TestConfig.load(app, "http://sso.backup.invalid/ssomanager.osp", sso.getUrl(),
                "<ID>AutoUpdate</ID><Enable>YES", "<ID>AutoUpdate</ID><Enable>NO",
                "<ID>Statistics</ID><Enable>YES", "<ID>Statistics</ID><Enable>NO");
    }

    static void setNetwork(Context app, boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits (bounded) for the app's AsyncTasks queued so far, then runs what they posted to the main thread. */
    static void awaitTasks() throws Exception {
        for (int i = 0; i < 3; i++) {
            FutureTask<Void> barrier = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(barrier);
            barrier.get(30, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Types the number on the login screen and taps Login; returns the screen once the SSO server has answered. */
    static MsisdnLoginActivity login(String country, String number) throws Exception {
        MsisdnLoginActivity login = Robolectric.buildActivity(MsisdnLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtCountryCode)).setText(country);
        ((EditText) login.findViewById(R.id.txtMSISDN)).setText(number);
        login.findViewById(R.id.btnLogin).performClick();
        awaitTasks();
        return login;
    }

    /** Opens the waiting screen that sign-in started (from the Application, as the handlers start it). */
    private ScreenAuthWaiting openWaitingScreen(String action) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("no waiting screen", next);
        assertEquals(ScreenAuthWaiting.class.getName(), next.getComponent().getClassName());
        assertEquals(action, next.getAction());
        return Robolectric.buildActivity(ScreenAuthWaiting.class, next).setup().get();
    }

    private String sessionId() {
        return ProfileManager.getInstance(app).getSelectedProfile().getSSOSessionID(app);
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }

    @Test
    public void knownNumberSignsInAndGoesOnToTheCodeScreen() throws Exception {
        // the leading zero of the area code is dropped
        MsisdnLoginActivity login = login(COUNTRY, "0" + NUMBER);

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(app.getSharedPreferences("O3SISLauncherPrefs", 0).getBoolean("hassub", false));
        assertEquals(NUMBER, app.getSharedPreferences("O3SISLauncherPrefs", 0).getString("logged_in_user", null));
        assertNotNull(sso.getLastSms(FULL));
        openWaitingScreen(CODE_AUTH);
    }

    @Test
    public void unknownNumberCreatesItsAccountAndActivatesItWithTheCode() throws Exception {
        // the country code's digits inside the number stay: only a leading code is taken off
        String other = "827111127";
        MsisdnLoginActivity login = login(COUNTRY, other);

        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(String.format(text(R.string.sync_result_auth_failed_user_nonexisting), COUNTRY + other), message(offer));
        assertFalse(sso.hasAccount(COUNTRY + other));
        ((android.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTasks();

        assertTrue(sso.hasAccount(COUNTRY + other));
        assertTrue(login.isFinishing());
        ScreenAuthWaiting waiting = openWaitingScreen(CODE_AUTH);
        int requests = sso.getRequests().size();
        ((EditText) waiting.findViewById(R.id.editCode)).setText(sso.getLastSms(COUNTRY + other));
        waiting.findViewById(R.id.btnVerfiy).performClick();
        awaitTasks();

        assertEquals(sso.getSessionId(COUNTRY + other), sessionId());
        // the code check, then one activation that reads the new account's settings with its session id: no new code
        assertEquals(Arrays.asList("AUTH-MSISDN-MOBILEAPP", "AUTH-SETTINGS-RETRIEVE"),
                sso.getRequests().stream().skip(requests).map(r -> r.apiId).collect(Collectors.toList()));
        assertNull(shadowOf(app).getNextStartedActivity());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.account_activation_successfull), message(done));
        ((android.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void emptyOrShortNumbersAreRefusedWithoutAsking() throws Exception {
        login(COUNTRY, " ");
        assertEquals(text(R.string.alert_empty_msisdn), ShadowToast.getTextOfLatestToast());
        login(COUNTRY, "01234");
        assertEquals(text(R.string.account_msisdn_error), ShadowToast.getTextOfLatestToast());
        assertTrue(sso.getRequests().isEmpty());
    }

    @Test
    public void noNetworkOrNoServerGivesTheConnectionMessages() throws Exception {
        setNetwork(app, false);
        MsisdnLoginActivity login = login(COUNTRY, NUMBER);
        assertEquals(text(R.string.alert_no_connection), ShadowToast.getTextOfLatestToast());

        setNetwork(app, true);
        sso.stop();
        login.findViewById(R.id.btnLogin).performClick();
        awaitTasks();
        assertEquals(text(R.string.alert_connection_error), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void codeFromTheSmsSignsInOnTheWaitingScreen() throws Exception {
        login(COUNTRY, NUMBER);
        ScreenAuthWaiting waiting = openWaitingScreen(CODE_AUTH);
        EditText code = (EditText) waiting.findViewById(R.id.editCode);

        code.setText("x" + sso.getLastSms(FULL));
        waiting.findViewById(R.id.btnVerfiy).performClick();
        awaitTasks();
        assertEquals(text(R.string.alert_code_authentication_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", sessionId());

        code.setText(sso.getLastSms(FULL));
        waiting.findViewById(R.id.btnVerfiy).performClick();
        awaitTasks();
        assertEquals(sso.getSessionId(FULL), sessionId());
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.account_sid_decrypt_success_message), message(done));
        ((android.app.AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void sessionIdArrivesBySmsOnTheWaitingScreen() throws Exception {
        // a SIM whose subscriber id the phone can read: seamless sign-in, the server sends the session id by SMS
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId("655010000000001");
        login(COUNTRY, NUMBER);
        ScreenAuthWaiting waiting = openWaitingScreen("com.cylevan.o3sis.ScreenAuthWaiting.ACTION_SEAMLESS_AUTH");
        assertEquals("", sessionId());
        sessionIdArrivesBySms(waiting);
    }

    @Test
    public void imsiSignInLearnsTheNumberAndTakesTheSessionIdFromTheSms() throws Exception {
        // no number stored, a SIM whose subscriber id the server knows
        String imsi = "655010000000001";
        sso.setImsi(FULL, imsi);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId(imsi);
        app.setForeground(true);
        assertEquals(0, UpdateNotifier.getInstance().executeAuthenticationFlow(false).resultCode);
        ScreenAuthWaiting waiting = openWaitingScreen("com.cylevan.o3sis.ScreenAuthWaiting.ACTION_IMSI_AUTH");
        assertEquals(FULL, SsoPreferences.getMsisdn(app, null));
        sessionIdArrivesBySms(waiting);
    }

    /** The server's data SMS reaches the phone: the session id is stored and the waiting screen says so. */
    private void sessionIdArrivesBySms(ScreenAuthWaiting waiting) throws Exception {
        app.sendBroadcast(dataSms(sso.getLastSms(FULL).getBytes(StandardCharsets.US_ASCII), 16001));
        ShadowLooper.idleMainLooper();
        assertEquals(sso.getSessionId(FULL), sessionId());
        assertEquals(text(R.string.account_sid_decrypt_success_message), message(ShadowDialog.getLatestDialog()));
        assertFalse(waiting.isFinishing());
    }

    @Test
    public void timeoutOffersToSendANewCode() throws Exception {
        login(COUNTRY, NUMBER);
        String first = sso.getLastSms(FULL);
        ScreenAuthWaiting waiting = openWaitingScreen(CODE_AUTH);
        TextView tryAgain = (TextView) waiting.findViewById(R.id.btnTryAgain);
        assertEquals(View.GONE, tryAgain.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.VISIBLE, waiting.findViewById(R.id.txtTimeoutMessage).getVisibility());
        assertEquals(text(R.string.btn_request_auth_again_code), tryAgain.getText().toString());

        int requests = sso.getRequests().size();
        tryAgain.performClick();
        awaitTasks();
        assertEquals(requests + 1, sso.getRequests().size());
        assertEquals("AUTH-MSISDN-MOBILEAPP", sso.getRequests().get(requests).apiId);
        openWaitingScreen(CODE_AUTH);
        assertEquals("", sessionId());
    }

    /**
     * IMSI sign-in while no number is known, seamless once it is (and no session id), else the code request, and the
     * code check once a code is typed.
     */
    @Test
    public void handlerChainFollowsWhatEachHandlerNeeds() throws Exception {
        String imsi = "655010000000001";
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSubscriberId(imsi);
        app.setForeground(true);
        UpdateNotifier notifier = UpdateNotifier.getInstance();

        assertEquals(10, notifier.executeAuthenticationFlow(false).resultCode);
        assertEquals(imsi, sso.getRequests().get(0).headers.getFirst("X-IMSI"));

        app.getSharedPreferences("O3SISPrefs", 0).edit().putString("country_code", COUNTRY).putString("msisdn", NUMBER).commit();
        assertEquals(0, notifier.executeAuthenticationFlow(false).resultCode);
        assertNull(sso.getRequests().get(1).headers.getFirst("X-IMSI"));
        assertEquals("com.cylevan.o3sis.ScreenAuthWaiting.ACTION_SEAMLESS_AUTH", shadowOf(app).getNextStartedActivity().getAction());

        ProfileManager.getInstance(app).getSelectedProfile().setSSOSessionID(app, "old");
        assertEquals(0, notifier.executeAuthenticationFlow(false).resultCode);
        assertEquals(CODE_AUTH, shadowOf(app).getNextStartedActivity().getAction());

        app.getSharedPreferences("O3SISPrefs", 0).edit().putString("auth_code", sso.getLastSms(FULL)).commit();
        assertEquals(0, notifier.executeAuthenticationFlow(false).resultCode);
        assertEquals(sso.getSessionId(FULL), sessionId());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The data SMS (GSM SMS-DELIVER, 8-bit data to the port) as the phone hands it to the app. */
    static Intent dataSms(byte[] data, int port) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x40, 0x04, (byte) 0x91, 0x21, 0x43, 0x00, 0x04});
        pdu.write(new byte[] {0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
        pdu.write(7 + data.length);
        pdu.write(new byte[] {0x06, 0x05, 0x04, (byte) (port >> 8), (byte) port, 0x00, 0x00});
        pdu.write(data);
        // Robolectric registers the manifest's receivers without their <data> (scheme sms, port): the intent names the
        // receiver that the port selects on a phone
        return new Intent(Telephony.Sms.Intents.DATA_SMS_RECEIVED_ACTION, Uri.parse("sms://localhost:" + port))
                .setClassName(RuntimeEnvironment.getApplication(), SMSSeamlessAuthReceiver.class.getName())
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
    }
}
