package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private SyncHarness h;

    @Before
    public void setUp() throws Exception {
        h = SyncHarness.start();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void syncNowUploadsThePhonesContacts() throws Exception {
        long t0 = System.currentTimeMillis();
        long ann = h.addContact("Ann", "Lee", new String[] {"+111", "+222"}, "ann@example.org");
        long bob = h.addContact("Bob", "Ray", new String[] {"+333"}, null);
        SyncResultActivity result = h.syncNow();
        System.out.println("T1 " + (System.currentTimeMillis() - t0));
        System.out.println("RESULT: " + ((TextView) result.findViewById(R.id.txtSyncInfo)).getText());
        assertEquals(2, h.server.items("contacts").size());
        h.app.getContentResolver().delete(android.provider.ContactsContract.RawContacts.CONTENT_URI, "_id=?", new String[] {"" + bob});
        h.addContact("Cid", "Moe", new String[] {"+444"}, null);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("data1", "+999");
        h.app.getContentResolver().update(android.provider.ContactsContract.Data.CONTENT_URI, v, "data1=?", new String[] {"+111"});
        h.server.addItem("contacts", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Dee;Dan;;;\r\nTEL;TYPE=VOICE,CELL:+555\r\nEND:VCARD\r\n");
        result = h.syncNow();
        System.out.println("T2 " + (System.currentTimeMillis() - t0));
        System.out.println("RESULT: " + ((TextView) result.findViewById(R.id.txtSyncInfo)).getText());
        System.out.println("SERVER: " + h.server.items("contacts"));
        com.cylevan.core.syncml.datatypes.DataStoreItem d = (com.cylevan.core.syncml.datatypes.DataStoreItem) ProfileManager.getInstance(h.app).getSelectedProfile().getDataStoreItemList().get(1);
        System.out.println("COUNTS " + d.getM_AddServer() + d.getM_UpdServer() + d.getM_DelServer() + d.getM_AddClient() + d.getM_UpdClient() + d.getM_DelClient() + d.getM_FailServer() + d.getM_FailClient());
        result = h.syncNow();
        System.out.println("T3 " + (System.currentTimeMillis() - t0));
        System.out.println("RESULT: " + ((TextView) result.findViewById(R.id.txtSyncInfo)).getText());
        System.out.println("COUNTS " + d.getM_AddServer() + d.getM_UpdServer() + d.getM_DelServer() + d.getM_AddClient() + d.getM_UpdClient() + d.getM_DelClient() + d.getM_FailServer() + d.getM_FailClient());
    }
}
