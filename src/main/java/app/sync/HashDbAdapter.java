package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.nfc.FormatException;

public final class HashDbAdapter {
	public SQLiteDatabase database;
	private Context context;
	public HashDbHelper helper;

	public HashDbAdapter(Context context) {
		this.context = context;
		this.helper = new HashDbHelper(this.context);
	}

	/**
	 * Used to open the database of hashes. If the database is already opened,
	 * it is closed together with its helper before being reopened.
	 * 
	 * @return this adapter
	 */
	public final HashDbAdapter open() {
		// Reopening closes the old handle and the helper first. Errors while closing are
		// swallowed, so open() still returns a fresh writable database.
		if (this.database != null && database.isOpen()) {
			try {
				database.close();
				helper.close();
			} catch (Exception e) {
			}
		}
		this.database = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Method used to insert a hash for the given id into the given table
	 */
	public final long insertHash(int conID, int hash, String table) {
		final ContentValues initialValues = new ContentValues();
		initialValues.put("conID", conID);
		initialValues.put("hash", hash);
		// The table name is passed through unchecked. It must be one of the tables HashDbHelper
		// creates. Returns the new row id, or -1 on error.
		return this.database.insert(table, null, initialValues);
	}

	/**
	 * This method used to get all the hashes associated with the entries stored
	 * in the given table of the sqlite database.
	 */
	public final Cursor queryAll(String table) {
		return this.database.query(table, new String[] { "_id",
				"conID", "hash" }, null, null, null, null,
				null);
	}

	/**
	 * This method is used to get the hash associated with a particular entry
	 * (decision made through a query with the conID), or -1 if none is found
	 */
	public final int getHash(int conID, String table) {
		// Distinct lookup by conID. If several rows share a conID, the first one returned wins.
		final Cursor mCursor = this.database.query(true, table,
				new String[] { "_id", "conID",
						"hash" }, "conID" + "=?",
				new String[] { String.valueOf(conID) }, null, null, null, null);
		// The cursor is always closed. A read error is logged and gives -1, the same as no row, so
		// a stored hash of -1 looks like a missing one.
		if (mCursor != null) {
			try {
				if (mCursor.getCount() > 0) {
					mCursor.moveToFirst();
					return mCursor.getInt(mCursor.getColumnIndex("hash"));
				}
			} catch (Exception e) {
				AppLogger.writeTrace("HashDbAdapter.getHash Exception while getting hash");
			} finally {
				mCursor.close();
			}
		}
		return -1;
	}

	/**
	 * Method used to update a hash stored in the database
	 */
	public final boolean updateHash(int conID, int hash, String table) {
		final ContentValues args = new ContentValues();
		args.put("conID", conID);
		args.put("hash", hash);
		// Only existing rows are changed. False means no row has this conID, so new ids must go
		// through insertHash.
		return this.database.update(table, args, "conID" + "=?",
				new String[] { String.valueOf(conID) }) > 0;
	}

	public HashDbAdapter() {
	}

	/**
	 * Two hex digits make one byte, and an odd trailing digit is dropped: "0A1" gives one byte,
	 * 0x0A. Null or fewer than two characters gives null. A non-hex digit throws
	 * NumberFormatException.
	 */
	public static byte[] hexToBytes(String string) {
		byte[] bytes;

		if (string == null) {
			return null;
		}

		if (string.length() < 2) {
			return null;
		} else {
			bytes = new byte[string.length() / 2];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) Integer.parseInt(
						string.substring(i * 2, (i * 2) + 2), 16);
			}
			return bytes;
		}
	}

	/**
	 * Parse an Hexadecimal String into a byte array
	 * 
	 * @param hexString
	 *            the Hexadecimal String
	 * @return the byte[] resulting of the parsing
	 * @throws FormatException
	 *             If the String is not valid
	 */
	public static byte[] parseHexString(String hexString) throws FormatException {
		int high, low = 0;
		byte[] sc = null;
		// Null or empty input returns null, not an empty array. An odd trailing digit is ignored:
		// "ABC" gives {(byte) 0xAB}.
		if (hexString != null && hexString.length() > 0) {
			sc = new byte[hexString.length() / 2];
			try {
				for (int i = 0; i < hexString.length() - 1; i = i + 2) {
					high = Integer.parseInt(hexString.substring(i, i + 1), 16) << 4 & 0xf0;
					low = Integer.parseInt(hexString.substring(i + 1, i + 2), 16) & 0x0f;
					int value = high | low;
					// Values 128 to 255 map into the negative byte range, e.g. 0xAB = 171 is
					// stored as -85.
					if (value < 128)
						sc[i >> 1] = (byte) value;
					else
						sc[i >> 1] = (byte) (value - 256);
				}
			} catch (IndexOutOfBoundsException e) {
				throw new FormatException("Check the format of the hexaString, error while converting an hexadecimal string into a byte array");
			} catch (NumberFormatException e) {
				throw new FormatException("Check the number of the hexaString, error while converting an hexadecimal string into a byte array");
			}
		}
		return sc;
	}

	/**
	 * Replaces a leading "00" of the phone number with "+", unless the country
	 * code of the selected profile itself starts with "00"
	 * 
	 * @param context
	 * 
	 * @param phoneNumber
	 *            the phone number
	 * @return the converted phone number
	 */
	public static String normalizePhoneNumber(Context context,
			String phoneNumber) {
		final String curentCountryCode = SsoPreferences
				.getCountryCode(context, ProfileManager.getInstance(context)
						.getSelectedProfile());

		// phoneNumber and the profile's country code must not be null. Only the first "00" is
		// replaced: "0044123" becomes "+44123".
		if (phoneNumber.startsWith("00")
				&& !curentCountryCode.startsWith("00")) {
			return phoneNumber.replaceFirst("00", "+");
		} else {
			return phoneNumber;
		}
	}

	/**
	 * Schema version 2. A fresh install gets both hash tables from onCreate.
	 */
	static final class HashDbHelper extends SQLiteOpenHelper {
		HashDbHelper(Context context) {
			super(context, "O3SISSyncMLHashes", null, 2);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			db.execSQL("create table O3SISContactHashes (_id integer primary key autoincrement, conID integer not null, hash integer not null);");
			db.execSQL("create table O3SISAppointmentHashes(_id integer primary key autoincrement, conID integer not null, hash integer not null);");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the 1-to-2 upgrade is handled, and it adds just the appointment table. A
			// version-1 database must already hold the contact table.
			if ((oldVersion == 1) && (newVersion == 2)) {
				// Appointments
				db.execSQL("create table O3SISAppointmentHashes(_id integer primary key autoincrement, conID integer not null, hash integer not null);");
			}
		}
	}
}
