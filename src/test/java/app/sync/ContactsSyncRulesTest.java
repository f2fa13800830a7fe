package app.sync;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Wbxml.CMD;
import static standin.Wbxml.DATA;
import static standin.Wbxml.STATUS;
import static standin.Wbxml.SYNC_BODY;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.mtn.savemycontacts.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import standin.Wbxml;

/**
 * The rules the contacts jobs rest on: vCard 2.1 build and parse of each property kind (ContactUtil, through the
 * server and back), the answers the engine maps to a result (auth failure, server error, item statuses).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncRulesTest {
    private SyncHarness h;
    private HttpServer proxy;

    @Before
    public void setUp() throws Exception {
        h = SyncHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        if (proxy != null) {
            proxy.stop(0);
        }
        h.stop();
    }

    private void row(long raw, String mime, Object... columnsAndValues) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, raw);
        v.put(Data.MIMETYPE, mime);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            Object value = columnsAndValues[i + 1];
            if (value instanceof byte[]) {
                v.put((String) columnsAndValues[i], (byte[]) value);
            } else {
                v.put((String) columnsAndValues[i], String.valueOf(value));
            }
        }
        h.app.getContentResolver().insert(Data.CONTENT_URI, v);
    }

    /** Each raw contact's rows (mimetype, data1..data10, photo bytes), sorted. */
    private List<String> rows() {
        List<String> contacts = new ArrayList<>();
        Cursor raws = h.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.DELETED + "=0", null, null);
        while (raws.moveToNext()) {
            List<String> rows = new ArrayList<>();
            Cursor c = h.app.getContentResolver().query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=?",
                    new String[] {raws.getString(0)}, null);
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(c.getColumnIndex(Data.MIMETYPE)).replaceAll(".*/", ""));
                for (int i = 1; i <= 10; i++) {
                    row.append('|').append(c.getString(c.getColumnIndex("data" + i)));
                }
                rows.add(row.append('|').append(Arrays.toString(c.getBlob(c.getColumnIndex(Data.DATA15)))).toString());
            }
            c.close();
            Collections.sort(rows);
            contacts.add(rows.toString());
        }
        raws.close();
        Collections.sort(contacts);
        return contacts;
    }

    private String resultText(Intent next) {
        return ((TextView) h.result(next).findViewById(R.id.txtSyncInfo)).getText().toString();
    }

    @Test
    public void everyPropertyKindGoesToTheServerAndComesBack() throws Exception {
        long raw = h.addContact(null, "Zo\u00eb", "M\u00fcller", null);
        row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+49 30 1", Phone.TYPE, Phone.TYPE_WORK);
        row(raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "+49 30 2", Phone.TYPE, Phone.TYPE_CUSTOM, Phone.LABEL, "Boat");
        row(raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "zoe@work.example", Email.TYPE, Email.TYPE_WORK);
        row(raw, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE, StructuredPostal.TYPE_HOME,
                StructuredPostal.STREET, "Hauptstr. 1", StructuredPostal.NEIGHBORHOOD, "Mitte", StructuredPostal.CITY,
                "Berlin", StructuredPostal.REGION, "BE", StructuredPostal.POSTCODE, "10115", StructuredPostal.COUNTRY, "DE");
        row(raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, "Acme", Organization.TYPE,
                Organization.TYPE_WORK, Organization.TITLE, "Boss");
        row(raw, Note.CONTENT_ITEM_TYPE, Note.NOTE, "likes tea; and cake");
        row(raw, Website.CONTENT_ITEM_TYPE, Website.URL, "http://zoe.example", Website.TYPE, Website.TYPE_HOMEPAGE);
        row(raw, Nickname.CONTENT_ITEM_TYPE, Nickname.NAME, "Zozo", Nickname.TYPE, Nickname.TYPE_DEFAULT);
        row(raw, Im.CONTENT_ITEM_TYPE, Im.DATA, "zoe.m", Im.PROTOCOL, Im.PROTOCOL_SKYPE);
        row(raw, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "1980-02-03", Event.TYPE, Event.TYPE_BIRTHDAY);
        row(raw, Event.CONTENT_ITEM_TYPE, Event.START_DATE, "2005-06-07", Event.TYPE, Event.TYPE_ANNIVERSARY);
        row(raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, new byte[] {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff},
                Data.IS_SUPER_PRIMARY, 1);
        List<String> before = rows();
        // another client's vCard 2.1: bare type parameters, quoted-printable UTF-8 with a soft break, a folded line
        h.server.addItem("contacts", "BEGIN:VCARD\r\nVERSION:2.1\r\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:J=C3=\r\n"
                + "=B8rgensen;Bo;;;\r\nTEL;WORK;VOICE:+45 1\r\nEMAIL;INTERNET:bo@\r\n example.dk\r\nEND:VCARD\r\n");

        h.result(h.syncNow());

        List<String> synced = rows();
        assertTrue(synced.toString(), synced.remove(before.get(0)));
        assertEquals("[[email_v2|bo@example.dk|3|null|null|null|null|null|null|null|null|null,"
                + " name|null|Bo|J\u00f8rgensen|null|null|null|null|null|null|null|null,"
                + " phone_v2|+45 1|3|null|null|null|null|null|null|null|null|null]]", synced.toString());

        h.app.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
        assertEquals("Restore completed.", resultText(h.restore(true, false)));
        assertTrue(rows().toString(), rows().contains(before.get(0)));
    }

    /** Puts a stand-in between the app and the server that rewrites every reply of the server. */
    private void proxy(UnaryOperator<byte[]> rewrite) throws Exception {
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", x -> {
            HttpURLConnection c = (HttpURLConnection) new URL(h.server.getBaseUrl() + x.getRequestURI()).openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(x.getRequestBody().readAllBytes());
            }
            byte[] body = rewrite.apply(c.getInputStream().readAllBytes());
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        proxy.start();
        h.configure(h.server.getBaseUrl() + "/syncml.osp",
                "http://127.0.0.1:" + proxy.getAddress().getPort() + "/syncml.osp");
    }

    /** Puts a stand-in between the app and the server that changes the Data of every Status for the command. */
    private void answer(String command, String code) throws Exception {
        proxy(in -> {
            Wbxml.El reply = Wbxml.parse(in);
            for (Wbxml.El status : reply.get(SYNC_BODY).all(STATUS)) {
                if (command.equals(status.text(CMD))) {
                    status.get(DATA).text = code;
                }
            }
            return reply.bytes();
        });
    }

    @Test
    public void textsTheServerKeepsInItsStringTableAreReadOneByOne() throws Exception {
        h.addContact(null, "Ann", "Lee", null, "+111");
        // the server writes "SyncHdr" and "Alert" once, in the string table, and refers to them (STR_T)
        proxy(in -> {
            String body = new String(in, 5, in.length - 5, ISO_8859_1)
                    .replace("\3SyncHdr\0", "\u0083\0").replace("\3Alert\0", "\u0083\10");
            return (new String(in, 0, 4, ISO_8859_1) + "\16SyncHdr\0Alert\0" + body).getBytes(ISO_8859_1);
        });

        h.result(h.syncNow());

        assertEquals(0, AutoSyncScreen.getSyncStatus());
        assertEquals(1, h.server.items("contacts").size());
    }

    @Test
    public void anMd5ChallengeIsAnsweredWithMd5Credentials() throws Exception {
        h.addContact(null, "Ann", "Lee", null, "+111");
        h.server.requireMd5("n0nce-42");

        h.result(h.syncNow());

        assertEquals(0, AutoSyncScreen.getSyncStatus());
        assertEquals(1, h.server.items("contacts").size());
    }

    @Test
    public void aRefusedSignInOpensTheSignInScreen() throws Exception {
        h.server.setAccount(SyncHarness.LOGIN, "changed elsewhere");
        h.addContact(null, "Ann", "Lee", null, "+111");

        Intent next = h.syncNow();

        assertEquals(MsisdnLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("com.cylevan.o3sis.ScreenRegistrationLogin.ACTION_SHOW_GENERIC_AUTH_ERROR_DIALOG", next.getAction());
        assertEquals(1, AutoSyncScreen.getSyncStatus());
        assertTrue(h.server.items("contacts").isEmpty());
    }

    @Test
    public void serverErrorsAndItemStatusesEndTheSyncWithTheirResult() throws Exception {
        h.addContact(null, "Ann", "Lee", null, "+111");
        answer("Alert", "503");
        assertEquals("The server reported an error.", resultText(h.syncNow()));

        // a new contact goes to the server as an Add
        proxy.stop(0);
        answer("Add", "420");
        assertEquals("There is no storage left on the server.", resultText(h.syncNow()));

        // an item the server refuses without an error code counts as failed, and the sync completes
        proxy.stop(0);
        answer("Add", "403");
        h.result(h.syncNow());
        DataStoreItem store = (DataStoreItem) ProfileManager.getInstance(h.app).getSelectedProfile()
                .getDataStoreItemList().get(1);
        assertEquals(0, AutoSyncScreen.getSyncStatus());
        assertEquals(1, store.getM_FailServer());
        assertEquals(0, store.getM_AddServer());
    }
}
