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
        h.addContact("Ann", "Lee", new String[] {"+111", "+222"}, "ann@example.org");
        h.addContact("Bob", "Ray", new String[] {"+333"}, null);
        SyncResultActivity result = h.syncNow();
        System.out.println("RESULT: " + ((TextView) result.findViewById(R.id.txtSyncInfo)).getText());
        System.out.println("SERVER: " + h.server.items("contacts"));
        assertEquals(2, h.server.items("contacts").size());
    }
}
