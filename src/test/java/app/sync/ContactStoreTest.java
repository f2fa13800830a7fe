package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Vector;

import standin.provider.ContactsProvider;

/**
 * The phone side of a contacts sync: ContactDbHandler writes the contacts that the server sends,
 * reads them back as vCards and finds the changes made on the phone since.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {

    private static final String VCARD = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Smith;Ann;;;\r\n"
            + "TEL;TYPE=VOICE,CELL:+4912345\r\nEMAIL;TYPE=INTERNET,WORK:ann@example.org\r\n"
            + "ADR;TYPE=HOME:;;Main St 1;Springfield;;12345;Land\r\nBDAY:19800131\r\n"
            + "X-AIM;X-LABEL=Home:annlee\r\nX-IM;X-LABEL=Threema:ann.lee\r\nEND:VCARD\r\n";

    private ContactDbHandler handler;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[0]);
        Application app = RuntimeEnvironment.getApplication();
        SyncService service = Robolectric.buildService(SyncService.class).get();
        new SyncMLClient(new Base64CryptoHandler(), null, null, null, null, service, service, null, null, app);
        handler = new ContactDbHandler(app);
        handler.init();
        resolver = app.getContentResolver();
    }

    @After
    public void tearDown() {
        handler.finish();
    }

    private SyncItem item(int command, String id) {
        return new SyncItem(command, id, "text/x-vcard", 1L, handler);
    }

    private Vector<SyncItem> changes() {
        Vector<SyncItem> items = new Vector<SyncItem>();
        assertTrue(handler.getChangedItems(items));
        return items;
    }

    @Test
    public void addedContactReadsBackAndPhoneChangesAreFound() {
        SyncItem in = item(1, null);
        in.m_Data = VCARD.toCharArray();
        assertTrue(handler.add(in));

        SyncItem out = item(1, in.m_ClientID);
        handler.loadData(out);
        String vcard = new String(out.m_Data);
        assertTrue(vcard, vcard.contains("N:Smith;Ann;;;"));
        assertTrue(vcard, vcard.contains("TEL;TYPE=VOICE,CELL:+4912345"));
        assertTrue(vcard, vcard.contains("EMAIL;TYPE=INTERNET,WORK:ann@example.org"));
        assertTrue(vcard, vcard.contains("ADR;TYPE=HOME:;;Main St 1;Springfield;;12345;Land"));
        assertTrue(vcard, vcard.contains("BDAY:1980-01-31"));
        // the name of a custom protocol is kept; an ordinary protocol takes no label
        assertTrue(vcard, vcard.contains("X-IM;X-LABEL=Threema:ann.lee"));
        assertTrue(vcard, vcard.contains("X-AIM:annlee"));
        assertEquals(0, changes().size());

        // the number is changed on the phone: an update is sent
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+4967890");
        resolver.update(Data.CONTENT_URI, number, Data.MIMETYPE + "=?", new String[] { Phone.CONTENT_ITEM_TYPE });
        Vector<SyncItem> changed = changes();
        assertEquals(1, changed.size());
        assertEquals(2, changed.get(0).m_Command);
        assertEquals(in.m_ClientID, changed.get(0).m_ClientID);

        // the server's version replaces it
        SyncItem upd = item(2, in.m_ClientID);
        upd.m_Data = VCARD.replace("Ann", "Anne").toCharArray();
        assertTrue(handler.upd(upd));
        assertEquals(0, changes().size());
        handler.loadData(out = item(1, in.m_ClientID));
        assertTrue(new String(out.m_Data).contains("N:Smith;Anne;;;"));
        assertTrue(new String(out.m_Data).contains("+4912345"));

        // the contact is deleted on the phone: a delete is sent
        resolver.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
        changed = changes();
        assertEquals(1, changed.size());
        assertEquals(3, changed.get(0).m_Command);
    }

    @Test
    public void aStoreThatCannotBePreparedFailsTheSync() {
        // no calendar provider on this phone: the calendar handler cannot be made
        DataStoreItem calendar = new DataStoreItemImpl();
        calendar.setDataType(2);
        SyncDbRouter router = new SyncDbRouter(RuntimeEnvironment.getApplication());
        router.initialize(calendar);
        assertTrue(SyncMLClient.getInstance().getSyncTriggerHandler().isSyncAborted());
        assertEquals(2, AutoSyncScreen.getSyncStatus());
        assertFalse(router.select(calendar, 2, false, new Vector<SyncItem>()));
    }

    @Test
    public void restoreRemovesEveryContact() {
        for (int i = 0; i < 2; i++) {
            SyncItem in = item(1, null);
            in.m_Data = VCARD.toCharArray();
            assertTrue(handler.add(in));
        }
        handler.removeAllItems();
        Cursor c = resolver.query(Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
