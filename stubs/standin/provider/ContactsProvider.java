// Stand-in for the device's contacts database (ContactsContract provider, authority com.android.contacts), on SQLite.
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;

import java.util.ArrayList;

/**
 * Contacts, raw contacts and data rows (mimetype, data1..data15) as the app reads and writes them.
 * A raw contact insert creates its own contact. Deleting a raw contact (by selection, or all of a
 * contact through contacts/#) removes it with its data when it has no account, and otherwise only
 * marks it deleted and detaches it from its contact, as the device does until its sync adapter
 * purges it; a contact without raw contacts left is removed. raw_contacts/#/entity joins the raw
 * contact with its data rows. An aggregation exception KEEP_TOGETHER moves the first raw contact
 * into the contact of the second. Groups are inserted by whoever plays the device and read through
 * groups_summary. Register with
 * {@code Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY)}.
 */
public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACT_ID = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACT_ID = 4;
    private static final int RAW_CONTACT_ENTITY = 5;
    private static final int DATA = 6;
    private static final int DATA_ID = 7;
    private static final int GROUPS = 8;
    private static final int GROUPS_SUMMARY = 9;
    private static final int AGGREGATION_EXCEPTIONS = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(a, "raw_contacts/#/entity", RAW_CONTACT_ENTITY);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups_summary", GROUPS_SUMMARY);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onConfigure(SQLiteDatabase d) {
                d.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id) ON DELETE CASCADE,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0");
                for (int i = 1; i <= 14; i++) {
                    data.append(", data").append(i).append(" TEXT");
                }
                d.execSQL(data.append(", data15 BLOB)").toString());
                d.execSQL("CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type"
                        + " FROM data JOIN raw_contacts r ON data.raw_contact_id = r._id");
                d.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type, r.deleted AS deleted,"
                        + " data._id AS data_id, data.mimetype AS mimetype, data.is_primary AS is_primary,"
                        + " data.is_super_primary AS is_super_primary, data.data1 AS data1, data.data2 AS data2,"
                        + " data.data3 AS data3, data.data4 AS data4, data.data5 AS data5, data.data6 AS data6,"
                        + " data.data7 AS data7, data.data8 AS data8, data.data9 AS data9, data.data10 AS data10,"
                        + " data.data11 AS data11, data.data12 AS data12, data.data13 AS data13,"
                        + " data.data14 AS data14, data.data15 AS data15"
                        + " FROM raw_contacts r LEFT JOIN data ON data.raw_contact_id = r._id");
                d.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " account_name TEXT, account_type TEXT, group_visible INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case CONTACT_ID:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
            case CONTACTS:
                table = "contacts";
                break;
            case RAW_CONTACT_ID:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACT_ENTITY:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getPathSegments().get(1));
                table = "view_entities";
                break;
            case DATA_ID:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
            case DATA:
                table = "view_data";
                break;
            case GROUPS:
            case GROUPS_SUMMARY:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                db.beginTransaction();
                try {
                    // one contact per raw contact
                    v.put("contact_id", db.insertOrThrow("contacts", "_id", new ContentValues()));
                    id = db.insertOrThrow("raw_contacts", null, v);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            case DATA:
                id = db.insertOrThrow("data", null, v);
                break;
            case GROUPS:
                id = db.insertOrThrow("groups", null, v);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case DATA_ID:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
            case DATA:
                count = db.update("data", values, selection, selectionArgs);
                break;
            case AGGREGATION_EXCEPTIONS:
                count = 1;
                if (Integer.valueOf(AggregationExceptions.TYPE_KEEP_TOGETHER).equals(values.getAsInteger(AggregationExceptions.TYPE))) {
                    db.beginTransaction();
                    try {
                        db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?"
                                + " AND deleted = 0) WHERE _id = ? AND deleted = 0 AND EXISTS (SELECT 1 FROM raw_contacts"
                                + " WHERE _id = ? AND deleted = 0)", new Object[] {
                                values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2),
                                values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
                                values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2) });
                        removeEmptyContacts();
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CONTACT_ID:
                count = deleteRawContacts("contact_id = ?", new String[] { uri.getLastPathSegment() });
                break;
            case RAW_CONTACT_ID:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
            case RAW_CONTACTS:
                count = deleteRawContacts(selection, selectionArgs);
                break;
            case DATA_ID:
                selection = withId(selection, "_id");
                selectionArgs = withArg(selectionArgs, uri.getLastPathSegment());
            case DATA:
                count = db.delete("data", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        changed();
        return count;
    }

    /**
     * Raw contacts without an account go at once (their data rows with them); the others are
     * marked deleted and leave their contact.
     */
    private int deleteRawContacts(String selection, String[] selectionArgs) {
        String where = selection == null ? "" : "(" + selection + ") AND ";
        db.beginTransaction();
        try {
            int count = db.delete("raw_contacts", where + "account_type IS NULL", selectionArgs);
            ContentValues marked = new ContentValues();
            marked.put("deleted", 1);
            marked.putNull("contact_id");
            count += db.update("raw_contacts", marked, where + "deleted = 0", selectionArgs);
            removeEmptyContacts();
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    private void removeEmptyContacts() {
        db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)");
    }

    /** A batch is applied as one transaction, as on the device. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            changed();
        }
    }

    /**
     * The device tells every observer of the authority; Robolectric's resolver only reaches
     * observers of the notified URI and its descendants, and the app watches contacts.
     */
    private void changed() {
        if (!db.inTransaction()) {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }

    static String withId(String selection, String column) {
        return selection == null ? column + " = ?" : "(" + selection + ") AND " + column + " = ?";
    }

    static String[] withArg(String[] args, String arg) {
        if (args == null) {
            return new String[] { arg };
        }
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = arg;
        return all;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
