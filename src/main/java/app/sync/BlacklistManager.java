/*
 * Keeps a versioned blacklist of contact account types and groups, stored in the "pref_blacklist"
 * shared preferences, and uses it to decide which raw contacts of a contact are included. The
 * constructor rebuilds the list from the stored '#'-joined entries. handleBlacklistReply replaces
 * it when the server sends a different version, saves it and signals the callback. loadRawContacts
 * filters in two stages: a SQL clause built from the contacts sync adapters, then per-row checks
 * against account-type patterns and group membership. Survivors are kept in rawContactsByContact.
 */
package app.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class BlacklistManager {
    public static BlacklistManager instance;
    Context context;
    public AndroidSyncThread callback;
    public ContactBlacklistTask handler;
    public int retryCount;
    public boolean running;
    /**
     * Set by handleBlacklistReply: true only after a differing version was parsed and stored.
     */
    public boolean hasNewVersion;
    /**
     * True while the blacklist is fetched for a restore, so a failure is recorded as a restore
     * error.
     */
    public boolean forRestore;
    /**
     * Current blacklist; its name holds the version string compared with the server's first reply
     * line.
     */
    public SyncFieldMapper blacklist;
    /**
     * Contact id to a list of KeyValuePair(rawContactId, accountType) for raw contacts that passed
     * the filter; written by loadRawContacts.
     */
    public HashMap rawContactsByContact;

    /**
     * Handles the server reply: the first line carries the blacklist version after ':',
     * every following line is one blacklist entry.
     */
    static void handleBlacklistReply(BlacklistManager manager, int resultCode, String reply) {
        AppLogger.writeTrace("BlacklistHandler - replyString:\n" + reply + "\nRES_CODE: " + resultCode);
        // A result code of -1 reports failure and leaves the blacklist and hasNewVersion
        // unchanged.
        if (resultCode == -1) {
            manager.callback.onResult(false);
            return;
        }
        if (reply != null) {
            String[] lines = reply.split("\n");
            // A one-line reply changes nothing, not even hasNewVersion, yet still reports success
            // below.
            if (lines.length > 1) {
                // Takes the text after the first ':', so "version: 42" yields "42"; without a ':'
                // indexOf gives -1 and the whole line is used.
                String version = lines[0].substring(lines[0].indexOf(":") + 1).trim();
                if (!manager.blacklist.name.equals(version)) {
                    List<String> entries = new ArrayList<>();
                    for (int i = 1; i < lines.length; i++) {
                        // Entries are trimmed and lower-cased, matching the lower-cased account
                        // types and titles from queryGroupsByAccount.
                        entries.add(lines[i].trim().toLowerCase());
                    }
                    SyncFieldMapper syncFieldMapper = new SyncFieldMapper();
                    syncFieldMapper.name = version;
                    syncFieldMapper.parse(entries, manager.queryGroupsByAccount());
                    // Saved before being swapped in, so the stored and in-memory versions agree.
                    manager.saveBlacklist(syncFieldMapper);
                    manager.blacklist = syncFieldMapper;
                    manager.hasNewVersion = true;
                    AppLogger.writeTrace(">>> use NEW Blacklist version");
                } else {
                    manager.hasNewVersion = false;
                    AppLogger.writeTrace(">>> NO NEW Blacklist version");
                }
            }
        } else {
            manager.hasNewVersion = false;
            AppLogger.writeTrace(">>> NO NEW Blacklist version");
        }
        manager.callback.onResult(true);
    }

    /**
     * Restores the last saved entries and version; when nothing is stored, the mapper is parsed
     * from an empty list. Also starts a contact group query through queryGroupsByAccount.
     */
    public BlacklistManager(Context context) {
        this.hasNewVersion = false;
        this.handler = new ContactBlacklistTask(this);
        this.context = context;
        List arrayList = new ArrayList();
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("pref_blacklist", Context.MODE_PRIVATE);
        String stored = sharedPreferences.getString("blacklist", "");
        if (!TextUtils.isEmpty(stored)) {
            // Splitting on '#' mirrors saveBlacklist, which ends every entry with '#';
            // String.split drops the trailing empty piece.
            arrayList = Arrays.asList(stored.split("#"));
        }
        SyncFieldMapper syncFieldMapper = new SyncFieldMapper();
        syncFieldMapper.parse(arrayList, queryGroupsByAccount());
        syncFieldMapper.name = sharedPreferences.getString("version", "");
        this.blacklist = syncFieldMapper;
        this.rawContactsByContact = new HashMap();
    }

    /**
     * Leaves every field at its default, so the contact methods need context and blacklist set
     * before use.
     */
    public BlacklistManager() {
    }

    /**
     * The path is appended directly to the storage root, so it needs a leading separator, as in
     * "/Backup". Any exception yields false.
     */
    public static boolean hasExternalDirectory(String path) {
        try {
            File file = new File(Environment.getExternalStorageDirectory() + path);
            if (file.exists() && file.isDirectory()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true when at least one raw contact of the contact passes both the SQL clause and the
     * per-row checks.
     */
    public final boolean loadRawContacts(String contactId) {
        boolean found = false;
        Cursor query = this.context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id", "account_type"}, "contact_id=? AND (" + buildExclusionClause() + ")", new String[]{contactId}, null);
        List arrayList = new ArrayList();
        if (query != null) {
            if (query.getCount() > 0) {
                while (query.moveToNext()) {
                    String rawContactId = query.getString(query.getColumnIndex("_id"));
                    String accountType = query.getString(query.getColumnIndex("account_type"));
                    // A raw contact with a null account type is kept without further checks.
                    if (accountType == null || (!isRawContactBlacklisted(rawContactId, accountType) && !matchesBlacklist(accountType))) {
                        arrayList.add(new KeyValuePair(rawContactId, accountType));
                        found = true;
                    } else {
                        AppLogger.writeTrace("SKIP BLACKILSTED RAW CONTACT with RawId = " + rawContactId);
                    }
                }
            }
            query.close();
        }
        // Only non-empty results are stored, replacing any earlier entry for the same id; a
        // contact with no kept raw contacts gets no entry.
        if (!arrayList.isEmpty()) {
            this.rawContactsByContact.put(contactId, arrayList);
        }
        return found;
    }

    /**
     * With one excluded type "a" the result is "(account_type IS NULL AND deleted=0) OR
     * (account_type != 'a' AND deleted=0 )". A type is excluded when its contacts sync adapter
     * cannot upload or the type matches the blacklist.
     */
    private String buildExclusionClause() {
        StringBuffer stringBuffer = new StringBuffer();
        SyncAdapterType[] syncAdapterTypes = ContentResolver.getSyncAdapterTypes();
        stringBuffer.append("(");
        stringBuffer.append("account_type");
        stringBuffer.append(" IS NULL AND deleted=0) OR (");
        for (int i = 0; i < syncAdapterTypes.length; i++) {
            // Only adapters for the "com.android.contacts" authority are considered.
            if (syncAdapterTypes[i].authority.equals("com.android.contacts") && (!syncAdapterTypes[i].supportsUploading() || matchesBlacklist(syncAdapterTypes[i].accountType))) {
                stringBuffer.append("account_type");
                stringBuffer.append(" != ");
                stringBuffer.append("'");
                stringBuffer.append(syncAdapterTypes[i].accountType);
                stringBuffer.append("'");
                stringBuffer.append(" AND ");
            }
        }
        stringBuffer.append("deleted=0 )");
        String clause = stringBuffer.toString();
        AppLogger.writeTrace("Querying for Contacts using WHERE clause: '" + clause + "'");
        return clause;
    }

    /**
     * Returns false when ungroupedFields is null or empty. Entries without '*' compare
     * case-insensitively. Entries with '*' are used as a Java regex through String.matches, which
     * is case-sensitive and must match the whole type: "com.*" matches "com.example" because '.'
     * and '*' are regex symbols.
     */
    private boolean matchesBlacklist(String accountType) {
        if (this.blacklist.ungroupedFields == null || this.blacklist.ungroupedFields.size() == 0) {
            return false;
        }
        Iterator it = this.blacklist.ungroupedFields.iterator();
        while (it.hasNext()) {
            String entry = (String) it.next();
            if (!entry.contains("*")) {
                if (entry.equalsIgnoreCase(accountType)) {
                    return true;
                }
            } else if (accountType.matches(entry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A raw contact counts as blacklisted when every group it belongs to is blacklisted
     * for its account type; without any group it depends on the undefined-group marker.
     */
    private boolean isRawContactBlacklisted(String rawContactId, String accountType) {
        // Reads the raw contact's entity rows limited to group_membership, where data1 holds the
        // group row id.
        Uri entityUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, Long.parseLong(rawContactId)), "entity");
        ContentResolver contentResolver = this.context.getContentResolver();
        String[] projection = new String[]{"data1"};
        String[] selectionArgs = new String[]{"vnd.android.cursor.item/group_membership"};
        Cursor query = contentResolver.query(entityUri, projection, "mimetype=?", selectionArgs, null);
        if (query != null) {
            try {
                if (query.getCount() == 0) {
                    List list = this.blacklist.groupedFields.get(accountType);
                    return list != null && list.contains("X-O3SIS-UNDEFINED");
                }
                while (query.moveToNext()) {
                    String groupId = query.getString(0);
                    List list = this.blacklist.groupedFields.get(accountType);
                    // One group not listed for the account type is enough to keep the raw contact.
                    if (list == null || !list.contains(groupId)) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                query.close();
            }
        }
        return false;
    }

    /**
     * Stores source_fields '#'-terminated, so entries a and b become "a#b#", and the version under
     * "version"; commit writes synchronously.
     */
    private void saveBlacklist(SyncFieldMapper syncFieldMapper) {
        StringBuffer stringBuffer = new StringBuffer();
        Iterator it = syncFieldMapper.source_fields.iterator();
        while (it.hasNext()) {
            stringBuffer.append((String) it.next()).append("#");
        }
        SharedPreferences.Editor edit = this.context.getSharedPreferences("pref_blacklist", Context.MODE_PRIVATE).edit();
        edit.putString("version", syncFieldMapper.name);
        edit.putString("blacklist", stringBuffer.toString());
        edit.commit();
    }

    /**
     * Maps lower-cased account type to lower-cased group title to group id, for visible groups
     * only. Untitled groups and groups without an account type are skipped, and a repeated title
     * within one account keeps the last id.
     */
    final Hashtable<String, Hashtable<String, String>> queryGroupsByAccount() {
        Hashtable<String, Hashtable<String, String>> hashtable = new Hashtable();
        String[] projection = new String[]{"_id", "title", "account_type"};
        Cursor query = this.context.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, projection, "group_visible=1", null, "account_type ASC");
        if (query != null) {
            while (query.moveToNext()) {
                String groupId = query.getString(0);
                String title = query.getString(1);
                if (title != null && query.getString(2) != null) {
                    title = title.toLowerCase();
                    String accountType = query.getString(2).toLowerCase();
                    if (!hashtable.containsKey(accountType)) {
                        hashtable.put(accountType, new Hashtable());
                    }
                    hashtable.get(accountType).put(title, groupId);
                }
            }
            query.close();
        }
        return hashtable;
    }
}
