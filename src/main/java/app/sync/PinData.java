/*
 * Holds two sets of pin strings, five public-key pins and seven common-name pins, which
 * PinningTrustManager compares as hex with SHA-256 digests taken from server certificates. The
 * strings are not stored as literals. A static initializer rebuilds each one from a single
 * delta-encoded byte table, and it takes the start value, length and read offset from entries of
 * that same table. Both arrays are filled once when the class loads. After that, only the array
 * elements are read.
 */
package app.sync;

final class PinData
{
    /**
     * Shared by every pin: each decoded string reads a run of consecutive entries as differences
     * between successive characters, and some entries also serve as decode parameters.
     */
    private static final byte[] encodedData = new byte[] { 60, -22, 53, 25, 14, -15, -1, -2, 13, -13, 4, -2, 13, 3, -16, 0, 3, -8, 18, -19,
            21, -2, -13, 16, -16, 2, 11, 1, 2, -22, 8, -8, 1, 5, 1, 1, -5, -1, -1, -1, 9, 8, -16, 6, -5, 7, 0, -7, 19,
            -2, -14, 16, -2, -1, 1, 3, -14, -4, 0, -2, 4, -1, -5, 7, -1, 16, -15, 7, 13, -3, -13, 1, 2, 8, 0, 2, -13,
            13, -18, 5, -3, 17, -2, 1, 1, -1, 3, -22, 9, 12, -12, -8, 21, -17, 16, -20, 7, 0, 10, -1, -8, -2, 15, -22,
            19, -12, 2, 10, -10, 0, -9, 22, -5, 4, -3, -18, 1, 20, -15, -5, 16, -10, -7, 22, 0, -17, 13, -13, 13, -14,
            5, 11, -18, 18, -1, -19, 7, 10, 2, 1, -11, 12, 1, 0, -17, -1, -4, 20, 1, -1, -20, 1, 7, -2, 1, 10, 3, 2, -4,
            1, -1, 1, -15, -3, 2, 6, 13, -17, 17, -2, -13, 12, -1, -18, 21, 0, -1, -14, 13, -12, -6, 6, 14, -1, -2, -17,
            -1, 22, 0, -5, -9, 14, -2, 16, -18, 7, -6, 18, -14, 4, 8, -17, 17, -17, 17, 4, -14, -1, 12, -18, 21, -4, 3,
            -2, -16, 16, -1, 3, -18, 1, 15, -1, 3, -16, 1, 3, -8, 18, -12, 3, 10, -16, 3, -6, 1, 17, -12, -3, -3, 19,
            -17, 19, -4, 5, -22, 6, -5, 2, 14, 5, -5, -9, -5, 19, -13, -7, 5, -5, 16, 3, -13, 1, 14, -13, 11, -17, 6,
            -9, 9, 13, -18, 0, 1, -4, 1, 15, -17, 6, -1, 12, 0, -17, 22, -13, 13, -5, -8, -7, 4, 15, -16, 0, 15, -1, -1,
            -14, 2, 11, 1, -11, 14, 1, -5, -14, -2, 7, 1, 8, -16, 17, -18, 6, -1, 1, -2, 2, 16, 0, -18, -4, 3, -18, -3,
            1, 7, -8, 3, -2, 21, -13, -4, 3, -2, 12, 1, -1, 4, -18, -3, 6, -5, 5, 14, -17, -3, 6, 11, -11, 13, -19, 18,
            -15, 1, 14, -17, 20, -18, 3, 15, -13, -6, 15, 3, -18, 4, -5, 15, -16, 6, 11, -9, -3, 12, -13, -5, 7, -2, 2,
            13, -15, 12, -15, -13, -1, -3, 4, 4, 0, -2, 2, -1, 10, -10, -6, 2, 15, -12, -2, 17, -17, 17, -21, 21, -13,
            10, -12, -2, 15, -14, 17, -19, 2, -3, 5, 2, 11, 2, -5, 3, -3, -13, 14, -11, -1, 3, -9, 3, -2, 6, -5, -1, 8,
            -5, 18, -13, 13, -19, 18, -17, 15, -19, 9, -7, 18, -1, 12, -9, 0, 1, -3, -2, 3, -5, 0, -2, 21, -16, -1, 16,
            -14, 12, 2, -12, 9, -16, 5, 2, -7, 6, -5, 0, 2, 1, -3, -2, 18, 0, -13, 14, -12, 1, 13, -16, 3, 1, -1, -4,
            14, 2, -15, 2, -7, 5, -5, 6, -3, 5, 0, 10, -9, 11, 1, -21, 22, -22, 7, -2, 17, -16, 13, -13, 2, 13, -18, 1,
            -3, 4, 15, -2, 1, -9, 11, -20, 1, 17, -9, 8, -13, 3, 10, -10, 12, -15, 17, -17, 3, 2, -6, 1, -2, 2, 5, 0,
            -7, 15, -15, 6, -5, 4, 0, 1, 13, -16, -1, -2, 16, -14, 17, 1, -14, -5, -2, 20, 1, -21, 0, 2, -1, 2, 17, -17,
            -2, 2, 13, -14, -4, 7, -6, 15, 3, -14, -6, 5, 2, 0, 9, -9, 11, -18, 21, -2, -18, -1, -1, 5, 13, -9, 12, -14,
            1, 12, -20, 5, -2, 3, 13, 1, -17, 18, -1, 0, -16, 15, -11, 9, -11, 15, -12, -6, 1, 18, -5, -14, 3, 11, -15,
            -1, 16, -12, -1, 15, -13, 12, 2, -6, 3, 12, 4, -5, 4, -14, 11, 1, -15, -3, 17, -18, 21, -16, 0, 16, -1, -16,
            18, -18, -3, 0, 18, -19, 21, -3, -18, 7, 11, -15, -3, 20, 0, -2, 0, -18, 6, -2, 18, -16, -1, 2, -4, -1, 0,
            15, 2, 3, -13, -7, 16, 3, 0, -14, 13, -2, -18, 20, -16, -1, -3, 18, 0, 4, 5, 9, 0, -18, 17, 1, -14, -4, 18,
            -9, 8, 0, -8, 8, 1, -14, 14, -12, -6, 9, -8, 7, 1, 10, -1, -16, -2, 21, -19, 2, 0, 2, 16, -3, -12, 10, -9,
            -5, -3, 3, 15, -11, 14, -12, -3, 3, 8, 5, -1, -13, 10, -14, 14, -15, 17, -15, -2, 14, -12, 12, -17 };

    /**
     * Each entry is parsed as hex and compared with the SHA-256 of a certificate's encoded public
     * key.
     */
    public static final String[] publicKeyPins;

    /**
     * Each entry is parsed as hex and compared with the SHA-256 of the first CN value in a
     * certificate's subject.
     */
    public static final String[] commonNamePins;

    static
    {
        // Every call passes encodedData[15] as the length argument, so all twelve pins decode to
        // the same number of characters.
        publicKeyPins = new String[5];
        publicKeyPins[0] = decodeString(encodedData[15], encodedData[15], encodedData[43]);
        publicKeyPins[1] = decodeString(encodedData[117], encodedData[15], encodedData[30]);
        publicKeyPins[2] = decodeString(encodedData[81], encodedData[15], encodedData[10]);
        publicKeyPins[3] = decodeString(encodedData[8], encodedData[15], encodedData[27]);
        publicKeyPins[4] = decodeString(encodedData[33], encodedData[15], encodedData[33]);

        commonNamePins = new String[7];
        commonNamePins[0] = decodeString(encodedData[18], encodedData[15], encodedData[40]);
        commonNamePins[1] = decodeString(encodedData[4], encodedData[15], encodedData[26]);
        commonNamePins[2] = decodeString(encodedData[117], encodedData[15], encodedData[98]);
        commonNamePins[3] = decodeString(encodedData[27], encodedData[15], encodedData[13]);
        commonNamePins[4] = decodeString(encodedData[111], encodedData[15], encodedData[15]);
        commonNamePins[5] = decodeString(encodedData[20], encodedData[15], encodedData[45]);
        commonNamePins[6] = decodeString(encodedData[102], encodedData[15], encodedData[25]);
    }

    /**
     * Builds one string: the output holds 64 - 4 * length bytes, the first is 70 - firstChar, and
     * each later byte is the previous one plus the next table entry. For example, a length of 0
     * gives 64 bytes. length must stay below 16: a length of 16 gives an empty array and the first
     * write throws ArrayIndexOutOfBoundsException.
     */
    private static String decodeString(final short firstChar, final byte length, final byte offset)
    {
        byte[] chars = new byte[64 - (length * 4)];
        int current = 70 - firstChar;
        // index begins one before the first delta read because the loop pre-increments it; an
        // offset of 10 gives 66, so the deltas come from entry 67 onward.
        int index = 696 - (offset * 63);
        int limit = chars.length - 1;
        int pos = 0;
        final byte[] data = encodedData;

        while (true)
        {
            // The cast keeps only the low 8 bits of the running sum, so a sum above 127 is stored
            // as a negative byte.
            chars[pos] = (byte) current;
            // The exit test comes before the next read, so a string of n bytes consumes n - 1
            // deltas.
            if (pos == limit)
                break;
            current += data[++index];
            pos++;
        }

        // The String(byte[], int hibyte) constructor with hibyte 0 turns each byte into the char
        // with the same unsigned value, with no charset involved. intern() lets equal pins share
        // one instance.
        return new String(chars, 0).intern();
    }
}
