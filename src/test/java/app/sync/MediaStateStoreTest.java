package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylevan.core.media.MediaItem;

import standin.provider.MediaProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * The media state store and the existing-media check that PimChangeService runs on its start.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStateStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private String picture1, picture2, video;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        picture1 = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/1.jpg");
        picture2 = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/2.jpg");
        video = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "DCIM/3.mp4");
        // Both are kept for the life of the process; each test is a fresh install.
        setStatic(MediaStateStore.class, "instance", null);
        setStatic(PimChangeService.class, "existingMediaChecked", false);
    }

    private String addMedia(Uri uri, String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        app.getContentResolver().insert(uri, values);
        return file.getPath();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void startPimChangeService() {
        Robolectric.buildService(PimChangeService.class).create().startCommand(0, 1);
    }

    @Test
    public void existingMediaAreNotBackedUp() throws Exception {
        startPimChangeService();

        assertTrue(app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).getBoolean("existing_media_detected", false));
        MediaStateStore store = MediaStateStore.getInstance(app);
        store.revertMediaStates(); // what was saved
        assertFalse(store.isMediaMarkedForSync(picture1));
        assertFalse(store.isMediaMarkedForSync(picture2));
        assertFalse(store.isMediaMarkedForSync(video));
        assertEquals(0, store.getMarkedMediaCount());

        // Media taken afterwards are backed up.
        String picture3 = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/4.jpg");
        assertTrue(store.isMediaMarkedForSync(picture3));
        assertEquals(1, store.getMarkedMediaCount());
    }

    @Test
    public void existingMediaAreCheckedOncePerInstall() {
        app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).edit().putBoolean("existing_media_detected", true).commit();

        startPimChangeService();
        assertTrue(MediaStateStore.getInstance(app).isMediaMarkedForSync(picture1));
    }

    @Test
    public void withoutSelectiveBackupNothingIsChecked() {
        AppRemoteCustoHandler.getResources().setMiscellaneousTable(new Hashtable());

        startPimChangeService();
        assertTrue(MediaStateStore.getInstance(app).isMediaMarkedForSync(picture1));
        assertFalse(app.getSharedPreferences("O3SISPrefs", Context.MODE_PRIVATE).getBoolean("existing_media_detected", false));
    }

    @Test
    public void onlySavedStatesSurviveARevert() {
        MediaStateStore store = MediaStateStore.getInstance(app);
        store.unmarkMediaForSync(picture1, true);
        store.setMediaSynced(video);
        store.unmarkMediaForSync(picture2, false);

        store.revertMediaStates();
        assertFalse(store.isMediaMarkedForSync(picture1));
        assertTrue(store.isMediaMarkedForSync(picture2));
        assertTrue(store.isMediaSynced(new MediaItem(video)));

        store.markMediaForSync(picture1, true);
        store.revertMediaStates();
        assertTrue(store.isMediaMarkedForSync(picture1));
    }

    @Test
    public void markedCountLeavesOutUnmarkedFilesAndForgetsVanishedOnes() {
        MediaStateStore store = MediaStateStore.getInstance(app);
        String gone = new File(folder.getRoot(), "DCIM/deleted.jpg").getPath();
        store.unmarkMediaForSync(picture1, false);
        store.unmarkMediaForSync(gone, true);

        assertEquals(2, store.getMarkedMediaCount());
        String saved = app.getSharedPreferences("stateStorage", Context.MODE_PRIVATE).getString("mediaState.unmarked", "");
        assertTrue(saved.contains(picture1));
        assertFalse(saved.contains(gone));
    }

    @Test
    public void markingBeforeAnyCountGivesTheRealTotal() {
        MediaStateStore store = MediaStateStore.getInstance(app);
        store.markMediaForSync(picture1, true);
        assertEquals(3, store.getMarkedMediaCount());
    }
}
