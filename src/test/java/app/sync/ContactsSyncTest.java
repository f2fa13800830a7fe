package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenMain;
import com.mtn.savemycontacts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * J8 sync now, J9 restore, J10 result and details screens, J11 contacts blacklist: run as a user runs them, against
 * the SyncML stand-in and the contacts provider stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    private SyncHarness h;

    @Before
    public void setUp() throws Exception {
        h = SyncHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        h.stop();
    }

    /** The phone's contacts as "Family;Given|phones|emails", sorted. */
    private List<String> phoneContacts() {
        List<String> list = new ArrayList<>();
        Cursor raws = h.app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] {RawContacts._ID},
                RawContacts.DELETED + "=0", null, null);
        while (raws.moveToNext()) {
            StringBuilder name = new StringBuilder(), phones = new StringBuilder(), emails = new StringBuilder();
            Cursor c = h.app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.MIMETYPE, Data.DATA1,
                    Data.DATA2, Data.DATA3}, Data.RAW_CONTACT_ID + "=?", new String[] {raws.getString(0)}, Data._ID);
            while (c.moveToNext()) {
                if (StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    name.append(c.getString(3)).append(';').append(c.getString(2));
                } else if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    phones.append(c.getString(1)).append(',');
                } else if (Email.CONTENT_ITEM_TYPE.equals(c.getString(0))) {
                    emails.append(c.getString(1)).append(',');
                }
            }
            c.close();
            list.add(name + "|" + phones + "|" + emails);
        }
        raws.close();
        Collections.sort(list);
        return list;
    }

    private DataStoreItem contactsStore() {
        return (DataStoreItem) ProfileManager.getInstance(h.app).getSelectedProfile().getDataStoreItemList().get(1);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void syncNowUploadsContactsThenSendsOnlyTheChangesAndReceivesTheServers() throws Exception {
        h.addContact(null, "Ann", "Lee", "ann@example.org", "+111", "+222");
        long bob = h.addContact(null, "Bob", "Ray", null, "+333");
        h.addContact(null, "Eve", "Fox", "eve@old.example", "+666");

        SyncResultActivity result = h.result(h.syncNow());

        assertEquals("Sync completed.", text(result, R.id.txtSyncInfo));
        List<String> server = h.server.items("contacts");
        assertEquals(3, server.size());
        assertTrue(server.get(0), server.get(0).contains("N:Lee;Ann") && server.get(0).contains("+111")
                && server.get(0).contains("+222") && server.get(0).contains("ann@example.org"));
        assertEquals(3, contactsStore().getM_AddServer());

        // on the phone a change, an addition and a deletion; on the server an addition and a change
        ContentValues number = new ContentValues();
        number.put(Phone.NUMBER, "+999");
        h.app.getContentResolver().update(Data.CONTENT_URI, number, Phone.NUMBER + "=?", new String[] {"+111"});
        h.addContact(null, "Cid", "Moe", null, "+444");
        h.app.getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts._ID + "=" + bob, null);
        h.server.addItem("contacts", "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Dee;Dan;;;\r\nTEL;TYPE=VOICE,CELL:+555\r\nEND:VCARD\r\n");
        String eve = h.server.idOf("contacts", "N:Fox;Eve");
        h.server.replaceItem("contacts", eve, server.get(2).replace("eve@old", "eve@new"));

        h.result(h.syncNow());

        DataStoreItem store = contactsStore();
        assertEquals("added, updated, deleted on the server", "1 1 1",
                store.getM_AddServer() + " " + store.getM_UpdServer() + " " + store.getM_DelServer());
        assertEquals("added, updated on the phone", "1 1", store.getM_AddClient() + " " + store.getM_UpdClient());
        assertNull(h.server.idOf("contacts", "N:Ray;Bob"));
        assertTrue(h.server.items("contacts").toString().contains("+999"));
        assertTrue(h.server.idOf("contacts", "N:Moe;Cid") != null);
        assertEquals("[Dee;Dan|+555,|, Fox;Eve|+666,|eve@new.example,, Lee;Ann|+999,+222,|ann@example.org,,"
                + " Moe;Cid|+444,|]", phoneContacts().toString());

        // nothing changed since: nothing is sent
        assertEquals("Your data is up to date.", text(h.result(h.syncNow()), R.id.txtSyncInfo));
    }

    @Test
    public void noNetworkOrServerDownGivesTheConnectionErrorAndTryAgain() throws Exception {
        h.addContact(null, "Ann", "Lee", null, "+111");
        h.setNetwork(false);
        ScreenMain main = Robolectric.buildActivity(ScreenMain.class).setup().get();
        main.findViewById(R.id.btnSyncNow).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());

        // the network goes after Sync now was tapped
        h.setNetwork(true);
        main.findViewById(R.id.btnSyncNow).performClick();
        Intent sync = shadowOf(main).getNextStartedActivity();
        h.setNetwork(false);
        assertEquals("The sync failed because of a connection error.", text(h.result(h.runSync(sync)), R.id.txtSyncInfo));

        h.setNetwork(true);
        h.server.stop();
        SyncResultActivity result = h.result(h.syncNow());

        assertEquals("The sync failed because of a connection error.", text(result, R.id.txtSyncInfo));
        assertEquals(R.drawable.sync_nok, shadowOf(((ImageView) result.findViewById(R.id.SyncResult)).getDrawable())
                .getCreatedFromResId());
        // SyncAutoRetry is on: try again instead of details
        assertEquals(View.GONE, result.findViewById(R.id.btn_details).getVisibility());
        result.findViewById(R.id.btn_try_again).performClick();
        Intent retry = shadowOf(h.app).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), retry.getComponent().getClassName());
        assertEquals(SyncService.ORIGIN_SYNC_TRY_AGAIN, retry.getStringExtra(SyncService.TRIGGER_ORIGIN));
        assertEquals("[60, 300, 900]", Arrays.toString(retry.getIntArrayExtra("backgroundsyncthread.second")));
    }

    @Test
    public void resultScreenShowsTheCountsAndItsDetailsThePerStoreCounts() throws Exception {
        h.addContact(null, "Ann", "Lee", null, "+111");
        h.addContact(null, "Bob", "Ray", null, "+333");

        SyncResultActivity result = h.result(h.syncNow());

        assertEquals(R.drawable.sync_ok, shadowOf(((ImageView) result.findViewById(R.id.SyncResult)).getDrawable())
                .getCreatedFromResId());
        ViewGroup stats = (ViewGroup) result.findViewById(R.id.statsLayout);
        assertEquals(1, stats.getChildCount());
        assertEquals("Your contacts were synced.", ((TextView) stats.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, result.findViewById(R.id.btn_try_again).getVisibility());
        result.findViewById(R.id.btn_details).performClick();
        Intent details = shadowOf(result).getNextStartedActivity();
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, details).setup().get();
        assertEquals("2", text(summary, R.id.txtContactAdded));
        assertEquals("0", text(summary, R.id.txtContactUpdated));
        assertEquals("0", text(summary, R.id.txtContactRemoved));

        // settings kept on the phone, and a profile made while the calendar was switched off
        h.configure("<ID>SettingsSavedRemotely</ID><Enable>NO</Enable><Value>version2",
                "<ID>SettingsSavedRemotely</ID><Enable>NO</Enable><Value>version0");
        ProfileManager.getInstance(h.app).getSelectedProfile().getDataStoreItemList().remove(2);
        summary = Robolectric.buildActivity(SummaryActivity.class, details).setup().get();
        assertEquals("-", text(summary, R.id.txtCalendarAdded));
    }

    @Test
    public void profilesAreSelectedAndRemovedByName() throws Exception {
        ProfileManager profiles = ProfileManager.getInstance(h.app);
        SyncProfile other = profiles.createEmptySyncProfile("Other");
        profiles.setSelectedProfile(other);
        assertEquals("Other", profiles.getSelectedProfile().getProfileName());
        // the profile list outlives this test
        profiles.setSelectedProfile(profiles.getProfile("Default"));
        profiles.removeProfile(other);
        assertNull(profiles.getProfile("Other"));
    }

    @Test
    public void restoreBringsBackEveryContactAndKeepsLocalOnes() throws Exception {
        h.addContact(null, "Ann", "Lee", "ann@example.org", "+111", "+222");
        h.addContact(null, "Bob", "Ray", "bob@example.org", "+333", "+334");
        h.addContact(null, "Cid", "Moe", "cid@example.org", "+444", "+445");
        h.result(h.syncNow());
        List<String> before = phoneContacts();
        h.app.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
        h.addContact(null, "Loc", "Al", null, "+777");

        SyncResultActivity result = h.result(h.restore(true, false));

        assertEquals("Restore completed.", text(result, R.id.txtSyncInfo));
        List<String> expected = new ArrayList<>(before);
        expected.add("Al;Loc|+777,|");
        Collections.sort(expected);
        assertEquals(expected, phoneContacts());
    }

    @Test
    public void destructiveRestoreReplacesTheLocalContacts() throws Exception {
        h.addContact(null, "Ann", "Lee", "ann@example.org", "+111", "+222");
        h.result(h.syncNow());
        List<String> before = phoneContacts();
        h.app.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
        h.addContact(null, "Loc", "Al", null, "+777");
        h.configure("<ID>NonDestructiveRestore</ID><Enable>YES", "<ID>NonDestructiveRestore</ID><Enable>NO");

        h.result(h.restore(true, false));

        assertEquals(before, phoneContacts());
    }

    @Test
    public void blacklistedAccountsAndGroupsAreNotUploaded() throws Exception {
        h.server.setBlacklist(1, "colleagues@com.example.work", "@com.example.hidden");
        ContentValues group = new ContentValues();
        group.put(Groups.TITLE, "Colleagues");
        group.put(Groups.ACCOUNT_TYPE, "com.example.work");
        group.put(Groups.GROUP_VISIBLE, 1);
        String colleagues = h.app.getContentResolver().insert(Groups.CONTENT_URI, group).getLastPathSegment();
        ContentValues phoneGroup = new ContentValues();
        phoneGroup.put(Groups.TITLE, "Family");
        phoneGroup.put(Groups.GROUP_VISIBLE, 1);
        h.app.getContentResolver().insert(Groups.CONTENT_URI, phoneGroup);
        h.addContact(null, "Ann", "Lee", null, "+111");
        long bob = h.addContact("com.example.work", "Bob", "Ray", null, "+333");
        h.addContact("com.example.work", "Cid", "Moe", null, "+444");
        h.addContact("com.example.hidden", "Dan", "Dee", null, "+555");
        ContentValues member = new ContentValues();
        member.put(Data.RAW_CONTACT_ID, bob);
        member.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        member.put(GroupMembership.GROUP_ROW_ID, colleagues);
        h.app.getContentResolver().insert(Data.CONTENT_URI, member);

        h.result(h.syncNow());

        List<String> server = h.server.items("contacts");
        assertEquals(2, server.size());
        assertTrue(server.toString(), server.get(0).contains("N:Lee;Ann") && server.get(1).contains("N:Moe;Cid"));
    }
}
