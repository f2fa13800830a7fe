package app.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.cylevan.core.mobile.util.StringUtil;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.datatypes.SyncItem;
import com.cylevan.core.syncml.utils.SerialFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Converts between the contacts provider rows and vCard 2.1 text with CRLF line endings. A contact
 * becomes one VCARD per raw contact, carrying the raw contact id as UID, so that an update coming
 * back can be routed to the raw contact it was built from.
 */
public final class ContactUtil {

    /**
     * Columns read from the data table. DATA15 holds the photo bytes and is read as a blob.
     */
    private static final String[] DATA_PROJECTION = new String[] { Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1,
            Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6, Data.DATA7, Data.DATA8, Data.DATA9,
            Data.DATA10, Data.DATA15 };

    /**
     * Property written for a raw contact that is to be removed from its contact.
     */
    private static final String DELETED = "X-O3SIS-DELETED";

    /**
     * Type codes and the TYPE parameter written for them. On parsing, the entry whose tokens match
     * exactly wins, else the one sharing most tokens (the smaller entry on a tie), else the
     * fallback code.
     */
    private static final int[] PHONE_CODES = { Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK,
            Phone.TYPE_FAX_WORK, Phone.TYPE_FAX_HOME, Phone.TYPE_PAGER, Phone.TYPE_OTHER, Phone.TYPE_CALLBACK,
            Phone.TYPE_CAR, Phone.TYPE_COMPANY_MAIN, Phone.TYPE_ISDN, Phone.TYPE_MAIN, Phone.TYPE_OTHER_FAX,
            Phone.TYPE_RADIO, Phone.TYPE_TELEX, Phone.TYPE_TTY_TDD, Phone.TYPE_WORK_MOBILE, Phone.TYPE_WORK_PAGER,
            Phone.TYPE_ASSISTANT, Phone.TYPE_MMS, Phone.TYPE_CUSTOM };
    private static final String[] PHONE_TYPES = { "HOME,VOICE", "VOICE,CELL", "WORK,VOICE", "WORK,FAX", "HOME,FAX",
            "VOICE,PAGER", "VOICE", "X-CALLBACK", "CAR", "X-COMPANY-MAIN", "ISDN", "PREF,VOICE", "FAX", "X-RADIO",
            "X-TELEX", "X-TTY-TDD", "WORK,CELL", "WORK,PAGER", "X-ASSISTANT", "MSG", "X-CUSTOM" };

    private static final int[] EMAIL_CODES = { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER, Email.TYPE_MOBILE,
            Email.TYPE_CUSTOM };
    private static final String[] EMAIL_TYPES = { "INTERNET,HOME", "INTERNET,WORK", "INTERNET", "INTERNET,CELL",
            "INTERNET,X-CUSTOM" };

    private static final int[] POSTAL_CODES = { StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_WORK,
            StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_CUSTOM };
    private static final String[] POSTAL_TYPES = { "HOME", "WORK", "", "X-CUSTOM" };

    private static final int[] WEBSITE_CODES = { Website.TYPE_HOMEPAGE, Website.TYPE_BLOG, Website.TYPE_PROFILE,
            Website.TYPE_HOME, Website.TYPE_WORK, Website.TYPE_FTP, Website.TYPE_OTHER, Website.TYPE_CUSTOM };
    private static final String[] WEBSITE_TYPES = { "", "X-BLOG", "X-PROFILE", "HOME", "WORK", "X-FTP", "X-OTHER",
            "X-CUSTOM" };

    private static final int[] NICKNAME_CODES = { Nickname.TYPE_DEFAULT, Nickname.TYPE_OTHER_NAME,
            Nickname.TYPE_MAIDEN_NAME, Nickname.TYPE_SHORT_NAME, Nickname.TYPE_INITIALS, Nickname.TYPE_CUSTOM };
    private static final String[] NICKNAME_TYPES = { "", "X-OTHER-NAME", "X-MAIDEN-NAME", "X-SHORT-NAME", "X-INITIALS",
            "X-CUSTOM" };

    private static final int[] ORGANIZATION_CODES = { Organization.TYPE_WORK, Organization.TYPE_OTHER,
            Organization.TYPE_CUSTOM };
    private static final String[] ORGANIZATION_TYPES = { "", "X-OTHER", "X-CUSTOM" };

    /**
     * Events other than birthdays and anniversaries are written as X-EVENT.
     */
    private static final int[] EVENT_CODES = { Event.TYPE_OTHER, Event.TYPE_CUSTOM };
    private static final String[] EVENT_TYPES = { "", "X-CUSTOM" };

    /**
     * IM protocols and the property that carries each.
     */
    private static final int[] IM_CODES = { Im.PROTOCOL_AIM, Im.PROTOCOL_MSN, Im.PROTOCOL_YAHOO, Im.PROTOCOL_SKYPE,
            Im.PROTOCOL_QQ, Im.PROTOCOL_GOOGLE_TALK, Im.PROTOCOL_ICQ, Im.PROTOCOL_JABBER, Im.PROTOCOL_NETMEETING,
            Im.PROTOCOL_CUSTOM };
    private static final String[] IM_NAMES = { "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ",
            "X-GOOGLE-TALK", "X-ICQ", "X-JABBER", "X-NETMEETING", "X-IM" };

    private ContactUtil() {
    }

    /**
     * Hash of a contact: every data row of its raw contacts, ordered by raw contact and row id, the
     * photo counted by its bytes. ContactDbHandler stores it after each item and compares it with
     * the table that ContactHashCalculator builds, so both use this one function. A contact without
     * rows hashes to 0.
     *
     * @param contactId
     *            The contact id.
     * @param resolver
     *            Resolver for the contacts provider.
     * @return The hash.
     */
    public static int computeHash(final String contactId, final ContentResolver resolver) {
        StringBuffer buff = new StringBuffer();
        Cursor c = resolver.query(Data.CONTENT_URI, DATA_PROJECTION, Data.CONTACT_ID + "=?",
                new String[] { contactId }, Data.RAW_CONTACT_ID + ", " + Data._ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // The last column is the photo blob, only read for photo rows.
                    for (int i = 0; i < DATA_PROJECTION.length - 1; i++) {
                        buff.append(c.getString(i)).append('|');
                    }
                    if (Photo.CONTENT_ITEM_TYPE.equals(c.getString(1))) {
                        buff.append(Arrays.hashCode(c.getBlob(DATA_PROJECTION.length - 1)));
                    }
                    buff.append('\n');
                }
            } finally {
                c.close();
            }
        }
        return buff.toString().hashCode();
    }

    /**
     * Builds the vCard text of the contact item.m_ClientID: one VCARD per raw contact that the
     * blacklist kept for it (BlacklistManager.rawContactsByContact), or per raw contact of the
     * contact if no list is held, ordered by the priority of their account (a raw contact without
     * account counts as the phone account; accounts without priority come last).
     *
     * @param context
     *            Context for the contacts provider.
     * @param item
     *            The item whose client id is the contact id.
     * @param accountPriorities
     *            Account to priority (0 first), may be null.
     * @param phoneAccount
     *            Account that stands for the phone's own contacts, may be null.
     * @return The vCard text.
     */
    public static String buildContact(final Context context, final SyncItem item,
            final Hashtable<String, Integer> accountPriorities, final String phoneAccount) {
        ContentResolver resolver = context.getContentResolver();
        List rawContacts = null;
        if (BlacklistManager.instance != null && BlacklistManager.instance.rawContactsByContact != null) {
            rawContacts = (List) BlacklistManager.instance.rawContactsByContact.get(item.m_ClientID);
        }
        if (rawContacts == null) {
            rawContacts = new ArrayList();
            Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID,
                    RawContacts.ACCOUNT_TYPE }, RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0",
                    new String[] { item.m_ClientID }, RawContacts._ID);
            if (c != null) {
                while (c.moveToNext()) {
                    rawContacts.add(new KeyValuePair(c.getString(0), c.getString(1)));
                }
                c.close();
            }
        }

        // stable insertion sort by account priority
        Vector<KeyValuePair> ordered = new Vector<KeyValuePair>();
        for (int i = 0; i < rawContacts.size(); i++) {
            KeyValuePair raw = (KeyValuePair) rawContacts.get(i);
            int priority = accountPriority(raw.value, accountPriorities, phoneAccount);
            int pos = ordered.size();
            while (pos > 0 && accountPriority(ordered.elementAt(pos - 1).value, accountPriorities,
                    phoneAccount) > priority) {
                pos--;
            }
            ordered.insertElementAt(raw, pos);
        }

        StringBuffer vcard = new StringBuffer();
        for (int i = 0; i < ordered.size(); i++) {
            appendRawContact(resolver, ordered.elementAt(i).key, vcard);
        }
        return vcard.toString();
    }

    private static int accountPriority(final String accountType, final Hashtable<String, Integer> accountPriorities,
            final String phoneAccount) {
        String account = accountType != null ? accountType : phoneAccount;
        if (accountPriorities == null || account == null || accountPriorities.get(account) == null) {
            return Integer.MAX_VALUE;
        }
        return accountPriorities.get(account).intValue();
    }

    /**
     * Appends one VCARD for a raw contact. N is always written (empty without a name row), because
     * a batch without a name cannot be added or updated.
     */
    private static void appendRawContact(final ContentResolver resolver, final String rawId, final StringBuffer vcard) {
        String name = ";;;;";
        String displayName = null;
        byte[] photo = null;
        int orgCount = 0;
        StringBuffer body = new StringBuffer();

        Cursor c = resolver.query(Data.CONTENT_URI, DATA_PROJECTION, Data.RAW_CONTACT_ID + "=?",
                new String[] { rawId }, Data._ID);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String mime = c.getString(c.getColumnIndex(Data.MIMETYPE));
                    String data1 = c.getString(c.getColumnIndex(Data.DATA1));
                    String label = c.getString(c.getColumnIndex(Data.DATA3));
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
                        name = escape(c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME))) + ";"
                                + escape(c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME))) + ";"
                                + escape(c.getString(c.getColumnIndex(StructuredName.MIDDLE_NAME))) + ";"
                                + escape(c.getString(c.getColumnIndex(StructuredName.PREFIX))) + ";"
                                + escape(c.getString(c.getColumnIndex(StructuredName.SUFFIX)));
                        displayName = c.getString(c.getColumnIndex(StructuredName.DISPLAY_NAME));
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
                        appendTyped("TEL", typeOf(c), PHONE_CODES, PHONE_TYPES, label, data1, body);
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
                        appendTyped("EMAIL", typeOf(c), EMAIL_CODES, EMAIL_TYPES, label, data1, body);
                    } else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
                        // pobox;extended;street;city;region;postcode;country
                        String adr = component(c.getString(c.getColumnIndex(StructuredPostal.POBOX))) + ";"
                                + component(c.getString(c.getColumnIndex(StructuredPostal.NEIGHBORHOOD))) + ";"
                                + component(c.getString(c.getColumnIndex(StructuredPostal.STREET))) + ";"
                                + component(c.getString(c.getColumnIndex(StructuredPostal.CITY))) + ";"
                                + component(c.getString(c.getColumnIndex(StructuredPostal.REGION))) + ";"
                                + component(c.getString(c.getColumnIndex(StructuredPostal.POSTCODE))) + ";"
                                + component(c.getString(c.getColumnIndex(StructuredPostal.COUNTRY)));
                        appendTyped("ADR", typeOf(c), POSTAL_CODES, POSTAL_TYPES, label, adr, body);
                    } else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
                        int protocol = c.isNull(c.getColumnIndex(Im.PROTOCOL)) ? Im.PROTOCOL_CUSTOM : c.getInt(c
                                .getColumnIndex(Im.PROTOCOL));
                        String property = IM_NAMES[IM_NAMES.length - 1];
                        for (int i = 0; i < IM_CODES.length; i++) {
                            if (IM_CODES[i] == protocol) {
                                property = IM_NAMES[i];
                            }
                        }
                        appendProperty(property + labelParam(label), data1, body);
                    } else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
                        appendProperty("NOTE", data1, body);
                    } else if (Website.CONTENT_ITEM_TYPE.equals(mime)) {
                        appendTyped("URL", typeOf(c), WEBSITE_CODES, WEBSITE_TYPES, label, data1, body);
                    } else if (Nickname.CONTENT_ITEM_TYPE.equals(mime)) {
                        appendTyped("NICKNAME", typeOf(c), NICKNAME_CODES, NICKNAME_TYPES, label, data1, body);
                    } else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
                        // Company and title of one row share the group X-O3SIS-n.
                        orgCount++;
                        String title = c.getString(c.getColumnIndex(Organization.TITLE));
                        if (data1 != null && data1.length() > 0) {
                            appendTyped("X-O3SIS-" + orgCount + ".ORG", typeOf(c), ORGANIZATION_CODES,
                                    ORGANIZATION_TYPES, label, data1, body);
                        }
                        if (title != null && title.length() > 0) {
                            appendTyped("X-O3SIS-" + orgCount + ".TITLE", typeOf(c), ORGANIZATION_CODES,
                                    ORGANIZATION_TYPES, label, title, body);
                        }
                    } else if (Event.CONTENT_ITEM_TYPE.equals(mime)) {
                        int type = typeOf(c);
                        if (type == Event.TYPE_BIRTHDAY) {
                            appendProperty("BDAY", data1, body);
                        } else if (type == Event.TYPE_ANNIVERSARY) {
                            appendProperty("X-ANNIVERSARY", data1, body);
                        } else {
                            appendTyped("X-EVENT", typeOf(c), EVENT_CODES, EVENT_TYPES, label, data1, body);
                        }
                    } else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
                        photo = c.getBlob(c.getColumnIndex(Photo.PHOTO));
                    }
                }
            } finally {
                c.close();
            }
        }

        vcard.append("BEGIN:VCARD").append("\r\n");
        vcard.append("VERSION:2.1").append("\r\n");
        vcard.append("UID:").append(rawId).append("\r\n");
        appendProperty("N", name, vcard);
        if (displayName != null && displayName.length() > 0) {
            appendProperty("FN", displayName, vcard);
        }
        vcard.append(body);
        if (photo != null && photo.length > 0) {
            String[] encoded = SerialFormat.encode("PHOTO", photo, photo.length, false);
            // a base64 value ends with an empty line
            vcard.append(encoded[0]).append(':').append(encoded[1]).append("\r\n").append("\r\n");
        }
        vcard.append("END:VCARD").append("\r\n");
    }

    /**
     * The TYPE column (DATA2) of a data row; 0 (custom) when empty.
     */
    private static int typeOf(final Cursor c) {
        int index = c.getColumnIndex(Data.DATA2);
        return c.isNull(index) ? 0 : c.getInt(index);
    }

    /**
     * Writes one NAME:VALUE line ending in CRLF from the pair returned by SerialFormat.encode.
     */
    private static void appendProperty(final String name, final String value, final StringBuffer buff) {
        String encoded[] = SerialFormat.encode(name, value);
        buff.append(encoded[0]);
        buff.append(':');
        buff.append(encoded[1]);
        buff.append("\r\n");
    }

    /**
     * Writes a property with the TYPE parameter of its type code (none for an empty entry) and its
     * label, if any. Empty values are skipped.
     */
    private static void appendTyped(final String name, final int code, final int[] codes, final String[] types,
            final String label, final String value, final StringBuffer buff) {
        if (value == null || value.length() == 0) {
            return;
        }
        String type = "";
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == code) {
                type = types[i];
                break;
            }
        }
        appendProperty(name + (type.length() > 0 ? ";TYPE=" + type : "") + labelParam(label), value, buff);
    }

    /**
     * X-LABEL parameter; characters that would end the parameter are left out.
     */
    private static String labelParam(final String label) {
        if (label == null || label.length() == 0) {
            return "";
        }
        return ";X-LABEL=" + label.replaceAll("[;:,\r\n]", "");
    }

    /**
     * Name part with '\' and ';' escaped, so the parts can be split at unescaped ';'.
     */
    private static String escape(final String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;");
    }

    /**
     * Address part; the reader splits the address at every ';', so one inside a part becomes ','.
     */
    private static String component(final String value) {
        return value == null ? "" : value.replace(';', ',');
    }

    /**
     * Parses vCard text into one VCardContact per VCARD, with every list set. UID gives the raw
     * contact id (rawContactId) and X-O3SIS-DELETED marks a raw contact to remove (deleted).
     *
     * @param vcard
     *            The vCard text.
     * @return The batches, in text order.
     */
    public static ArrayList<VCardContact> parseBatches(final String vcard) {
        ArrayList<VCardContact> batches = new ArrayList<VCardContact>();
        VCardContact batch = null;
        Vector<String> lines = unfold(vcard);
        for (int l = 0; l < lines.size(); l++) {
            String[] pair = StringUtil.split(lines.elementAt(l), ':', 2);
            if (pair.length != 2) {
                continue;
            }
            String[] params = StringUtil.split(pair[0], ';', -1);
            String name = params[0].trim().toUpperCase();
            String group = null;
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                group = name.substring(0, dot);
                name = name.substring(dot + 1);
            }

            if (name.equals("BEGIN") && pair[1].trim().equalsIgnoreCase("VCARD")) {
                batch = new VCardContact();
                batch.phones = new Vector<VCardProperty>();
                batch.postalAddresses = new Vector<VCardProperty>();
                batch.websites = new Vector<VCardProperty>();
                batch.events = new Vector<VCardProperty>();
                batch.notes = new Vector<VCardProperty>();
                batch.ims = new Vector<VCardProperty>();
                batch.nicknames = new Vector<VCardProperty>();
                batch.emails = new Vector<VCardProperty>();
                batch.titles = new Vector<VCardProperty>();
                batch.organizations = new Vector<VCardProperty>();
                batches.add(batch);
                continue;
            }
            if (batch == null) {
                continue;
            }
            if (name.equals("END")) {
                batch = null;
                continue;
            }

            Vector<String> types = new Vector<String>();
            String label = null;
            String charset = null;
            String encoding = null;
            for (int i = 1; i < params.length; i++) {
                String[] kv = StringUtil.split(params[i], '=', 2);
                if (kv.length == 0) {
                    continue;
                }
                String key = kv[0].trim().toUpperCase();
                if (kv.length == 1) {
                    // vCard 2.1 also writes bare parameters, e.g. TEL;WORK;VOICE
                    if (key.equals("QUOTED-PRINTABLE") || key.equals("BASE64")) {
                        encoding = key;
                    } else {
                        addTokens(types, key);
                    }
                } else if (key.equals("TYPE")) {
                    addTokens(types, kv[1]);
                } else if (key.equals("CHARSET")) {
                    charset = kv[1];
                } else if (key.equals("ENCODING")) {
                    encoding = kv[1];
                } else if (key.equals("X-LABEL")) {
                    label = kv[1];
                }
            }
            String value = pair[1];
            if (charset != null || encoding != null) {
                // Only the value is taken from SerialFormat: it also strips TYPE from the label.
                value = SerialFormat.decode("V" + (charset != null ? ";CHARSET=" + charset : "")
                        + (encoding != null ? ";ENCODING=" + encoding : ""), value)[1];
            }

            if (name.equals("N")) {
                batch.name = value;
            } else if (name.equals("UID")) {
                batch.rawContactId = value.trim().length() > 0 ? value.trim() : null;
            } else if (name.equals(DELETED)) {
                batch.deleted = true;
            } else if (name.equals("TEL")) {
                batch.phones.add(status(typeCode(types, PHONE_CODES, PHONE_TYPES, Phone.TYPE_OTHER), value, null,
                        label));
            } else if (name.equals("EMAIL")) {
                batch.emails.add(status(typeCode(types, EMAIL_CODES, EMAIL_TYPES, Email.TYPE_OTHER), value, null,
                        label));
            } else if (name.equals("ADR")) {
                batch.postalAddresses.add(status(typeCode(types, POSTAL_CODES, POSTAL_TYPES, StructuredPostal.TYPE_OTHER),
                        value, null, label));
            } else if (name.equals("NOTE")) {
                batch.notes.add(status(0, value, null, label));
            } else if (name.equals("URL")) {
                batch.websites.add(status(typeCode(types, WEBSITE_CODES, WEBSITE_TYPES, Website.TYPE_HOMEPAGE), value,
                        null, label));
            } else if (name.equals("NICKNAME")) {
                batch.nicknames.add(status(typeCode(types, NICKNAME_CODES, NICKNAME_TYPES, Nickname.TYPE_DEFAULT),
                        value, null, label));
            } else if (name.equals("ORG")) {
                batch.organizations.add(status(typeCode(types, ORGANIZATION_CODES, ORGANIZATION_TYPES,
                        Organization.TYPE_WORK), value, group, label));
            } else if (name.equals("TITLE")) {
                batch.titles.add(status(typeCode(types, ORGANIZATION_CODES, ORGANIZATION_TYPES,
                        Organization.TYPE_WORK), value, group, label));
            } else if (name.equals("BDAY")) {
                batch.events.add(status(Event.TYPE_BIRTHDAY, value.trim(), null, label));
            } else if (name.equals("X-ANNIVERSARY")) {
                batch.events.add(status(Event.TYPE_ANNIVERSARY, value.trim(), null, label));
            } else if (name.equals("X-EVENT")) {
                batch.events.add(status(typeCode(types, EVENT_CODES, EVENT_TYPES, Event.TYPE_OTHER), value.trim(),
                        null, label));
            } else if (name.equals("PHOTO")) {
                if (encoding != null && (encoding.equalsIgnoreCase("BASE64") || encoding.equalsIgnoreCase("B"))) {
                    batch.photo = SyncMLClient.getInstance().getCryptoHandler().base64decode(value);
                }
            } else {
                for (int i = 0; i < IM_NAMES.length; i++) {
                    if (IM_NAMES[i].equals(name)) {
                        batch.ims.add(status(IM_CODES[i], value, null, label));
                    }
                }
            }
        }
        return batches;
    }

    private static VCardProperty status(final int code, final String text, final String group, final String label) {
        VCardProperty sc = new VCardProperty(code, text, group);
        sc.label = label;
        return sc;
    }

    private static void addTokens(final Vector<String> types, final String list) {
        String[] tokens = StringUtil.split(list, ',', 0);
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i].trim().toUpperCase();
            if (token.length() > 0 && !types.contains(token)) {
                types.add(token);
            }
        }
    }

    /**
     * Type code for the TYPE tokens: the entry with exactly these tokens, else the entry sharing
     * most tokens with them (the smaller entry, then the earlier one, on a tie), else the fallback.
     */
    private static int typeCode(final Vector<String> tokens, final int[] codes, final String[] types,
            final int fallback) {
        int best = -1;
        int bestScore = 0;
        int bestSize = 0;
        for (int i = 0; i < types.length; i++) {
            String[] entry = StringUtil.split(types[i], ',', 0);
            int score = 0;
            for (int j = 0; j < entry.length; j++) {
                if (tokens.contains(entry[j])) {
                    score++;
                }
            }
            if (score == entry.length && score == tokens.size()) {
                return codes[i];
            }
            if (score > bestScore || (score > 0 && score == bestScore && entry.length < bestSize)) {
                best = i;
                bestScore = score;
                bestSize = entry.length;
            }
        }
        return best >= 0 ? codes[best] : fallback;
    }

    /**
     * Splits the text into logical lines: a line starting with a space or tab continues the one
     * before (the CRLF and that one character are dropped), and a quoted-printable value ending in
     * '=' continues on the next line (soft line break).
     */
    private static Vector<String> unfold(final String text) {
        Vector<String> lines = new Vector<String>();
        String[] raw = text.split("\r\n|\r|\n");
        StringBuffer current = null;
        for (int i = 0; i < raw.length; i++) {
            String line = raw[i];
            if (current != null && line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                current.append(line.substring(1));
                continue;
            }
            if (current != null && current.length() > 0 && current.charAt(current.length() - 1) == '=') {
                int colon = current.indexOf(":");
                if (colon > 0 && current.substring(0, colon).toUpperCase().indexOf("QUOTED-PRINTABLE") >= 0) {
                    current.setLength(current.length() - 1);
                    current.append(line);
                    continue;
                }
            }
            if (current != null) {
                lines.add(current.toString());
            }
            current = new StringBuffer(line);
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }
}
