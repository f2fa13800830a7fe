package app.sync;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.SyncAdapterType;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.cylevan.o3sis.ScreenMain;

import standin.SyncMLServer;
import standin.provider.CalendarProvider;
import standin.provider.ContactsProvider;
import standin.provider.MediaProvider;
import standin.sso.SsoServer;
import standin.update.StatisticsCollector;
import standin.update.UpdateDescriptorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): with the stand-ins running (the SyncML, SSO, update descriptor and statistics
 * servers, the device's contacts, calendar and media databases), starts the app as a new process with its
 * settings pointed at them, opens the launcher activity under Robolectric as the system would, follows the screens it hands on to,
 * prints the texts each shows and writes a screenshot of each to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestConfig.ShadowSettings.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SyncMLServer syncServer = new SyncMLServer();
        syncServer.start();
        SsoServer sso = new SsoServer();
        sso.start();
        UpdateDescriptorServer update = new UpdateDescriptorServer();
        update.start();
        StatisticsCollector statistics = new StatisticsCollector();
        statistics.start(0);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        TestConfig.load(RuntimeEnvironment.getApplication(),
                "http://sync.backup.invalid/syncml.osp", syncServer.getBaseUrl() + "/syncml.osp",
                "http://www.backup.invalid/blacklist", syncServer.getBlacklistUrl(),
                "http://sso.backup.invalid/ssomanager.osp", sso.getUrl(),
                "http://update.backup.invalid/update.xml", update.getUrl(),
                "http://stats.backup.invalid/collect", statistics.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            update.setDescriptor(version, version, "http://download.backup.invalid/app.apk");
            TestConfig.newProcess(app);
            run();
            System.out.println("update descriptor requests answered: " + update.requests());
        } finally {
            syncServer.stop();
            sso.stop();
            update.stop();
            statistics.stop();
        }
    }

    private static void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(ScreenMain.class, launch).setup().get();
        for (int hop = 0; activity != null && hop < 5; hop++) {
            ShadowLooper.idleMainLooper();
            show(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("=== " + name + (activity.isFinishing() ? " (finishing)" : ""));
        if (activity.isFinishing()) {
            return;
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
