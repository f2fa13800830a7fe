/*
 * Bridges SyncML contact items and the Android contacts provider, and keeps a hash for each
 * contact so later syncs can find changes. init must run first, because it fetches the trigger
 * handler and opens the hash store that getAllItems, getChangedItems, storeHash, del and
 * finalizeItem use. Outgoing items are listed by getAllItems or getChangedItems, filled by
 * loadData and streamed out through read. Incoming items go through processItems to add, upd, del
 * or mov, which parse vCard batches and write provider rows in batched ContentProviderOperations.
 * After each item, finalizeItem stores or removes its hash, and finish closes the hash store.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.ProcessItem;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.core.syncml.handler.ItemDBHandler;
import com.cylevan.core.syncml.handler.SyncTriggerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Contact data handler.
 */
public final class ContactDbHandler implements ItemDBHandler {
    /**
     * Hash store.
     */
    private HashDbAdapter hashDb;

    /**
     * Trigger Handler to check if sync is aborted.
     */
    private SyncTriggerHandler triggerHandler;

    /**
     * Application context for data access.
     */
    private Context context;

    /**
     * Resolver for contact data.
     */
    private ContentResolver resolver;

    /**
     * URI of data table.
     */
    private Uri dataUri;

    /**
     * Account names to priority mapping.
     */
    private Hashtable<String, Integer> accountPriorities;

    /**
     * Account name for phone account.
     */
    private String phoneAccount;

    /**
     * Holds account type for Sony Ericsson or LG accounts.
     */
    private String accountType;

    /**
     * Holds the account label for Sony Ericsson or LG accounts.
     */
    private String accountLabel;

    /**
     * Sync adapter types are read once in the constructor and used only there, to pick accountType
     * and accountLabel.
     */
    private SyncAdapterType[] adapterTypes;

    /**
     * Init class. Needs context to work.
     *
     * @param cw
     *            App context
     */
    public ContactDbHandler(final ContextWrapper cw) {
        // The wrapper is kept as the context for the resolver, the blacklist manager, the hash
        // store and the contact building done in loadData.
        this.context = cw;
        this.resolver = this.context.getContentResolver();
        // load settings
        SyncProfile profile = ProfileManager.getInstance(cw).getSelectedProfile();
        // Priorities and the phone account are read once from the profile selected at construction
        // and passed to ContactUtil.buildContact by loadData. Selecting another profile later does
        // not reach this instance.
        this.accountPriorities = profile.getAccountsPriorities();
        this.phoneAccount = profile.getPhoneAccount();

        // dataUri is the same table as Data.CONTENT_URI. The add* helpers insert through dataUri
        // but delete through Data.CONTENT_URI, so both must keep pointing at one table.
        this.dataUri = Data.CONTENT_URI;

        adapterTypes = ContentResolver.getSyncAdapterTypes();
        this.accountLabel = null;
        this.accountType = null;
        // check if account sync adapter is supported
        for (int i = 0; i < adapterTypes.length; i++) {
            // Only adapters for the contacts authority count. When several adapters match, the
            // last one checked sets the pair. When none match, accountType and accountLabel stay
            // null and add inserts raw contacts with null account columns.
            if (adapterTypes[i].authority.equals(ContactsContract.AUTHORITY)) {
                if (adapterTypes[i].accountType.equals("com.sonyericsson.localcontacts")) {
                    this.accountLabel = "Phone contacts";
                    this.accountType = "com.sonyericsson.localcontacts";
                } else if (adapterTypes[i].accountType.equals("com.mobileleader.sync")) {
                    this.accountLabel = "LG PC Suite";
                    this.accountType = "com.mobileleader.sync";
                }
            }
        }
    }

    /**
     * Add contact.
     *
     * @param item
     *            SyncItem to be added.
     * @return Whether adding the contact was successful.
     */
    @Override
    public boolean add(final SyncItem item) {
        // String.valueOf on the char array gives the vCard text. parseBatches turns it into one
        // VCardContact per raw contact, and each batch becomes its own raw contact under the same
        // SyncItem.
        ArrayList<VCardContact> batches = ContactUtil.parseBatches(String.valueOf(item.m_Data));

        for (VCardContact batch : batches) {
            String rawId = null;

            try {
                // The raw contact insert must stay operation 0. Every data row queued after it,
                // here and in the add* helpers called with rawID null, takes RAW_CONTACT_ID by
                // back reference to the result at index 0.
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                        .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                        .withValue(RawContacts.ACCOUNT_NAME, accountLabel).build());
                // get fields from anchor
                String familyName = null;
                String givenName = null;
                String middleName = null;
                String prefixName = null;

                // escaped semicolons are handled
                String[] vCardParts = batch.name.split("(?<!\\\\);");
                if (vCardParts.length > 0) {
                    // This removes every backslash that is not itself preceded by a backslash, so
                    // "Smith\;Jones" becomes "Smith;Jones".
                    familyName = vCardParts[0].replaceAll("(?<!\\\\)\\\\", "");
                }
                if (vCardParts.length > 1) {
                    givenName = vCardParts[1].replaceAll("(?<!\\\\)\\\\", "");

                    if (givenName == null) {
                        givenName = "";
                    }
                }
                if (vCardParts.length > 2) {
                    middleName = vCardParts[2].replaceAll("(?<!\\\\)\\\\", "");

                    if (middleName == null) {
                        middleName = "";
                    }
                }
                if (vCardParts.length > 3) {
                    prefixName = vCardParts[3].replaceAll("(?<!\\\\)\\\\", "");

                    if (prefixName == null) {
                        prefixName = "";
                    }
                }
                if (familyName == null) {
                    familyName = "";
                }

                // Phone.RAW_CONTACT_ID and Data.RAW_CONTACT_ID name the same column, so this name
                // row attaches to the raw contact created by operation 0.
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Phone.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(StructuredName.GIVEN_NAME, givenName).withValue(StructuredName.MIDDLE_NAME, middleName)
                        .withValue(StructuredName.PREFIX, prefixName).withValue(StructuredName.FAMILY_NAME, familyName)
                        .build());
                // With rawID null the helpers delete nothing and only queue inserts that
                // back-reference operation 0. Entries with null or empty text are skipped.
                addPhones(batch.phones, ops, null);
                addEvents(batch.events, ops, null);
                addEmails(batch.emails, ops, null);
                addPostalAddresses(batch.postalAddresses, ops, null);
                addIms(batch.ims, ops, null);
                addNotes(batch.notes, ops, null);
                addWebsites(batch.websites, ops, null);
                addNicknames(batch.nicknames, ops, null);
                addOrganizations(batch.organizations, batch.titles, ops, null);

                // The whole batch is applied in one call. cpres[0] is the result of the raw
                // contact insert, and its URI ends in the new raw contact id.
                ContentProviderResult[] cpres = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                rawId = cpres[0].uri.getLastPathSegment();
                AppLogger.writeTrace("ADDED NEW CONTACT WITH ID: " + rawId);
                // The photo is written after the batch by its own query and insert, because it
                // needs the new raw id as a number. A failure there lands in the catch and returns
                // false, while the rows just written stay in place.
                if (batch.photo != null) {
                    this.savePhoto(batch.photo, Long.parseLong(rawId));
                }
            } catch (Exception e) {
                // Any failure ends the whole add at once. Batches already written stay, later
                // batches are not tried, and no hash is stored for the failing batch.
                e.printStackTrace();
                AppLogger.writeTrace("ADD FAILED: " + e);
                return false;
            }

            // Looks up the aggregate contact the provider joined the new raw contact into. That
            // contact id, not the raw id, becomes the item's client id and hash key. If no row
            // comes back, the id stays an empty string.
            String contactId = "";
            String[] projection = new String[] { ContactsContract.RawContacts.CONTACT_ID };
            Uri contacts = RawContacts.CONTENT_URI;
            Cursor c = resolver.query(contacts, projection, RawContacts._ID + "='" + rawId + "'", null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    contactId = String.valueOf(c.getInt(0));
                }
                c.close();
            }
            // With several batches each pass overwrites m_ClientID, so the item ends up with the
            // contact id of the last batch, and storeHash runs once per batch.
            item.m_ClientID = contactId;
            // newSync true skips updateHash and inserts directly. A m_hashCode of 0 makes
            // storeHash compute the hash from the provider. An empty contactId makes
            // Integer.parseInt throw, and nothing in add catches that.
            this.storeHash(item.m_ClientID, true, item.m_hashCode);
        }

        return true;
    }

    /**
     * Update the hash store.
     *
     * @param conId
     *            The contact id.
     * @param newSync
     *            Whether this is a new contact.
     * @param hash
     *            The hash value.
     */
    private void storeHash(final String conId, final boolean newSync, int hash) {
        // Zero is read as "no hash supplied", so the hash is computed from the provider rows of
        // the contact. A real hash value of zero is recomputed the same way.
        if (hash == 0) {
            hash = ContactUtil.computeHash(conId, resolver);
        }
        // update if it is not a new sync
        boolean success = false;
        // For an existing item updateHash is tried first. When it reports no success, for example
        // because the contact has no stored row yet, an insert follows, so either path writes a
        // row. For a new sync only the insert runs.
        if (!newSync) {
            success = this.hashDb.updateHash(Integer.parseInt(conId), hash, "O3SISContactHashes");
        }
        // create the hash
        if (!success) {
            this.hashDb.insertHash(Integer.parseInt(conId), hash, "O3SISContactHashes");
        }
    }

    /**
     * Nothing to close.
     *
     * @param item
     *            none
     * @param success
     *            none
     * @param closeStream
     *            none.
     */
    @Override
    public void close(final SyncItem item, final boolean success, final String closeStream) {
    }

    /**
     * Deletes single contact.
     *
     * @param item
     *            The item to delete.
     * @return Whether deleting the item was successful.
     */
    @Override
    public boolean del(final SyncItem item) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        try {
            // Deletes every raw contact joined into the contact whose id is the client id. All
            // linked raw contacts go, not only the ones created by add.
            int count = resolver.delete(uri, RawContacts.CONTACT_ID + "=?",
                    new String[] { String.valueOf(item.m_ClientID) });
            AppLogger.writeTrace("DELETING CONTACTs for ID: " + item.m_ClientID + " counted : " + count);
            // The hash row is removed only after the provider delete returned. A client id that is
            // not an integer throws here, so del returns false even though the contacts are
            // already gone.
            this.hashDb.database.delete("O3SISContactHashes", "conID=?",
                    new String[] { String.valueOf(Integer.parseInt(item.m_ClientID)) });
        } catch (Exception e) {
            AppLogger.writeTrace("error deleting item..." + e + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Removes one raw contact, then sends an AggregationExceptions update asking the provider to
     * keep it together with a raw contact still in contactId. Returns false on any exception,
     * including a null cursor. Returns true otherwise, also when the contact has no raw contacts
     * left and no aggregation update is sent.
     */
    private boolean deleteRawContact(final String rawId, final String contactId) {
        Uri uri = ContactsContract.RawContacts.CONTENT_URI;
        try {
            AppLogger.writeTrace("DELETING CONTACT with RAW_ID: " + rawId);
            resolver.delete(uri, RawContacts._ID + "=?", new String[] { String.valueOf(rawId) });
            AppLogger.writeTrace("CONTACT with RAW_ID: " + rawId + " DELETED");

            // Build up update operation
            ContentProviderOperation.Builder cpo = ContentProviderOperation
                    .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);

            // Attach further information to the update operation
            cpo.withValue(ContactsContract.AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER);
            // RAW_CONTACT_ID1 is the raw id just deleted. RAW_CONTACT_ID2 is filled in from the
            // query below.
            cpo.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawId);

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            try {
                Cursor cLnk = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
                        RawContacts.CONTACT_ID, RawContacts._ID }, RawContacts.CONTACT_ID + "=?",
                        new String[] { String.valueOf(contactId) }, null);
                int count = 0;
                // Each row overwrites RAW_CONTACT_ID2 on the same builder, so the last row
                // returned wins. count only records whether any row came back.
                while (cLnk.moveToNext()) {
                    String rID = cLnk.getString(cLnk.getColumnIndex(RawContacts._ID));
                    count++;
                    // the last remaining raw contact of the contact is used
                    cpo.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rID);
                }
                cLnk.close();
                // With no raw contacts left in the contact there is nothing to pair, so no batch
                // is applied and the method still returns true.
                if (count > 0) {
                    ops.add(cpo.build());
                    resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Exception e) {
            AppLogger.writeTrace("error deleting item..." + e + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Creates or updates hashes for items.
     *
     * @param item
     *            The Sync Item to finalize.
     */
    @Override
    public void finalizeItem(final SyncItem item) {
        // update hash
        if (item.m_Command != 3 && item.m_Command != 200 && item.m_Command != 211) {
            // For every command except 3 (the code processItems routes to del) and the codes 200
            // and 211, the hash is updated or inserted, and a m_hashCode of 0 makes storeHash
            // recompute it. For those three codes the hash row is removed instead. In both paths a
            // non-numeric client id throws from parseInt.
            this.storeHash(item.m_ClientID, false, item.m_hashCode);
        } else {
            // delete hash
            this.hashDb.database.delete("O3SISContactHashes", "conID=?",
                    new String[] { String.valueOf(Integer.parseInt(item.m_ClientID)) });
        }
    }

    /**
     * Close the hash database.
     */
    @Override
    public void finish() {
        // Closes the hash database and its helper and swallows any exception, so repeated calls,
        // as made by the abort paths, do no harm. After this, hash operations need init again.
        try {
            HashDbAdapter.HashDbHelper helper = this.hashDb.helper;
            this.hashDb.database.close();
            helper.close();
        } catch (Exception e) {
        }
    }

    /**
     * Gets all contacts. The vector contains array of SyncItems which have at least a valid contact id allocated. Only
     * contacts which passed the blacklist will be included.
     *
     * @param l
     *            Vector to put all elements with.
     * @param filter
     *            ignored.
     * @return Whether the operation was successful (aborting a sync is not, for example).
     */
    @Override
    public boolean getAllItems(final Vector l, final DataStoreItem filter) {
        AppLogger.writeTrace("getAllItems - AndroidContactDB20");
        AppLogger.writeTrace("deleteAllHashes");
        // Every stored hash is dropped first. After a full listing, the hash table holds only the
        // rows written by add and finalizeItem for this sync.
        this.hashDb.database.delete("O3SISContactHashes", null, null);
        Cursor allContacts = null;
        // BlacklistManager.instance is shared and created lazily. rawContactsByContact is cleared
        // before loadRawContacts fills it again for the contacts checked here.
        if (BlacklistManager.instance == null) {
            BlacklistManager.instance = new BlacklistManager(this.context);
        }
        BlacklistManager bl = BlacklistManager.instance;
        bl.rawContactsByContact.clear();
        // Android contacts filtering
        allContacts = resolver.query(Contacts.CONTENT_URI, new String[] { Contacts._ID }, null, null, null);
        AppLogger.writeTrace("Retrieved " + allContacts.getCount() + " contacts from database.");
        while (allContacts.moveToNext()) {
            // The abort flag is checked once per row. On abort the hash store is closed and the
            // cursor released before returning false, and items already added to l stay there.
            if (this.triggerHandler.isSyncAborted()) {
                this.finish();
                allContacts.close();
                return false;
            }
            String id = allContacts.getString(0);
            if (bl.loadRawContacts(id)) {
                AppLogger.writeTrace("Contact ID " + id + " WILL BE INCLUDED IN THIS SYNC - as ADD");
                // Command 1 is the one processItems handles with add. The contact data is not
                // loaded here; loadData fills it later.
                SyncItem item = new SyncItem(1, id, "text/x-vcard", 1L, this);
                l.add(item);
            }
        }
        allContacts.close();
        AppLogger.writeTrace("getAllItems DONE!");
        return true;
    }

    /**
     * Gets all updated or deleted contacts.
     *
     * @param l
     *            Vector to put all elements with.
     * @return Whether the operation was successful (aborting a sync is not, for example).
     */
    @Override
    public boolean getChangedItems(final Vector l) {
        AppLogger.writeTrace("getChangedItems - AndroidContactDB20");
        // buildHashTable returns hashes keyed by contact id for the contacts as they are now,
        // while the stored table holds what the last sync left. The rest of the method compares
        // the two and yields ADD, UPD or DEL for each id.
        Hashtable<Integer, Integer> oldHashes = AutoSyncScreen.HashStore.buildHashTable(this.context);

        SyncItem item = null;
        if (BlacklistManager.instance == null) {
            BlacklistManager.instance = new BlacklistManager(this.context);
        }
        BlacklistManager bl = BlacklistManager.instance;
        bl.rawContactsByContact.clear();
        // A null table from buildHashTable is handled like an abort: the store is closed and false
        // is returned.
        if (this.triggerHandler.isSyncAborted() || oldHashes == null) {
            this.finish();
            return false;
        }
        Enumeration<Integer> keys = oldHashes.keys();
        Hashtable<Integer, String> changes = new Hashtable<Integer, String>();
        if (BlacklistManager.instance == null) {
            BlacklistManager.instance = new BlacklistManager(this.context);
        }
        // When the blacklist manager reports a new version, every contact present in both tables
        // is sent as an update, even if its hash is unchanged.
        boolean isFullSync = BlacklistManager.instance.hasNewVersion;
        while (keys.hasMoreElements()) {
            if (this.triggerHandler.isSyncAborted()) {
                this.finish();
                return false;
            }
            Integer key = keys.nextElement();
            int oldHash = oldHashes.get(key).intValue();
            // A getHash result of -1 is taken as "no stored row", so the contact counts as new.
            // Example: current {5:100, 7:200}, stored {5:100, 9:300}. Contact 7 becomes ADD, 9
            // becomes DEL in the second pass, and 5 is sent only on a full sync.
            int hash = this.hashDb.getHash(key.intValue(), "O3SISContactHashes");
            if (hash == -1) {
                changes.put(key, "ADD");
            } else if (hash != oldHash || isFullSync) {
                changes.put(key, "UPD");
            }
        }
        // items with a stored hash that no longer exist are deleted
        Cursor c = this.hashDb.queryAll("O3SISContactHashes");
        while (c.moveToNext()) {
            if (this.triggerHandler.isSyncAborted()) {
                c.close();
                this.finish();
                return false;
            }
            Integer conID = c.getInt(c.getColumnIndex("conID"));
            if (oldHashes.get(conID) == null) {
                changes.put(conID, "DEL");
            }
        }
        c.close();

        try {
            // Hashtable iteration order is unspecified, so items reach l in no fixed order.
            keys = changes.keys();
            while (keys.hasMoreElements()) {
                if (this.triggerHandler.isSyncAborted()) {
                    this.finish();
                    return false;
                }
                Integer key = keys.nextElement();
                String value = changes.get(key);
                if (value.equals("DEL")) {
                    item = new SyncItem(3, String.valueOf(key), "text/x-vcard", 1L, this);
                } else if (value.equals("ADD")) {
                    item = new SyncItem(1, String.valueOf(key), "text/x-vcard", 1L, this);
                } else if (value.equals("UPD")) { // for update
                    item = new SyncItem(2, String.valueOf(key), "text/x-vcard", 1L, this);
                }
                // loadRawContacts runs for every change, including DEL and UPD, but only an ADD is
                // dropped when it returns false. Updates and deletes still go out for contacts it
                // rejects.
                boolean whiteList = bl.loadRawContacts(String.valueOf(key));
                // additions only for whitelisted contacts
                if (value.equals("ADD") && !whiteList) {
                    continue;
                }
                AppLogger.writeTrace("Contact ID " + key + " WILL BE INCLUDED IN THIS SYNC WITH ACTION " + value);
                l.addElement(item);
            }

            AppLogger.writeTrace("getChangedItems DONE!");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Gets the length of a sync item.
     *
     * @param item
     *            The sync item.
     * @param hasContent
     *            Ignored.
     * @return The length of the sync item.
     */
    @Override
    public long getOverallLength(final SyncItem item, final boolean hasContent) {
        // m_Data must already be set, as loadData does. hasContent has no effect.
        return item.m_Data.length;
    }

    /**
     * Init the trigger handler and hash database.
     */
    @Override
    public void init() {
        // Must run before any method that uses triggerHandler or hashDb. A hash store left from an
        // earlier run is closed first, with errors ignored, and then a fresh adapter is opened.
        this.triggerHandler = SyncMLClient.getInstance().getSyncTriggerHandler();
        if (this.hashDb != null) {
            try {
                HashDbAdapter.HashDbHelper helper = this.hashDb.helper;
                this.hashDb.database.close();
                helper.close();
            } catch (Exception e) {
            }
        }
        this.hashDb = new HashDbAdapter(this.context);
        this.hashDb.open();
    }

    /**
     * Loads a contact and its hash.
     *
     * @param item
     *            The item to fill with contact data.
     * @return Always true.
     */
    @Override
    public boolean loadData(final SyncItem item) {
        // The vCard is built from the provider using the account priorities and phone account read
        // in the constructor. The hash is computed from the provider separately, so it reflects
        // the stored rows rather than the vCard text.
        String contact = ContactUtil.buildContact(this.context, item, this.accountPriorities, this.phoneAccount)
                .toString();
        item.m_hashCode = ContactUtil.computeHash(item.m_ClientID, resolver);
        // read streams from m_Data starting at m_OverallBytesRead, so the data must be set before
        // the first read.
        item.m_Data = contact.toCharArray();
        return true;
    }

    /**
     * Unsupported.
     *
     * @param item
     *            ignored.
     * @return Always true.
     */
    @Override
    public boolean mov(final SyncItem item) {
        // Moves change nothing on the device but count as success in processItems.
        return true;
    }

    /**
     * Unsupported.
     *
     * @param status
     *            ignored.
     * @param code
     *            ignored.
     * @param data
     *            ignored.
     * @param state
     *            ignored.
     * @param section
     *            ignored.
     */
    @Override
    public void notifyEvent(final int status, final int code, final int data, final Object state, final Object section) {
    }

    /**
     * Unsupported.
     *
     * @param item
     *            ignored.
     * @param mode
     *            ignored.
     * @param syncMode
     *            ignored.
     * @return Always false.
     */
    @Override
    public boolean open(final SyncItem item, final String mode, final String syncMode) {
        // No stream is opened here; the method always returns false.
        return false;
    }

    /**
     * Processes the elements: counts them as processed by one and calls add/upd/del/mov accordingly.
     *
     * @param l
     *            A vector of ProcessItems.
     */
    @Override
    public void processItems(final Vector l) {
        Enumeration<ProcessItem> elements = l.elements();
        while (elements.hasMoreElements()) {
            ProcessItem pi = elements.nextElement();
            SyncItem item = pi.syncItem;
            // Items not meant for processing, or already done, are skipped, so a repeated call
            // only handles what is left.
            if (!pi.processItem || pi.done) {
                continue;
            }
            // Command 1 goes to add, 2 to upd, 3 to del and 4 to mov, and any other code fails the
            // item. Each handled item advances progress by one and is marked done.
            if (item.m_Command == 1) {
                // An add item with no data stays not done and adds no progress, so a later call
                // can still pick it up.
                if (item != null && item.m_Data != null) {
                    pi.success = this.add(item);
                    pi.done = true;

                    SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
                }
            } else if (item.m_Command == 2) {
                pi.success = this.upd(item);
                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
                pi.done = true;
            } else if (item.m_Command == 3) {
                pi.success = this.del(item);
                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
                pi.done = true;
            } else if (item.m_Command == 4) {
                pi.success = this.mov(item);
                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
                pi.done = true;
            } else {
                pi.success = false;
                SyncMLClient.getInstance().getProgressListener().incCurrentProgressValue(1);
                pi.done = true;
            }
        }
    }

    /**
     * Read a contact.
     *
     * @param item
     *            The sync item to read.
     * @param bytesToRead
     *            The maximum number of characters to read.
     * @return The characters read.
     */
    @Override
    public char[] read(final SyncItem item, final long bytesToRead) {
        char[] buf;
        // Copies the next slice of m_Data, starting at m_OverallBytesRead, of at most bytesToRead
        // chars. Example: 10 chars, 4 already read, bytesToRead 4. rest is 6, length is 4, chars 4
        // to 7 are returned and the position moves to 8. At the end an empty array comes back.
        long rest = item.m_Data.length - item.m_OverallBytesRead;
        long length = rest > bytesToRead ? bytesToRead : rest;
        buf = new char[(int) length];
        System.arraycopy(item.m_Data, (int) item.m_OverallBytesRead, buf, 0, (int) length);
        // Both counters advance, so the next call continues right after this slice.
        item.m_LastBytesRead = length;
        item.m_OverallBytesRead += length;
        return buf;
    }

    /**
     * Removes all contacts from the devices.
     */
    @Override
    public void removeAllItems() {
        // Reads the contact id of every data row. A contact appears once per data row, so once it
        // has been deleted, the later deletes for the same id find nothing.
        Cursor allpid = resolver.query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID }, null, null, null);
        try {
            while (allpid.moveToNext()) {
                String pid = allpid.getString(allpid.getColumnIndex(Data.CONTACT_ID));
                // Data rows without a contact id are skipped.
                if (pid != null) {
                    Uri deleteUri = Uri.withAppendedPath(Contacts.CONTENT_URI, pid);
                    resolver.delete(deleteUri, null, null);
                }
            }
        } catch (Exception e) {
            // An exception stops the loop. Contacts already deleted stay deleted, and the cursor
            // is closed in finally.
            e.printStackTrace();
        } finally {
            if (allpid != null) {
                allpid.close();
            }
        }
    }

    /**
     * Update a contact.
     *
     * @param item
     *            The contact to update.
     * @return Whether the update was successful.
     */
    @Override
    public boolean upd(final SyncItem item) {
        // The abort check comes before any write; on abort the hash store is closed.
        if (this.triggerHandler.isSyncAborted()) {
            this.finish();
            return false;
        }

        ArrayList<VCardContact> batches = ContactUtil.parseBatches(String.valueOf(item.m_Data));

        for (VCardContact batch : batches) {
            if (batch.deleted) {
                // A batch flagged "deleted" removes the raw contact whose id is in rawContactId from this
                // contact, instead of updating it.
                if (!this.deleteRawContact(batch.rawContactId, item.m_ClientID)) {
                    return false;
                }
            } else {
                // look up the raw contact id from the contact id if it is unknown
                if (batch.rawContactId == null) {
                    AppLogger.writeTrace("UPDATING RAW CONTACT with NO ID - use m_ClientID as contactID "
                            + item.m_ClientID);
                    // Without a raw id, the first raw contact the query returns for the contact is
                    // used. When the contact has several raw contacts, only that one is updated.
                    String conID = item.m_ClientID;
                    String rID = "";
                    String[] projection = new String[] { BaseColumns._ID };
                    Uri contacts = RawContacts.CONTENT_URI;
                    Cursor cmc = resolver.query(contacts, projection, RawContacts.CONTACT_ID + "=?",
                            new String[] { String.valueOf(conID) }, null);
                    if (cmc != null) {
                        if (cmc.moveToFirst()) {
                            rID = String.valueOf(cmc.getInt(0));
                        }
                        cmc.close();
                    }
                    batch.rawContactId = rID;
                    // An empty rID means the contact has no raw contacts, so the batch cannot be
                    // applied and the whole upd fails. Batches handled before it are already
                    // written.
                    if (batch.rawContactId == null || batch.rawContactId.equals("")) {
                        AppLogger.writeTrace("!!! CANNOT UPDATE ITEM -> no existing rawID for contactID "
                                + item.m_ClientID);
                        return false;
                    }
                }
                // A failing batch stops the loop and returns false without storing a hash.
                if (!this.updateRawContact(batch)) {
                    return false;
                }
            }
        }

        // Passing 0 makes storeHash read the new hash from the provider. newSync false updates the
        // existing hash row, or inserts one if the update reports no success.
        this.storeHash(item.m_ClientID, false, 0);
        return true;

    }

    /**
     * Updates a contact from sync item. Uses batch operations.
     *
     * @param newContact
     *            The contact to be updated.
     * @return Whether the update was successful.
     */
    private boolean updateRawContact(final VCardContact newContact) {
        String rawID = newContact.rawContactId;
        AppLogger.writeTrace("UPDATING RAW CONTACT with ID: " + rawID);
        // Without a name nothing is changed and the update fails.
        if (newContact.name == null) {
            return false;
        }

        ArrayList<ContentProviderOperation> ops;
        String family = null;
        String given = null;
        String middle = null;
        String prefix = null;
        try {
            ops = new ArrayList<ContentProviderOperation>();

            // get fields from anchor
            String[] vCardParts = newContact.name.split("(?<!\\\\);");
            // Same name split as in add, except that a missing given name is written here as an
            // empty string instead of null.
            if (vCardParts.length > 0) {
                family = vCardParts[0].replaceAll("(?<!\\\\)\\\\", "");
            }
            if (vCardParts.length > 1) {
                given = vCardParts[1].replaceAll("(?<!\\\\)\\\\", "");
            }
            if (vCardParts.length > 2) {
                middle = vCardParts[2].replaceAll("(?<!\\\\)\\\\", "");

                if (middle == null) {
                    middle = "";
                }
            }
            if (vCardParts.length > 3) {
                prefix = vCardParts[3].replaceAll("(?<!\\\\)\\\\", "");

                if (prefix == null) {
                    prefix = "";
                }
            }

            if (given == null) {
                given = "";
            }
            if (family == null) {
                family = "";
            }
            // update name
            StringBuffer sb = new StringBuffer();
            sb.append(Data.RAW_CONTACT_ID + "=?").append(" AND ").append(Data.MIMETYPE + "=")
                    .append("'").append(StructuredName.CONTENT_ITEM_TYPE).append("'");
            String where = sb.toString();
            // The old name row is deleted at once, outside the batch. The replacement insert runs
            // only in applyBatch, so an exception from the batch leaves the raw contact without a
            // name row.
            resolver.delete(this.dataUri, where, new String[] { rawID });
            // The new name row is marked primary and super primary.
            ops.add(ContentProviderOperation.newInsert(this.dataUri).withValue(Data.RAW_CONTACT_ID, rawID)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.GIVEN_NAME, given).withValue(StructuredName.FAMILY_NAME, family)
                    .withValue(StructuredName.MIDDLE_NAME, middle).withValue(StructuredName.PREFIX, prefix)
                    .withValue(Data.IS_SUPER_PRIMARY, 1).withValue(Data.IS_PRIMARY, 1).build());

            // Each helper called with a raw id first deletes every row of its kind at once, then
            // queues inserts. A kind with an empty list is simply cleared, so the incoming vCard
            // replaces those rows rather than merging with them.
            this.addPhones(newContact.phones, ops, rawID);
            this.addEvents(newContact.events, ops, rawID);
            this.addEmails(newContact.emails, ops, rawID);
            this.addPostalAddresses(newContact.postalAddresses, ops, rawID);
            this.addIms(newContact.ims, ops, rawID);
            this.addNotes(newContact.notes, ops, rawID);
            this.addWebsites(newContact.websites, ops, rawID);
            this.addNicknames(newContact.nicknames, ops, rawID);
            this.addOrganizations(newContact.organizations, newContact.titles, ops, rawID);

            // All queued inserts apply together. An exception here is caught below and returns
            // false, after the immediate deletes above have already run.
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);

            if (newContact.photo != null) {
                // The photo is saved after the batch and only when the vCard carries one, so an
                // update without a photo leaves an existing photo row in place.
                this.savePhoto(newContact.photo, Long.parseLong(rawID));
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Add websites.
     *
     * @param websites
     *            The websites to add.
     * @param ops
     *            The current list of operations to fill with data.
     * @param rawID
     *            An optional rawID to update one existing contact.
     */
    private void addWebsites(final Vector<VCardProperty> websites, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            // The Note constant is the shared Data RAW_CONTACT_ID column. Only rows of the website
            // MIME type for this raw contact are deleted.
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'"
                    + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> webs = websites.elements();

        while (webs.hasMoreElements()) {
            VCardProperty website = webs.nextElement();
            if (website.text != null) {
                if (website.text != null && !website.text.equals("")) {
                    // rawID null means a new contact built in add, so the row back-references
                    // operation 0. Otherwise the given raw id is written directly.
                    if (rawID == null) {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.TYPE, Integer.valueOf(website.code))
                                .withValue(Website.URL, website.text).build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                                .withValue(ContactsContract.Data.MIMETYPE, Website.CONTENT_ITEM_TYPE)
                                .withValue(Website.TYPE, Integer.valueOf(website.code))
                                .withValue(Website.URL, website.text).build());
                    }
                }
            }
        }
    }

    /**
     * Add nicknames.
     *
     * @param nicknames
     *            The nicknames to add.
     * @param ops
     *            The current list of operations to fill with data.
     * @param rawID
     *            An optional rawID to update one existing contact.
     */
    private void addNicknames(final Vector<VCardProperty> nicknames, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'"
                    + ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE + "'";
            // Existing nicknames of the raw contact are removed immediately, before the batch
            // runs.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> nicks = nicknames.elements();

        while (nicks.hasMoreElements()) {
            VCardProperty nick = nicks.nextElement();
            // Entries with null or empty text are skipped. Nickname.TYPE takes the code unchanged.
            if (nick.text != null) {
                if (nick.text != null && !nick.text.equals("")) {
                    if (rawID == null) {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                                .withValue(Nickname.TYPE, Integer.valueOf(nick.code)).withValue(Nickname.NAME, nick.text)
                                .build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                                .withValue(ContactsContract.Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
                                .withValue(Nickname.TYPE, Integer.valueOf(nick.code)).withValue(Nickname.NAME, nick.text)
                                .build());
                    }
                }
            }
        }
    }

    /**
     * Add organizations.
     *
     * @param organizations
     *            The organizations to add.
     * @param titles
     *            Titles, matched to the organizations by group.
     * @param ops
     *            The current list of operations to fill with data.
     * @param rawID
     *            An optional rawID to update one existing contact.
     */
    private void addOrganizations(final Vector<VCardProperty> organizations,
            final Vector<VCardProperty> titles, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'"
                    + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> orgs = organizations.elements();

        while (orgs.hasMoreElements()) {
            VCardProperty newOrg = orgs.nextElement();
            VCardProperty oldOrg = null;

            // Try to find the corresponding title.
            for (int i = 0; i < titles.size(); i++) {
                VCardProperty cand = titles.elementAt(i);

                if (cand != null && cand.group == newOrg.group) {
                    oldOrg = cand;
                    // Indicate that this title is already handled.
                    titles.elementAt(i).group = -2;
                    break;
                }
            }

            // An organization with null text is not written. The title matched to it is already
            // marked -2, so that title is written in neither loop.
            if (newOrg.text != null) {
                this.addOrganization(newOrg, oldOrg, ops, rawID);
            }
        }

        // Handle titles that remained untouched.
        for (int i = 0; i < titles.size(); i++) {
            VCardProperty newOrg = null;
            VCardProperty oldOrg = titles.elementAt(i);
            if (oldOrg != null && oldOrg.group != -2) {
                // A title unmatched in the first loop can still find an organization here. For
                // example, a second title in a group whose organization already took the first
                // title pairs with that organization again and forms another company-and-title
                // row.
                for (int i2 = 0; i2 < organizations.size(); i2++) {
                    VCardProperty cand = organizations.elementAt(i2);
                    if (cand == null) {
                        continue;
                    }
                    if (oldOrg.group == cand.group) {
                        newOrg = cand;
                        break;
                    }
                }
                // Titles with null text are not written.
                if (oldOrg.text != null) {
                    this.addOrganization(newOrg, oldOrg, ops, rawID);
                }
            }
        }
    }

    /**
     * Add one organization.
     *
     * @param newOrg
     *            The organization (company) to add; may be null.
     * @param oldOrg
     *            The title belonging to it; may be null.
     * @param ops
     *            The current list of operations to fill with data.
     * @param rawID
     *            An optional rawID to update one existing contact.
     */
    private void addOrganization(VCardProperty newOrg, final VCardProperty oldOrg,
            final ArrayList<ContentProviderOperation> ops, final String rawID) {

        // With neither a company nor a title there is nothing to write.
        if (oldOrg == null && newOrg == null) {
            return;
        }

        // An organization consisting only of ";" is treated as missing.
        if (newOrg != null && newOrg.text != null && newOrg.text.equals(";")) {
            // Example: company text ';' with a title 'Chair' becomes a title-only row. Without a
            // title, nothing is written.
            newOrg = null;
        }

        // A company whose paired title has null text is written as a company only. The row type
        // comes from the company when a company is present, and from the title otherwise.
        if (oldOrg != null && oldOrg.text != null && newOrg != null && newOrg.text != null) { // company and title
            // The row back-references operation 0 for a new contact and takes the explicit raw id
            // for an update, as in each branch below.
            if (rawID == null) {
                ops.add(ContentProviderOperation.newInsert(this.dataUri)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, Integer.valueOf(newOrg.code))
                        .withValue(Organization.COMPANY, newOrg.text).withValue(Organization.TITLE, oldOrg.text)
                        .build());
            } else {
                ops.add(ContentProviderOperation.newInsert(this.dataUri)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, Integer.valueOf(newOrg.code))
                        .withValue(Organization.COMPANY, newOrg.text).withValue(Organization.TITLE, oldOrg.text)
                        .build());
            }

        } else if ((oldOrg == null || oldOrg.text == null) && newOrg != null && newOrg.text != null) { // company only
            if (rawID == null) {
                ops.add(ContentProviderOperation.newInsert(this.dataUri)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, Integer.valueOf(newOrg.code))
                        .withValue(Organization.COMPANY, newOrg.text).build());
            } else {
                ops.add(ContentProviderOperation.newInsert(this.dataUri)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, Integer.valueOf(newOrg.code))
                        .withValue(Organization.COMPANY, newOrg.text).build());
            }

        } else if (oldOrg != null && oldOrg.text != null && newOrg == null) { // title only
            // In the title-only case the title's own code is used as the row type.
            if (rawID == null) {
                ops.add(ContentProviderOperation.newInsert(this.dataUri)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, Integer.valueOf(oldOrg.code))
                        .withValue(Organization.TITLE, oldOrg.text).build());
            } else {
                ops.add(ContentProviderOperation.newInsert(this.dataUri)
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                        .withValue(ContactsContract.Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
                        .withValue(Organization.TYPE, Integer.valueOf(oldOrg.code))
                        .withValue(Organization.TITLE, oldOrg.text).build());
            }
        }
    }

    /**
     * Add IMs.
     *
     * @param ims
     *            The IMs to add.
     * @param ops
     *            The current list of operations to fill with data.
     * @param rawID
     *            An optional rawID to update one existing contact.
     */
    private void addIms(final Vector<VCardProperty> ims, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
                    + "'";
            // Existing IM rows of the raw contact are removed immediately, outside the batch.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> imenum = ims.elements();

        while (imenum.hasMoreElements()) {
            VCardProperty tim = imenum.nextElement();
            // Null text is filtered here and again in addIm, which also drops empty text.
            if (tim.text != null) {
                this.addIm(tim, ops, rawID);
            }
        }
    }

    /**
     * Add an IM.
     *
     * @param im
     *            IM to add.
     * @param ops
     *            List to add operations to.
     * @param rawID
     *            Raw ID, may be null.
     */
    private void addIm(final VCardProperty im, final ArrayList<ContentProviderOperation> ops, final String rawID) {
        if (im.text != null) {
            if (!im.text.equals("")) {
                // Leading semicolons are stripped one at a time, but one character always stays:
                // ';;name' becomes 'name', while ';' alone is kept. The VCardProperty's text is
                // changed in place.
                while (im.text.startsWith(";") && im.text.length() > 1) {
                    im.text = im.text.replaceFirst(";", "");
                }

                // code goes into PROTOCOL. A label is added only for the custom protocol.
                ContentProviderOperation.Builder opb = ContentProviderOperation.newInsert(this.dataUri)
                        .withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
                        .withValue(Im.PROTOCOL, Integer.valueOf(im.code)).withValue(Im.DATA, im.text);
                if (rawID == null) {
                    opb = opb.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                } else {
                    opb = opb.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID);
                }

                if (im.code == Im.PROTOCOL_CUSTOM) {
                    opb = opb.withValue(Im.LABEL, im.label);
                }
                ops.add(opb.build());
            }
        }
    }

    /**
     * Add postal addresses.
     *
     * @param addresses
     *            Addresses to add.
     * @param ops
     *            Operations to add to.
     * @param rawID
     *            The raw ID, may be null.
     */
    private void addPostalAddresses(final Vector<VCardProperty> addresses,
            final ArrayList<ContentProviderOperation> ops, final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'"
                    + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'";
            // Existing postal rows of the raw contact are removed immediately, outside the batch.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> postal = addresses.elements();

        while (postal.hasMoreElements()) {
            VCardProperty postalAddress = postal.nextElement();

            if (postalAddress.text != null) {
                if (postalAddress.text != null && !postalAddress.text.equals("")) {
                    // skip addresses that consist of separators only
                    if (postalAddress.text.length() != 6) {
                        // A text of exactly six characters, such as ';;;;;;', was skipped just
                        // above whatever it contains. Any other text is split on ';' and needs at
                        // least seven parts, or it is dropped.
                        String[] values = StringUtil.split(postalAddress.text, ';', -1);
                        if (values.length >= 7) {
                            // Part 0 is not written. For 'a;b;c;d;e;f;g' the row gets neighborhood
                            // b, street c, city d, region e, postcode f and country g.
                            ContentProviderOperation.Builder opb = ContentProviderOperation.newInsert(this.dataUri)
                                    .withValue(ContactsContract.Data.MIMETYPE,
                                        StructuredPostal.CONTENT_ITEM_TYPE)
                                    .withValue(StructuredPostal.TYPE, postalAddress.code)
                                    .withValue(StructuredPostal.COUNTRY, values[6])
                                    .withValue(StructuredPostal.POSTCODE, values[5])
                                    .withValue(StructuredPostal.REGION, values[4])
                                    .withValue(StructuredPostal.CITY, values[3])
                                    .withValue(StructuredPostal.NEIGHBORHOOD, values[1])
                                    .withValue(StructuredPostal.STREET, values[2]);
                            if (rawID == null) {
                                opb = opb.withValueBackReference(StructuredPostal.RAW_CONTACT_ID, 0);
                            } else {
                                opb = opb.withValue(StructuredPostal.RAW_CONTACT_ID, rawID);
                            }

                            // Only a custom type carries the label. Other types rely on the code
                            // alone.
                            if (postalAddress.code == StructuredPostal.TYPE_CUSTOM) {
                                opb = opb.withValue(StructuredPostal.LABEL, postalAddress.label);
                            }
                            ops.add(opb.build());
                        }
                    }
                }
            }
        }
    }

    /**
     * Add Notes.
     *
     * @param notes
     *            Profile notes.
     * @param ops
     *            List of operations to execute.
     * @param rawID
     *            Raw ID, may be null.
     */
    private void addNotes(final Vector<VCardProperty> notes, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE
                    + "'";
            // Existing note rows of the raw contact are removed immediately, outside the batch.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> nts = notes.elements();

        while (nts.hasMoreElements()) {
            VCardProperty note = nts.nextElement();
            if (note.text != null) {
                if (note.text != null && !note.text.equals("")) {
                    // Each non-empty note becomes its own row; nothing else is stored with it.
                    if (rawID == null) {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                                .withValue(Note.NOTE, note.text).build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                                .withValue(ContactsContract.Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
                                .withValue(Note.NOTE, note.text).build());
                    }
                }
            }
        }
    }

    /**
     * Add emails.
     *
     * @param emails
     *            Emails to add.
     * @param ops
     *            List of operations to execute.
     * @param rawID
     *            Raw ID, may be null.
     */
    private void addEmails(final Vector<VCardProperty> emails, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    + "'";
            // Existing email rows of the raw contact are removed immediately, outside the batch.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> ems = emails.elements();

        while (ems.hasMoreElements()) {
            VCardProperty email = ems.nextElement();
            if (email.text != null) {
                if (email.text != null && !email.text.equals("")) {
                    ContentProviderOperation.Builder opb = ContentProviderOperation.newInsert(this.dataUri)
                            .withValue(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                            .withValue(Email.ADDRESS, email.text).withValue(Email.TYPE, email.code);

                    if (rawID == null) {
                        opb = opb.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    } else {
                        opb = opb.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID);
                    }

                    // A label is written only for the custom email type.
                    if (email.code == Email.TYPE_CUSTOM) {
                        opb = opb.withValue(Email.LABEL, email.label);
                    }

                    ops.add(opb.build());
                }
            }

        }
    }

    /**
     * Add phone numbers.
     *
     * @param phones
     *            Phone numbers to add.
     * @param ops
     *            List of operations to execute.
     * @param rawID
     *            Raw ID, may be null.
     */
    private void addPhones(final Vector<VCardProperty> phones, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    + "'";
            // Existing phone rows of the raw contact are removed immediately, outside the batch.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> phnums = phones.elements();

        while (phnums.hasMoreElements()) {
            VCardProperty pn = phnums.nextElement();
            if (pn.text != null) {
                if (pn.text != null && !pn.text.equals("")) {
                    ContentProviderOperation.Builder opb = ContentProviderOperation.newInsert(this.dataUri)
                            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.TYPE, pn.code).withValue(Phone.NUMBER, pn.text);

                    if (rawID == null) {
                        opb = opb.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0);
                    } else {
                        opb = opb.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID);
                    }

                    // A label is written only for the custom phone type. Other types keep just the
                    // code.
                    if (pn.code == Phone.TYPE_CUSTOM) {
                        opb = opb.withValue(Phone.LABEL, pn.label);
                    }

                    ops.add(opb.build());
                }
            }

        }
    }

    /**
     * Add events.
     *
     * @param events
     *            Events to add.
     * @param ops
     *            List of operations to execute.
     * @param rawID
     *            Raw ID, may be null.
     */
    private void addEvents(final Vector<VCardProperty> events, final ArrayList<ContentProviderOperation> ops,
            final String rawID) {
        // Delete old values.
        if (rawID != null) {
            String where = ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID + "=?" + " AND "
                    + ContactsContract.Data.MIMETYPE + "=" + "'" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                    + "'";
            // Existing event rows of the raw contact are removed immediately, outside the batch.
            resolver.delete(ContactsContract.Data.CONTENT_URI, where, new String[] { rawID });
        }

        Enumeration<VCardProperty> eventEnum = events.elements();

        while (eventEnum.hasMoreElements()) {
            VCardProperty event = eventEnum.nextElement();
            if (event.text != null) {
                if (event.text != null && !event.text.equals("")) {
                    // event.text is replaced in place by the reformatted date.
                    event.text = formatDate(event.text);
                    // The reformatted date stays in the VCardProperty and is written as the event
                    // start date.
                    if (rawID == null) {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                                .withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.TYPE, Integer.valueOf(event.code)).withValue(Event.START_DATE, event.text)
                                .build());
                    } else {
                        ops.add(ContentProviderOperation.newInsert(this.dataUri)
                                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
                                .withValue(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE)
                                .withValue(Event.TYPE, Integer.valueOf(event.code)).withValue(Event.START_DATE, event.text)
                                .build());
                    }
                }
            }

        }
    }

    /**
     * Turns an eight-character string without '-' into the dashed form by inserting '-' after the
     * fourth and sixth characters, so '12345678' becomes '1234-56-78'. Any other length, or text
     * that already contains '-', comes back unchanged. No check is made that the characters are
     * digits.
     */
    private static String formatDate(final String bDate) {
        // yyyyMMdd -> yyyy-MM-dd
        if (bDate.length() == 8 && bDate.indexOf('-') == -1) {
            char[] bc = bDate.toCharArray();
            String birthday = "";
            try {
                birthday = "" + bc[0] + bc[1] + bc[2] + bc[3] + "-" + bc[4] + bc[5] + "-" + bc[6] + bc[7];
            } catch (Exception e) { // do nothing
            }
            return birthday;
        }
        return bDate;
    }

    /**
     * Unsupported.
     *
     * @param item
     *            ignored.
     * @param buf
     *            ignored.
     * @param encode
     *            ignored.
     * @return Always true.
     */
    @Override
    public boolean write(final SyncItem item, final char[] buf, final int encode) {
        // Incoming data does not pass through write: add and upd read item.m_Data directly.
        return true;
    }

    /* insert or update the photo of a raw contact */
    private void savePhoto(final byte[] photo, final long raw_contact_id) {
        // A null or empty array writes nothing.
        if (photo != null && photo.length != 0) {
            ContentValues values = new ContentValues();
            int photoRow = -1; // insert new photo
            String where = ContactsContract.Data.RAW_CONTACT_ID + " = " + raw_contact_id + " AND "
                    + ContactsContract.Data.MIMETYPE + "=='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                    + "'";
            // Looks for an existing photo row of this raw contact. The first match is updated in
            // place; otherwise a new row is inserted. This runs outside any batch.
            Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, where, null, null);
            int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
            if (cursor.moveToFirst()) {
                photoRow = cursor.getInt(idIdx);
            }
            cursor.close();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, raw_contact_id);
            // The photo row is marked super primary.
            values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
            values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, photo);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            // photoRow stays -1 when the query found no row, which selects the insert branch.
            if (photoRow >= 0) {
                resolver.update(ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + photoRow,
                        null);
            } else {
                resolver.insert(ContactsContract.Data.CONTENT_URI, values);
            }
        }
    }

    /**
     * Unsupported.
     */
    @Override
    public void closeStreams() {
    }

}
