package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;

import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import standin.update.StatisticsCollector;

/**
 * J16: the app's events are queued up to StatisticsMaxBuffer and posted to the statistics collector, each body
 * tried up to StatisticsMaxConnectionRetry times.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final StatisticsCollector collector = new StatisticsCollector();
    private SyncHarness h;
    private int port;

    @Before
    public void setUp() throws Exception {
        port = collector.start(0);
        h = SyncHarness.start("<ID>Statistics</ID><Enable>NO", "<ID>Statistics</ID><Enable>YES",
                "http://stats.backup.invalid/collect", collector.getUrl(),
                "<ID>StatisticsMaxBuffer</ID><Value>10", "<ID>StatisticsMaxBuffer</ID><Value>3",
                "<ID>StatisticsMaxConnectionRetry</ID><Value>3", "<ID>StatisticsMaxConnectionRetry</ID><Value>2",
                // no timed dispatch within a test
                "<ID>StatisticsDispatchInterval</ID><Value>60", "<ID>StatisticsDispatchInterval</ID><Value>3600");
        TelephonyManager telephony = (TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        // the tracker and the once-per-process start block are process singletons: begin afresh, once the app's
        // background tasks of earlier tests (which may record events) have ended
        FutureTask<Void> barrier = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(barrier);
        barrier.get(30, TimeUnit.SECONDS);
        TestConfig.clearInstance(AnalyticsTracker.class);
        EncodingChecker.upgradeChecked = false;
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
        collector.stop();
        TestConfig.clearInstance(AnalyticsTracker.class);
        EncodingChecker.upgradeChecked = false;
    }

    @Test
    public void appOpenSyncAndSettingsEventsReachTheCollector() throws Exception {
        // app open on the main screen (which also opens the sign-in screen), then Sync now
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnSyncNow).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (!AutoSyncScreen.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(main).getNextStartedActivity();
        }
        h.runSync(next);
        // the settings screen: opened, sync switched to manual, saved on leaving
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((RadioButton) settings.findViewById(R.id.RadioButtonManualSync)).performClick();
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        // what the buffer still holds goes out as at the dispatch interval
        UpdateNotifier.forceSendStatistics(main);
        awaitSender();

        List<String> expected = Arrays.asList("mobileapp/app/open", "mobileapp/sync/start/user",
                "mobileapp/sync/end/user/success", "mobileapp/settings/open", "mobileapp/settings/roaming",
                "mobileapp/settings/manual");
        List<String> received = collector.actions();
        received.retainAll(expected);
        assertEquals(expected, received);
        Map<String, String> start = collector.events().get(collector.actions().indexOf("mobileapp/sync/start/user"));
        assertEquals("1", start.get("idsite"));
        assertEquals("/mobileapp/sync/start/user", start.get("url"));
        assertEquals("{\"1\":[\"Network\",\"MNO\"]}", start.get("cvar"));
        assertEquals(16, start.get("cid").length());
    }

    @Test
    public void eventsAreBufferedThenABodyTheCollectorRefusesOrCannotTakeIsTriedThenDropped() throws Exception {
        AnalyticsTracker tracker = AnalyticsTracker.getInstance(h.app);
        // kept on the phone up to StatisticsMaxBuffer (3): the third event sends all three
        record(tracker, "a", "b");
        assertEquals(0, collector.posts());
        record(tracker, "c");
        assertEquals(Arrays.asList("a", "b", "c"), collector.actions());

        // refused: tried StatisticsMaxConnectionRetry (2) times, then dropped
        collector.setRefusing(true);
        record(tracker, "d", "e", "f");
        assertEquals(2, collector.refused());
        collector.setRefusing(false);
        record(tracker, "g", "h", "i");
        assertEquals(Arrays.asList("a", "b", "c", "g", "h", "i"), collector.actions());

        // down: dropped as well
        collector.stop();
        record(tracker, "j", "k", "l");
        collector.start(port);
        record(tracker, "m", "n", "o");
        assertEquals(Arrays.asList("g", "h", "i", "m", "n", "o"), collector.actions().subList(3, 9));

        // no network: the body is kept and goes out with the next one
        h.setNetwork(false);
        record(tracker, "p", "q", "r");
        h.setNetwork(true);
        record(tracker, "s", "t", "u");
        assertEquals(Arrays.asList("p", "q", "r", "s", "t", "u"), collector.actions().subList(9, 15));
    }

    /** Records the actions and waits for the sender, if the last one started it. */
    private static void record(AnalyticsTracker tracker, String... actions) throws InterruptedException {
        for (String action : actions) {
            tracker.recordAction(action, tracker.actionPrefix + action, null, 0L);
        }
        awaitSender();
    }

    /** Waits (bounded) for the statistics sender thread, if one runs. */
    private static void awaitSender() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.ralvinix.statistics.ConnectionQueue")) {
                thread.join(10_000);
                assertFalse("statistics still sending", thread.isAlive());
            }
        }
    }
}
