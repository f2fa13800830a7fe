package com.welrotec.cnslibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.welrotec.cnslibrary.authenticate.MediaAuthenticateListener;
import com.welrotec.cnslibrary.authenticate.MediaServerAuthenticate;
import com.welrotec.cnslibrary.authenticate.SessionManager;
import com.welrotec.cnslibrary.mediatransport.FetchThumbnailsApi;
import com.welrotec.cnslibrary.modelobjects.SAMLAssertionResponse;
import com.welrotec.cnslibrary.util.Log;
import com.welrotec.cnslibrary.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.media.MediaServer;

/**
 * The media library against the stand-in media server: sign-in with a SAML assertion, thumbnails
 * (cached), logout. signInFetchThumbnailAndLogOut is the README example.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    private MediaServer server;
    private Context context;
    /** Statuses handed to the listener, as "auth 0", "logout 1". */
    private final List<String> done = new ArrayList<>();
    /** Bodies sent or read, as the listener counts them. */
    private int exchanges;
    private final MediaAuthenticateListener listener = new MediaAuthenticateListener() {
        @Override
        public void authenticationDone(int status) {
            done.add("auth " + status);
        }

        @Override
        public void logOutWithCnSDone(int status) {
            done.add("logout " + status);
        }

        @Override
        public void dataExchanged(int bytes, boolean finished) {
            exchanges++;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new MediaServer().start();
        context = RuntimeEnvironment.getApplication();
        SessionManager.getInstance().clearCookie();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private int signIn(String assertion, MediaServerAuthenticate auth) {
        SAMLAssertionResponse saml = new SAMLAssertionResponse();
        saml.setSamlResponse(assertion);
        auth.setMediaSyncListener(listener);
        return auth.authenticateWithCnS(saml);
    }

    private MediaServerAuthenticate authenticator() {
        return new MediaServerAuthenticate(context, server.url("api/2/"), server.url("saml/consumer"));
    }

    @Test
    public void signInFetchThumbnailAndLogOut() throws Exception {
        server.putFile("photo-1", PICTURE);

        MediaServerAuthenticate auth = authenticator();
        int signedIn = signIn(server.issueAssertion("alice"), auth);
        System.out.println("sign-in status: " + signedIn);
        String thumbnail = new FetchThumbnailsApi(context, server.url("api/2/")).fetchThumbnail("photo-1", "small");
        System.out.println("thumbnail: " + thumbnail);
        assertEquals(0, signedIn);
        assertEquals(2, SessionManager.getInstance().getCookies().size());
        assertArrayEquals(PICTURE, Files.readAllBytes(Paths.get(thumbnail)));

        auth.dologoutWithCnS(server.url("logout"));
        System.out.println("listener got: " + done);
        assertEquals("[auth 0, logout 0]", done.toString());
        assertEquals("", SessionManager.getInstance().getCookieHeader());

        // The session has ended on the server, so only the cache can still give the thumbnail.
        assertEquals(thumbnail, new FetchThumbnailsApi(context, server.url("api/2/")).fetchThumbnail("photo-1", "small"));
    }

    @Test
    public void refusedAssertionGivesThreeAndDropsTheOldCookies() {
        assertEquals(0, signIn(server.issueAssertion("alice"), authenticator()));

        assertEquals(3, signIn("forged", authenticator()));
        assertEquals("[auth 0, auth 3]", done.toString());
        assertEquals("", SessionManager.getInstance().getCookieHeader());
    }

    @Test
    public void signInThatGetsNoAnswerFailsAfterAnEarlierSuccess() {
        MediaServerAuthenticate auth = authenticator();
        assertEquals(0, signIn(server.issueAssertion("alice"), auth));

        String assertion = server.issueAssertion("alice");
        server.stop();
        assertEquals(1, signIn(assertion, auth));
        assertEquals("[auth 0, auth 1]", done.toString());
        assertEquals("", SessionManager.getInstance().getCookieHeader());
    }

    @Test
    public void refusedSignInIsSentAgainOnRetry() {
        MediaServerAuthenticate auth = authenticator();
        auth.setMaxRetryCount(2);

        assertEquals(3, signIn("forged", auth));
        // the assertion went out twice (the second time after the ten-second wait)
        assertEquals(2, exchanges);
    }

    @Test
    public void cancelBeforeSignInSendsNothing() {
        String assertion = server.issueAssertion("alice");
        MediaServerAuthenticate auth = authenticator();
        auth.cancel();

        assertEquals(9, signIn(assertion, auth));
        assertEquals("[]", done.toString());
        // The assertion was never used (the server takes each once), and the cancel is spent.
        assertEquals(0, signIn(assertion, auth));
    }

    @Test
    public void thumbnailRedirectedForNoSessionIsNotAskedForAgain() {
        server.putFile("photo-2", PICTURE);
        server.putFile("photo-3", PICTURE);
        FetchThumbnailsApi api = new FetchThumbnailsApi(context, server.url("api/2/"));
        assertNull(api.fetchThumbnail("photo-2", "small"));

        assertEquals(0, signIn(server.issueAssertion("alice"), authenticator()));
        assertNull(api.fetchThumbnail("photo-2", "small"));
        assertTrue(api.fetchThumbnail("photo-3", "small").endsWith("photo-3"));
    }

    @Test
    public void thumbnailNotFoundIsAskedForAgain() {
        assertEquals(0, signIn(server.issueAssertion("alice"), authenticator()));
        FetchThumbnailsApi api = new FetchThumbnailsApi(context, server.url("api/2/"));
        assertNull(api.fetchThumbnail("photo-4", "small"));

        server.putFile("photo-4", PICTURE);
        assertTrue(api.fetchThumbnail("photo-4", "small").endsWith("photo-4"));
    }

    @Test
    public void thumbnailCutOffInTransferIsNeitherReturnedNorCached() throws Exception {
        HttpServer cutting = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cutting.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(PICTURE);
            ex.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        cutting.start();
        try {
            String base = "http://127.0.0.1:" + cutting.getAddress().getPort() + "/api/2/";
            assertNull(new FetchThumbnailsApi(context, base).fetchThumbnail("photo-5", "small"));
            assertFalse(new File(Utility.getThumbnailCachePath("photo-5")).exists());
        } finally {
            cutting.stop(0);
        }
    }

    @Test
    public void traceLogMasksTheSessionCookie() throws Exception {
        File traces = new File(Environment.getExternalStorageDirectory(), "o3sis_traces");
        traces.mkdirs();
        Log.init("cns.log");
        try {
            MediaServerAuthenticate auth = authenticator();
            assertEquals(0, signIn(server.issueAssertion("alice"), auth));
            String session = SessionManager.getInstance().getCookies().get(0).split("[=;]")[1];
            auth.dologoutWithCnS(server.url("logout"));

            String trace = new String(Files.readAllBytes(new File(traces, "cns.log").toPath()), "UTF-8");
            assertTrue(trace.contains("Cookie"));
            assertFalse(trace.contains(session));
        } finally {
            new File(traces, "cns.log").delete();
            traces.delete();
            Log.init("cns.log");
        }
    }

    @Test
    public void logoutWithoutSessionReportsFailure() {
        MediaServerAuthenticate auth = authenticator();
        auth.setMediaSyncListener(listener);

        auth.dologoutWithCnS(server.url("logout"));
        assertEquals("[logout 1]", done.toString());
    }
}
