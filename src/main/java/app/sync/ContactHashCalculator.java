/*
 * Builds a table that maps each contact ID from the contacts provider to the hash that
 * ContactUtil.computeHash gives for it. Progress is published through the static progress and
 * total fields inherited from HashCalculator, so any caller polling getProgress and getTotal sees
 * this run's counters. cancel can be called from another thread: it sets a flag that the loop
 * checks once per row. The result is null when the query returns no cursor, when the run is
 * cancelled, or when any exception is thrown.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Hashtable;
import java.util.Vector;

public final class ContactHashCalculator extends HashCalculator {
    private Context context;
    /**
     * Volatile, so a cancel() from another thread is seen by the loop without locking.
     */
    private volatile boolean cancelled ;

    public ContactHashCalculator(Context context) {
        this.context = context;
    }
    
    @Override
    public final Hashtable<Integer, Integer> computeHashes() {
        // Clearing the flag here means a cancel issued before computeHashes starts has no effect
        // on this run.
        cancelled = false;
        return(calculateHashes());
    }
    
    private Hashtable<Integer, Integer> calculateHashes() {
        Hashtable<Integer, Integer> hashlist = null;
        Cursor c = null;
        AppLogger.writeTrace("Initiating Hashlist Calculation...");
        hashlist = new Hashtable<Integer, Integer>();
        final String [] projection = new String [] {
                ContactsContract.Contacts._ID
        };
        
        final Uri contacturi = ContactsContract.Contacts.CONTENT_URI;
        
        final ContentResolver cr = context.getContentResolver();
        // Only the _ID column is fetched, with no selection and no sort order, so rows come in
        // whatever order the provider returns.
        c = cr.query(contacturi, projection, null, null, null);
        
        if (c == null) {
            if (c != null) {
                c.close();
            }
            return null;
        }
        
        
        try {
            Vector<Integer> v = new Vector<Integer>();        
            progress = 0;
            int i = 0;
            // Total is the raw row count, set before the loop, so a poller can show progress as i
            // out of total.
            total = c.getCount();
            AppLogger.writeTrace("contacts count after query: " + total);
            
            while (c.moveToNext()) {
                i++;
                progress = i;
                
                // The flag is checked after progress is bumped, so a cancelled run resets both
                // counters to 0 before it returns null.
                if (cancelled) {
                    AppLogger.writeTrace("HASHING CANCELED");
                    total = 0;
                    progress = 0;
                    return(null);
                }
                
                int cid = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
                Integer cObj = new Integer(cid);
                // The Vector records IDs already hashed, so an ID that appears twice is hashed and
                // stored only once.
                if(!v.contains(cObj)) {
                    v.add(cObj);
                    int cHash = ContactUtil.computeHash(String.valueOf(cid), cr);                
                    hashlist.put(cObj, new Integer(cHash));   
                }
            }
            
            // Total returns to 0 to mark the end of the run, while progress keeps the last row
            // count.
            total = 0;
        } catch (Exception e) {
            AppLogger.writeTrace("Exception while calculating hash: " + e.toString());
            // Any failure discards the partial table; the finally block still closes the cursor.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return hashlist;      
    }
    
    @Override
    public final void cancel() {
        AppLogger.writeTrace("TRYING TO CANCEL HASHING");
        cancelled = true;
    }
}
