/*
 * Converts property label and value pairs between plain text and quoted-printable form, and folds
 * or unfolds long lines. encode checks whether a value has a character outside the printable set;
 * if so it rewrites the label's CHARSET and ENCODING attributes and escapes the value's bytes.
 * decode strips ENCODING, TYPE and CHARSET from the label and unescapes the value with the charset
 * it found there. Every static entry point goes through a single instance created on first use,
 * whose constructor fills the shared printable-character set. The byte-array encode labels content
 * as base64 PNG and folds it to fixed-width lines with multiLineEncode.
 */
package com.cylevan.core.syncml.utils;

import com.cylevan.core.mobile.datatypes.BitSet;
import com.cylevan.core.mobile.datatypes.BooleanHolder;
import com.cylevan.core.mobile.datatypes.StringHolder;
import com.cylevan.core.syncml.SyncMLClient;
import com.cylevan.core.syncml.handler.CryptoHandler;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

// implements a Parser for encoding / decoding of QuotedPrintable content
// in the output representation as well as for UTF-8 representation in the
// Java Virtual Machine
public class SerialFormat {

    private static final String CHARSET_ATTRIB = "CHARSET=";
    private static final String US_ASCII = "US-ASCII";
    private static final String CHARSET = "CHARSET";
    private static final String ENCODING = "ENCODING";
    private static final String ENCODING_QP = "ENCODING=QUOTED-PRINTABLE";
    private static final String ENCODING_B64 = "ENCODING=BASE64";
    private static final String TYPE = "TYPE";
    private static final String TYPE_PNG = "PNG";
    /**
     * Lowercase copies of the attribute keys; labels are lowercased before searching, so matching
     * ignores case.
     */
    private static String search_CHARSET = CHARSET.toLowerCase();
    private static String search_ENCODING = ENCODING.toLowerCase();
    private static String search_ENCODING_QP = ENCODING_QP.toLowerCase();
    private static String search_ENCODING_B64 = ENCODING_B64.toLowerCase();
    private static String search_TYPE = TYPE.toLowerCase();
    /**
     * Bytes that quoted-printable may leave as they are; the set is static but filled only by the
     * constructor, which is why each static entry point calls getInstance before using it.
     */
    private static final BitSet PRINTABLE_CHARS = new BitSet(256);
    private static final String UTF8 = "UTF-8";
    private static char ESCAPE_CHAR = '=';
    private static char ATTRIB_DELIM = ';';
    private static final char EQUALS = '=';

    private static byte TAB = 9;
    private static byte SPACE = 32;

    private static SerialFormat instance = null;

    /**
     * Charset used to encode values on export, and also the charset assumed when decoding a label
     * that has no CHARSET attribute.
     */
    private String defaultExportCharset = UTF8;
    private String defaultInternalCharset = UTF8;


    /**
     * Sets bits 33 to 60 and 62 to 126 plus tab and space, so '=' (61), the other control bytes
     * and every byte above 126 must be escaped.
     */
    private SerialFormat() {
        // Initialize printable character set
        for(int i = 33; i <= 60; i++) {
            PRINTABLE_CHARS.set(i);
        }
        for(int i = 62; i <= 126; i++) {
            PRINTABLE_CHARS.set(i);
        }
        PRINTABLE_CHARS.set(TAB);
        PRINTABLE_CHARS.set(SPACE);
    }


    public static final String getDefaultExportCharset() {
        return getInstance().defaultExportCharset;
    }


    public static final void setDefaultExportCharset(String charset) {
        getInstance().defaultExportCharset = charset;
    }


    public static final String getDefaultInternalCharset() {
        return getInstance().defaultInternalCharset;
    }


    public static final void setDefaultInternalCharset(String charset) {
        getInstance().defaultInternalCharset = charset;
    }


    /**
     * The constructor run on first use here is what fills PRINTABLE_CHARS.
     */
    private static final SerialFormat getInstance() {
        if(instance == null) {
            instance = new SerialFormat();
        }
        return instance;
    }


    public static final String[] decode(String attribName, String value) {
        return decode(attribName, value, new BooleanHolder());
    }


    /**
     * Returns the cleaned label and the value. For example, label
     * "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8" with value "caf=C3=A9" gives "NOTE" and
     * "café" and sets r_qpUsed. Only quoted-printable values are unescaped; a base64 value comes
     * back with its whitespace removed but still encoded.
     */
    public static final String[] decode(String attribName, String value,
                                        BooleanHolder r_qpUsed) {

        SerialFormat shared = getInstance();
        String[] retVal = new String[2];
        StringHolder charsetHolder = new StringHolder();
        StringHolder labelHolder = new StringHolder();
        BooleanHolder keyEncoding = new BooleanHolder();
        labelHolder.value = value;
        r_qpUsed.value = false;
        retVal[0] = shared.decodeLabel(attribName, labelHolder, charsetHolder,
                keyEncoding);
        retVal[1] = labelHolder.value;
        // decodeLabel sets keyEncoding only for ENCODING=QUOTED-PRINTABLE, so all other values
        // pass through unchanged.
        if(keyEncoding.value) {
            retVal[1] = shared.decodeValue(labelHolder.value, charsetHolder.value);
            r_qpUsed.value = true;
        }
        return retVal;
    }


    /**
     * Turns each "=XY" into the byte 16*X+Y, so "=C3" gives 195, and drops "=" followed by CR LF
     * as a soft line break; all other bytes are copied. If an escape has a non-hex digit or is cut
     * off at the end, the whole input is returned undecoded rather than a partial result.
     */
    private final byte[] decodeQP(byte[] input) {
        if(input == null)
            return input;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte currentByte;
        for(int i = 0; i < input.length; i++) {
            currentByte = input[i];
            if(currentByte == ESCAPE_CHAR) {
                // The soft-break test needs index i + 2 in range; otherwise the escape is read as
                // hex, and a trailing "=" runs off the array into the catch below.
                if(i + 2 < input.length && input[i + 1] == 13 && input[i + 2] == 10) {
                    i += 2;
                    continue;
                }
                else {
                    try {
                        int u = Character.digit((char) input[++i], 16);
                        int l = Character.digit((char) input[++i], 16);
                        if(u == -1 || l == -1) {
                            return input;
                        }
                        output.write((char) ((u << 4) + l));
                    }
                    catch(ArrayIndexOutOfBoundsException e) {
                        return input;
                    }
                }
            }
            else {
                output.write((char) currentByte);
            }
        }
        return output.toByteArray();
    }


    /**
     * Removes every CR, LF, tab and space anywhere in the string, which joins folded base64 text
     * back into one run.
     */
    private final String trimBinaryString(String str) {
        StringBuffer newStr = new StringBuffer();
        char ch;
        for(int i = 0; i < str.length(); i++) {
            ch = str.charAt(i);
            if(ch == 13 || ch == 10 || ch == 9 || ch == 32) {
                continue;
            }
            newStr.append(ch);
        }
        return newStr.toString();
    }


    /**
     * Byte-level unescape with the same fallback as decodeQP: malformed input comes back
     * unchanged.
     */
    public static byte[] decodeQuotedPrintable(byte[] value) {
        return getInstance().decodeQP(value);
    }


    /**
     * Reads the value's characters as US-ASCII bytes, unescapes them, and builds the text in the
     * label's charset; if that charset is not supported, the escaped value is returned as it was.
     */
    private final String decodeValue(String value, String charset) {
        try {
            return new String(decodeQP(value.getBytes(US_ASCII)), charset);
        }
        catch(UnsupportedEncodingException e) {
            return value;
        }
    }


    /**
     * label must have at least two elements: the attribute name and then its value.
     */
    public static final String[] decode(String[] label,
                                        BooleanHolder r_qpUsed) {
        return decode(label[0], label[1], r_qpUsed);
    }


    public static final String[] decode(String[] label) {
        return decode(label[0], label[1], new BooleanHolder());
    }


    public static final String[] encode(String[] label) {
        return encode(label[0], label[1]);
    }


    public static final String[] encode(String attribName, String value) {
        return encode(attribName, value, new BooleanHolder());
    }


    /**
     * Returns the label and the value. An empty or fully printable value is returned unchanged
     * with r_qpUsed false. Otherwise the label gets CHARSET and ENCODING=QUOTED-PRINTABLE and the
     * value is escaped: with a UTF-8 export charset, ("NOTE", "a=b") gives
     * "NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE" and "a=3Db".
     */
    public static final String[] encode(String attribName, String value,
                                        BooleanHolder r_qpUsed) {
        if(value == null)
            value = "";
        SerialFormat shared = getInstance();
        String[] retVal = new String[2];
        String attrib = attribName;
        String lab = value;
        StringHolder charHolder = new StringHolder();
        StringHolder labelHolder = new StringHolder();
        labelHolder.value = value;
        r_qpUsed.value = false;
        if(shared.requireEncoding(value)) {
            attrib = shared.encodeLabel(attribName, labelHolder, charHolder);
            // encodeLabel set charHolder to the default export charset, so the value's bytes are
            // taken in the same charset that is written into the label.
            lab = shared.encodeValue(labelHolder.value, charHolder.value);
            r_qpUsed.value = true;
        }
        retVal[0] = attrib;
        retVal[1] = lab;
        return retVal;
    }


    /**
     * The label is always attribName;ENCODING=BASE64;TYPE=PNG. With isBinary true, the bytes are
     * turned into text with the platform charset and length is not used. Otherwise the first
     * length bytes are base64-encoded by the client's crypto handler. The text is then folded,
     * starting on a new line.
     */
    public static final String[] encode(String attribName, byte[] value, int length,
                                        boolean isBinary) {
        String[] retVal = new String[2];
        String label = attribName + ATTRIB_DELIM + ENCODING_B64 + ATTRIB_DELIM + TYPE +
                ESCAPE_CHAR + TYPE_PNG;
        String valueText;
        if(isBinary == true) {
            valueText = new String(value);
        }
        else {
            CryptoHandler crypto = SyncMLClient.getInstance().getCryptoHandler();
            valueText = new String(crypto.base64encode(value, 0, length));
        }
        retVal[0] = label;
        retVal[1] = multiLineEncode(label, valueText, true);
        return retVal;
    }


    /**
     * Folds text by inserting CR LF and a space after every 72 counted characters. With
     * continueInLine, the output starts with CR LF and a space, and each line holds 72 characters.
     * Without it, the count starts at the name length plus 2, so a four-character name leaves 67
     * characters on the first line. A CR LF already in the text, unless it ends the text, gets a
     * space after it so the next line reads as a continuation.
     */
    public static final String multiLineEncode(String attribName,
                                               String originalString, boolean continueInLine) {
        int charCount = attribName.length() + 2;
        StringBuffer retVal = new StringBuffer();
        if(continueInLine == true) {
            charCount = 1;
            retVal.append((char) 13);
            retVal.append((char) 10);
            retVal.append(' ');
        }
        for(int i = 0; i < originalString.length(); i++) {
            retVal.append(originalString.charAt(i));
            if(i > 0 && i < originalString.length() - 1 &&
                    originalString.charAt(i - 1) == (char) 13 &&
                    originalString.charAt(i) == (char) 10) {
                retVal.append(' ');
            }
            // The test comes after the append and before the increment, so a break follows the
            // character appended while the count stands at 72.
            if(charCount >= 72) {
                retVal.append((char) 13);
                retVal.append((char) 10);
                retVal.append(' ');
                charCount = 0;
            }
            charCount++;
        }
        return retVal.toString();
    }


    /**
     * Unfolds lines by deleting each CR LF that is followed by a tab or a space, together with
     * that whitespace, so "ab\r\n cd" becomes "abcd". A CR LF with no whitespace after it, or too
     * close to the end to have any, is kept.
     */
    public static final String multiLineDecode(String originalString) {
        StringBuffer retVal = new StringBuffer();
        for(int i = 0; i < originalString.length(); ) {
            char ch = originalString.charAt(i);
            if(ch == (char) 13 && i + 2 < originalString.length()) {
                if(originalString.charAt(i + 1) == (char) 10 &&
                        (originalString.charAt(i + 2) == (char) 9 ||
                                originalString.charAt(i + 2) == (char) 32)) {
                    i += 3;
                    continue;
                }
            }
            retVal.append(ch);
            i++;
        }
        return retVal.toString();
    }


    /**
     * Encodes the characters in charset, escapes the bytes, and reads the result as US-ASCII,
     * since escaped output holds only printable ASCII; an unsupported charset returns the value
     * unescaped.
     */
    private final String encodeValue(String value, String charset) {
        try {
            return new String(encodeQP(value.getBytes(charset)), US_ASCII);
        }
        catch(UnsupportedEncodingException e) {
            return value;
        }
    }


    /**
     * Writes "=" and two uppercase hex digits, so 233 gives "=E9".
     */
    private final void encodeQP(int indChar, ByteArrayOutputStream out) {
        out.write(ESCAPE_CHAR);
        out.write(Character.toUpperCase(Character.forDigit((indChar >> 4) & 0xF, 16)));
        out.write(Character.toUpperCase(Character.forDigit(indChar & 0xF, 16)));
    }


    /**
     * Keeps printable bytes and escapes the rest; no soft line breaks are added, so a long value
     * stays on one line.
     */
    private final byte[] encodeQP(byte[] input) {
        ByteArrayOutputStream retVal = new ByteArrayOutputStream();
        int currentByte;
        for(int i = 0; i < input.length; i++) {
            currentByte = input[i];
            // Java bytes are signed; adding 256 maps -61 to 195, so the value can index the
            // 256-bit set and be written as "=C3".
            if(currentByte < 0)
                currentByte += 256;
            if(PRINTABLE_CHARS.get(currentByte))
                retVal.write((char) currentByte);
            else
                encodeQP(currentByte, retVal);
        }
        return retVal.toByteArray();
    }


    /**
     * Rewrites the label so it carries CHARSET set to the default export charset and
     * ENCODING=QUOTED-PRINTABLE, replacing an existing CHARSET or ENCODING attribute in place and
     * appending any that is missing. With a UTF-8 export charset,
     * "NOTE;CHARSET=ISO-8859-1;ENCODING=8BIT" becomes
     * "NOTE;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE". Positions are found in the lowercased copy
     * and applied to the original, which relies on lowercasing keeping the length.
     */
    private final String encodeLabel(String label, StringHolder labelHolder,
                                     StringHolder charsetHolder) {
        // 1. Check for Charset attribute
        String newLabel = label;
        String checkLabel = label.toLowerCase();
        StringBuffer labelBuffer = new StringBuffer();
        int charStart = checkLabel.indexOf(search_CHARSET);
        int charDelim = -1, encodeDelim = -1;
        charsetHolder.value = getDefaultExportCharset();
        String charset = getDefaultExportCharset();
        if(charStart >= 0) {
            int valueStart = checkLabel.indexOf(EQUALS, charStart) + 1;
            // charDelim points at the ';' itself, not past it, so the rebuild loop copies the
            // delimiter and it stays between attributes.
            charDelim = checkLabel.indexOf(ATTRIB_DELIM, charStart);
            if(charDelim < 0) {
                charDelim = checkLabel.length();
            }
            charset = label.substring(valueStart, charDelim);
        }
        // When the label names another charset, the value is encoded to and decoded from the
        // export charset, so characters that charset cannot map come back as replacement
        // characters; the label's own charset name is then overwritten.
        if(!charset.equals(charsetHolder.value)) {
            // Round-trip the value through the export charset
            try {
                byte[] source = labelHolder.value.getBytes(
                        charsetHolder.value);
                labelHolder.value = new String(source, charsetHolder.value);
            }
            catch(UnsupportedEncodingException e) {

            }
        }
        // 2. Check for Encoding attribute
        int encodeStart = checkLabel.indexOf(search_ENCODING);
        if(encodeStart >= 0) {
            encodeDelim = checkLabel.indexOf(ATTRIB_DELIM, encodeStart);
            if(encodeDelim < 0) {
                encodeDelim = checkLabel.length();
            }
        }
        // 3. Replace or append CHARSET and ENCODING attributes
        int i = 0;
        boolean charWritten = false, encWritten = false;
        // With neither attribute present, the label is copied whole and both attributes are
        // appended after it below.
        if(charStart < 0 && encodeStart < 0) {
            labelBuffer.append(label);
        }
        else {
            while(i < label.length()) {
                if(i == charStart) {
                    labelBuffer.append(CHARSET_ATTRIB);
                    labelBuffer.append(charsetHolder.value);
                    i = charDelim;
                    charWritten = true;
                    continue;
                }
                else if(i == encodeStart) {
                    labelBuffer.append(ENCODING_QP);
                    i = encodeDelim;
                    encWritten = true;
                    continue;
                }
                labelBuffer.append(label.charAt(i++));
            }
        }
        if(!charWritten) {
            labelBuffer.append(ATTRIB_DELIM);
            labelBuffer.append(CHARSET_ATTRIB);
            labelBuffer.append(charsetHolder.value);
        }
        if(!encWritten) {
            labelBuffer.append(ATTRIB_DELIM);
            labelBuffer.append(ENCODING_QP);
        }
        newLabel = labelBuffer.toString();
        return newLabel;
    }


    /**
     * Removes the ENCODING, TYPE and CHARSET attributes, each with its following ';'. It reports
     * through the holders the charset to decode with and whether the value is quoted-printable.
     * For ENCODING=BASE64 the value is stripped of whitespace, and any CHARSET attribute is
     * neither read nor removed.
     */
    private final String decodeLabel(String label, StringHolder labelHolder,
                                     StringHolder charsetHolder, BooleanHolder r_qpUsed) {
        String newLabel = label;
        String checkLabel = label.toLowerCase();
        StringBuffer labelBuffer = new StringBuffer();
        int charStart = -1, charDelim = -1;
        charsetHolder.value = getDefaultExportCharset();
        // 1. Check for Encoding attribute
        int encodeStart = checkLabel.indexOf(search_ENCODING);
        int encodeDelim = -1;
        boolean b64UseCharset = false;
        r_qpUsed.value = false;
        if(encodeStart >= 0) {
            encodeDelim = checkLabel.indexOf(ATTRIB_DELIM, encodeStart);
            if(encodeDelim < 0) {
                encodeDelim = checkLabel.length();
            }
            else {
                // Stepping past the ';' makes the rebuild skip the delimiter along with the
                // attribute, unlike encodeLabel.
                encodeDelim++;
            }
            if(checkLabel.indexOf(search_ENCODING_QP, encodeStart) >= 0) {
                r_qpUsed.value = true;
                b64UseCharset = false;
            }
            else if(checkLabel.indexOf(search_ENCODING_B64, encodeStart) >= 0) {
                b64UseCharset = true;
                labelHolder.value = trimBinaryString(labelHolder.value);
            }
        }
        // 2. Check type attribute
        int typeStart = checkLabel.indexOf(search_TYPE);
        int typeDelim = -1;
        if(typeStart >= 0) {
            typeDelim = checkLabel.indexOf(ATTRIB_DELIM, typeStart);
            if(typeDelim < 0) {
                typeDelim = checkLabel.length();
            }
            else {
                typeDelim++;
            }
        }
        // 3. Check for Charset attribute - not used for base64
        if(!b64UseCharset) {
            charStart = checkLabel.indexOf(search_CHARSET);
            if(charStart >= 0) {
                int valueStart = checkLabel.indexOf(EQUALS, charStart) + 1;
                int valueEnd = checkLabel.indexOf(ATTRIB_DELIM, charStart);
                if(valueEnd < 0) {
                    valueEnd = checkLabel.length();
                    charDelim = valueEnd;
                }
                else {
                    charDelim = valueEnd + 1;
                }
                // The charset name is taken from the original label, so its case is kept.
                charsetHolder.value = label.substring(valueStart, valueEnd);
            }
        }
        // A label with neither ENCODING nor a read CHARSET is copied whole, leaving any TYPE
        // attribute in place.
        if(charStart < 0 && encodeStart < 0) {
            labelBuffer.append(label);
        }
        else {
            int i = 0;
            while(i < label.length()) {
                if(i == charStart) {
                    i = charDelim;
                    continue;
                }
                else if(i == encodeStart) {
                    i = encodeDelim;
                    continue;
                }
                else if(i == typeStart) {
                    i = typeDelim;
                    continue;
                }
                labelBuffer.append(label.charAt(i++));
            }
        }
        // Skipping attributes can leave a trailing delimiter: "NOTE;CHARSET=UTF-8" rebuilds to
        // "NOTE;" and ends as "NOTE". The rebuilt label must not be empty, since charAt(-1)
        // throws.
        int lastIndex = labelBuffer.length() - 1;
        if(labelBuffer.charAt(lastIndex) == ATTRIB_DELIM) {
            labelBuffer.deleteCharAt(lastIndex);
        }
        newLabel = labelBuffer.toString();
        return newLabel;
    }


    /**
     * Becomes true at the first character outside the printable set, such as '=', a CR or 'é'; an
     * empty string gives false.
     */
    private final boolean requireEncoding(String value) {
        int length = value.length();
        boolean retVal = false;
        for(int i = 0; i < length; i++) {
            char ch = value.charAt(i);
            if(PRINTABLE_CHARS.get(ch)) {
                continue;
            }
            retVal = true;
            break;
        }
        return retVal;
    }


    /**
     * Byte-level escape that goes through getInstance, so the printable set is filled before
     * encodeQP reads it.
     */
    public static byte[] encodeQuotedPrintable(byte[] value) {
        return getInstance().encodeQP(value);
    }
}
