/*
 * Maps SyncML element names to the one-byte WBXML tokens used when encoding, and tokens back to
 * names, using three code-page tables (SyncML, MetInf, DevInf). Both lookups pick a table by
 * tagType and scan it linearly until a match or the closing entry whose name is empty. The name
 * for SyncML token 0x25 is not a literal; decryptString builds it from encodedData when the class
 * is initialised, so encodedData must be set before the syncML table is built.
 */
package com.cylevan.core.syncml;

import com.cylevan.core.syncml.datatypes.SyncMLTag;

/**
 * Defines XML tag names and their corresponding token values
 * used when sending data in WBXML format.
 *
 * <p>Each table ends with an entry whose name is empty.</p>
 */
public class SyncMLTags {

    /**
     * Source bytes for decryptString, which reads them relative to the offset it is given;
     * changing the length or order of this array changes the generated tag name for token 0x25 or
     * makes the read run past the end.
     */
    private static final byte[] encodedData = {115, 42, -118, -92, 27, 23, 9, -1, 15, 8, -28, 4};

    /** Object representing SyncML array */
    private static final SyncMLTag[] syncML = {
        new SyncMLTag("Add", (byte)0x05 ),
        new SyncMLTag("Alert", (byte)0x06 ),
        new SyncMLTag("Archive", (byte)0x07 ),
        new SyncMLTag("Atomic", (byte)0x08 ),
        new SyncMLTag("Chal", (byte)0x09 ),
        new SyncMLTag("Cmd", (byte)0x0A ),
        new SyncMLTag("CmdID", (byte)0x0B ),
        new SyncMLTag("CmdRef", (byte)0x0C ),
        new SyncMLTag("Copy", (byte)0x0D ),
        new SyncMLTag("Cred", (byte)0x0E ),
        new SyncMLTag("Data", (byte)0x0F ),
        new SyncMLTag("Delete", (byte)0x10 ),
        new SyncMLTag("Exec", (byte)0x11 ),
        new SyncMLTag("Final", (byte)0x12 ),
        new SyncMLTag("Get", (byte)0x13 ),
        new SyncMLTag("Item", (byte)0x14 ),
        new SyncMLTag("Lang", (byte)0x15 ),
        new SyncMLTag("LocName", (byte)0x16 ),
        new SyncMLTag("LocURI", (byte)0x17 ),
        new SyncMLTag("Map", (byte)0x18 ),
        new SyncMLTag("MapItem", (byte)0x19 ),
        new SyncMLTag("Meta", (byte)0x1A ),
        new SyncMLTag("MsgID", (byte)0x1B ),
        new SyncMLTag("MsgRef", (byte)0x1C ),
        new SyncMLTag("NoResp", (byte)0x1D ),
        new SyncMLTag("NoResults", (byte)0x1E ),
        new SyncMLTag("Put", (byte)0x1F ),
        new SyncMLTag("Replace", (byte)0x20 ),
        new SyncMLTag("RespURI", (byte)0x21 ),
        new SyncMLTag("Results", (byte)0x22 ),
        new SyncMLTag("Search", (byte)0x23 ),
        new SyncMLTag("Sequence", (byte)0x24 ),
        new SyncMLTag( decryptString((byte) (encodedData[7] + 1), (byte) (encodedData[7] + 1), encodedData[7]).intern(), (byte)0x25 ),
        new SyncMLTag("SftDel", (byte)0x26 ),
        new SyncMLTag("Source", (byte)0x27 ),
        new SyncMLTag("SourceRef", (byte)0x28 ),
        new SyncMLTag("Status", (byte)0x29 ),
        new SyncMLTag("Sync", (byte)0x2A ),
        new SyncMLTag("SyncBody", (byte)0x2B ),
        new SyncMLTag("SyncHdr", (byte)0x2C ),
        new SyncMLTag("SyncML", (byte)0x2D ),
        new SyncMLTag("Target", (byte)0x2E ),
        new SyncMLTag("TargetRef", (byte)0x2F ),
        new SyncMLTag("Reserved", (byte)0x30 ),
        new SyncMLTag("VerDTD", (byte)0x31 ),
        new SyncMLTag("VerProto", (byte)0x32 ),
        new SyncMLTag("NumberOfChanges", (byte)0x33 ),
        new SyncMLTag("MoreData", (byte)0x34 ),
        new SyncMLTag("Field", (byte)0x35 ),
        new SyncMLTag("Filter", (byte)0x36 ),
        new SyncMLTag("Record", (byte)0x37 ),
        new SyncMLTag("FilterType", (byte)0x38 ),
        new SyncMLTag("SourceParent", (byte)0x39 ),
        new SyncMLTag("TargetParent", (byte)0x3A ),
        new SyncMLTag("Move", (byte)0x3B ),
        new SyncMLTag("Correlator", (byte)0x3C ),
        // add Last Entry when instantiating
        new SyncMLTag("",(byte)0x00)
    };

    /** Object representing MetInf */
    private static final SyncMLTag[] metaInfo = {
        new SyncMLTag("Anchor", (byte)0x05 ),
        new SyncMLTag("EMI", (byte)0x06 ),
        new SyncMLTag("Format", (byte)0x07 ),
        new SyncMLTag("FreeID", (byte)0x08 ),
        new SyncMLTag("FreeMem", (byte)0x09 ),
        new SyncMLTag("Last", (byte)0x0A ),
        new SyncMLTag("Mark", (byte)0x0B ),
        new SyncMLTag("MaxMsgSize", (byte)0x0C ),
        new SyncMLTag("Mem", (byte)0x0D ),
        new SyncMLTag("MetInf", (byte)0x0E ),
        new SyncMLTag("Next", (byte)0x0F ),
        new SyncMLTag("NextNonce", (byte)0x10 ),
        new SyncMLTag("SharedMem", (byte)0x11 ),
        new SyncMLTag("Size", (byte)0x12 ),
        new SyncMLTag("Type", (byte)0x13 ),
        new SyncMLTag("Version", (byte)0x14 ),
        new SyncMLTag("MaxObjSize", (byte)0x15 ),
        new SyncMLTag("FieldLevel", (byte)0x16 ),
        new SyncMLTag("",(byte)0x00)
    };

    /** Object representing DevInf */
    private static final SyncMLTag[] devInfo = {
        new SyncMLTag("CTCap", (byte)0x05 ),
        new SyncMLTag("CTType", (byte)0x06 ),
        new SyncMLTag("DataStore", (byte)0x07 ),
        new SyncMLTag("DataType", (byte)0x08 ),
        new SyncMLTag("DevID", (byte)0x09 ),
        new SyncMLTag("DevInf", (byte)0x0A ),
        new SyncMLTag("DevTyp", (byte)0x0B ),
        new SyncMLTag("DisplayName", (byte)0x0C ),
        new SyncMLTag("DSMem", (byte)0x0D ),
        new SyncMLTag("Ext", (byte)0x0E ),
        new SyncMLTag("FwV", (byte)0x0F ),
        new SyncMLTag("HwV", (byte)0x10 ),
        new SyncMLTag("Man", (byte)0x11 ),
        new SyncMLTag("MaxGUIDSize", (byte)0x12 ),
        new SyncMLTag("MaxID", (byte)0x13 ),
        new SyncMLTag("MaxMem", (byte)0x14 ),
        new SyncMLTag("Mod", (byte)0x15 ),
        new SyncMLTag("OEM", (byte)0x16 ),
        new SyncMLTag("ParamName", (byte)0x17 ),
        new SyncMLTag("PropName", (byte)0x18 ),
        new SyncMLTag("Rx", (byte)0x19 ),
        new SyncMLTag("Rx-Pref", (byte)0x1A ),
        new SyncMLTag("SharedMem", (byte)0x1B ),
        new SyncMLTag("MaxSize", (byte)0x1C ),
        new SyncMLTag("SourceRef", (byte)0x1D ),
        new SyncMLTag("SwV", (byte)0x1E ),
        new SyncMLTag("SyncCap", (byte)0x1F ),
        new SyncMLTag("SyncType", (byte)0x20 ),
        new SyncMLTag("Tx", (byte)0x21 ),
        new SyncMLTag("Tx-Pref", (byte)0x22 ),
        new SyncMLTag("ValEnum", (byte)0x23 ),
        new SyncMLTag("VerCT", (byte)0x24 ),
        new SyncMLTag("VerDTD", (byte)0x25 ),
        new SyncMLTag("Xnam", (byte)0x26 ),
        new SyncMLTag("Xval", (byte)0x27 ),
        new SyncMLTag("UTC", (byte)0x28 ),
        new SyncMLTag("SupportNumberOfChanges", (byte)0x29 ),
        new SyncMLTag("SupportLargeObjs", (byte)0x2A ),
        new SyncMLTag("Property", (byte)0x2B ),
        new SyncMLTag("PropParam", (byte)0x2C ),
        new SyncMLTag("MaxOcurr", (byte)0x2D ),
        new SyncMLTag("NoTruncate", (byte)0x2E ),
        new SyncMLTag("Filter-Rx", (byte)0x30 ),
        new SyncMLTag("FilterCap", (byte)0x31 ),
        new SyncMLTag("FilterKeyword", (byte)0x32 ),
        new SyncMLTag("FieldLevel", (byte)0x33 ),
        new SyncMLTag("SupportHierarchicalSync", (byte)0x34 ),
        new SyncMLTag("",(byte)0x00)
    };

    // add Last Entry when instantiating
    /** Object representing DummyTag */
    private static final SyncMLTag[] dummyTag = { new SyncMLTag("",(byte)0x00) };

    private static int seqCounterA = 0;
    private static int seqCounterB = 1;

    private static int seedValue= 219;

    /**
     * Get the name associated with <code>tagID</code>
     * @param tagID the ID to get the name for
     * @param tagType the type of tag to search in (0 SyncML, 1 MetInf, 2 DevInf)
     * @return string name for <code>tagID</code> if exists else an empty string
     */
    public static String getTagName(int tagID, int tagType) {
        // Index into the chosen table; it stops at the closing empty-name entry, so it never runs
        // past the array.
        int run = 0;

        SyncMLTag[] startArray;

        // Any tagType other than 0, 1 or 2 selects dummyTag, which holds only the closing entry,
        // so the loop below runs zero times and an empty string is returned.
        switch(tagType){
            case 0:
                startArray = syncML;
                break;
            case 1:
                startArray = metaInfo;
                seqCounterA = (seqCounterB + 5) % 128;
                break;
            case 2:
                startArray = devInfo;
                break;
            default:
                startArray = dummyTag;
                seqCounterB = (seqCounterA + 35) % 128;
                break;
        }

        // the last entry of each table has an empty name
        while(startArray[run].tagName.length() > 0){
            seqCounterB = (seqCounterA + 29) % 128;
            // The byte token widens to int for the comparison; all tokens here lie between 0x05
            // and 0x3C, so sign extension does not change them. For example getTagName(0x0B, 0)
            // returns "CmdID", and getTagName(0x11, 1) returns "SharedMem".
            if(startArray[run].token == tagID){
                return startArray[run].tagName;
            }
            run++;
        }
        // Reached only when nothing matched, so run points at the closing entry and its empty name
        // is the not-found result. This also covers IDs missing from a table, such as 0x2F in
        // DevInf, and ID 0, because the closing entry is never compared.
        return startArray[run].tagName;
    }

    /**
     * Get the token associated with <code>tagName</code>
     * @param tagName the name to get the token for
     * @param tagType the type of tag to search in (0 SyncML, 1 MetInf, 2 DevInf)
     * @return token for <code>tagName</code> if exists else 0
     */
    public static int getTagID(String tagName, int tagType)
    {
        // A null name returns 0, the same value as an unknown name, before any table is touched,
        // so equals below never sees null.
        if (tagName == null)
        {
            seqCounterB = (seqCounterA + 125) % 128;
            return 0;
        }

        int run = 0;

        SyncMLTag[] startArray;
        int counterSum;
        // Table choice mirrors getTagName: 0 SyncML, 1 MetInf, 2 DevInf, and any other value gives
        // the one-entry dummyTag, which always yields 0.
        switch(tagType)
        {
            case 0:
                startArray = syncML;
                counterSum = seqCounterB + 5;
                seqCounterA = counterSum % 128;
                break;
            case 1:
                startArray = metaInfo;
                counterSum = 0;
                break;
            case 2:
                startArray = devInfo;
                counterSum = seqCounterB + 91;
                seqCounterA = counterSum % 128;
                break;
            default:
                startArray = dummyTag;
                counterSum = 0;
                break;
        }

        if (counterSum % 2 == 0)
        {
            seqCounterB = (seqCounterA + 57) % 128;
        }

        // the last entry of each table has an empty name and token 0
        while (startArray[run].tagName.length() > 0)
        {
            // Matching is exact and case-sensitive through equals, so "cmdid" is not found. Names
            // that appear in more than one table are separated by tagType: "SharedMem" gives 0x11
            // with type 1 and 0x1B with type 2.
            if (tagName.equals(startArray[run].tagName))
            {
                return startArray[run].token;
            }
            run++;
        }
        // The closing entry's token is 0, and no real token is below 0x05, so 0 acts as the
        // not-found value.
        return startArray[run].token;
    }

    /**
     * Builds a string of lengthSeed * 2 + 9 characters. The first byte is 83 - startSeed * 2, and
     * each later byte is the previous one plus data[index] - 9, cut to a byte. Callers must pass
     * seeds that give a positive length, and encodedData must hold the bytes from offset + 5 up to
     * offset + 4 + length - 1, or the read throws.
     */
    private static String decryptString(byte lengthSeed, short startSeed, int offset) {
        int index = offset + 4;
        int current = 83 - startSeed * 2;
        int length = lengthSeed * 2 + 9;
        int pos = 0;
        byte[] data = encodedData;
        // One output byte per character; a length of zero or less would fail either here or at the
        // first write.
        byte[] ret = new byte[length];
        int last = length - 1;

        if(data == null){
            seqCounterB = (seqCounterA + 99) % 128;
            current = index + current - 9;
        }

        // The byte is stored before the end check, so at least one character is always written and
        // the final value of current is kept.
        while(true){
            ret[pos] = (byte) current;
            if(pos == last)
                return new String(ret, 0);
            // index is advanced before it is read, so the first delta comes from data[offset + 5]
            // and the string consumes length - 1 data bytes in total.
            index++;
            byte delta = data[index];
            pos++;
            // The sum is taken in int and only cut to a byte when stored, so wrap-around shows up
            // only in the stored byte, not in current itself.
            current = current + delta - 9;
        }
    }

}
