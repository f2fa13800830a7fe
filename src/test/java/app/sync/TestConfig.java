package app.sync;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.cylevan.core.remotecusto.RemoteCustoHandler;
import com.mtn.savemycontacts.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/**
 * Test helper: loads the app's bundled settings document (res/raw/settings.xml) into the app's config store through
 * the app's own parser, with text replaced first, e.g. a placeholder server address by a stand-in's address.
 */
public final class TestConfig {

    /** The document last loaded (tests that let the app's own reloads of settings.xml read it use this). */
    static String loaded;

    private TestConfig() {
    }

    /** @param replacements pairs of (text in settings.xml, text to put in its place) */
    public static void load(Context context, String... replacements) throws Exception {
        loaded = null;
        String document = settings(context);
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            if (!document.contains(replacements[i])) {
                throw new IllegalArgumentException("not in settings.xml: " + replacements[i]);
            }
            document = document.replace(replacements[i], replacements[i + 1]);
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        RemoteCustoHandler handler = new RemoteCustoHandler();
        org.xml.sax.XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(document)));
        AppRemoteCustoHandler.setResources(handler.getResponse());
        loaded = document;
    }

    /** The app's start as a new process runs it: the app's statics outlive a test under Robolectric. */
    static void newProcess(Application app) throws Exception {
        SyncContext.instance = null;
        BlacklistManager.instance = null;
        AutoSyncScreen.HashStore.hashBuilder = null;
        clearInstance(ProfileManager.class, UpdateNotifier.class);
        EncodingChecker.upgradeChecked = false;
        app.onCreate();
    }

    /** Drops the process-wide instance of each class, so that its next use builds it anew. */
    static void clearInstance(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    static String settings(Context context) throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.settings)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** The app's own reloads of its bundled settings.xml (push, boot) read the document the test configured. */
    @Implements(Resources.class)
    public static class ShadowSettings extends ShadowResources {
        @RealObject
        private Resources resources;

        @Implementation
        protected InputStream openRawResource(int id) {
            if (id == R.raw.settings && TestConfig.loaded != null) {
                return new ByteArrayInputStream(TestConfig.loaded.getBytes(StandardCharsets.UTF_8));
            }
            return reflector(Bundled.class, resources).openRawResource(id);
        }

        @ForType(Resources.class)
        interface Bundled {
            @Direct
            InputStream openRawResource(int id);
        }
    }
}
