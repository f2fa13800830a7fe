/*
 * Reads one attribute from an XML attribute set by namespace and name, and can turn a "@string/"
 * reference into the text of the app's own string resource. A missing attribute set or attribute
 * gives null. If a reference can't be resolved, the raw reference text is returned. The static
 * counters sRotatingIndex and sOffset are rewritten on every path but are read only by this
 * class's own arithmetic.
 */
package com.google.android.gms.common.internal;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.android.gms.common.annotation.KeepForSdk;

@KeepForSdk
public class ViewUtils {
    private static int sRotatingIndex = 0;
    private static int sOffset = 1;
    /**
     * Read only inside this class: its last element seeds decryptString on the failure path, and
     * the whole array is the table that decryptString walks.
     */
    private static final byte[] sCipherBytes = new byte[]{77, -38, 77, -121, 0};
    private static int sSeed = 215;

    @KeepForSdk
    public static String getXmlAttributeString(String namespace, String attribute, Context context, AttributeSet attributeSet, boolean resolveStrings, boolean required, String label) {
        // The updates of sRotatingIndex and sOffset below never change the returned value.
        String attributeValue = null;
        if (attributeSet != null) {
            attributeValue = attributeSet.getAttributeValue(namespace, attribute);
        } else {
            int step = sRotatingIndex + 35;
            sOffset = step % 128;
            if (step % 2 != 0) {
                sOffset = (sRotatingIndex + 69) % 128;
            }
        }
        if (attributeValue != null) {
            int step = sOffset + 67;
            sRotatingIndex = step % 128;
            // The prefix test is case-sensitive, so only the exact "@string/" form is treated as a
            // reference.
            boolean isStringReference = attributeValue.startsWith("@string/");
            if (step % 2 == 0 && isStringReference) {
                sRotatingIndex = (sOffset + 31) % 128;
            }
            if (isStringReference && resolveStrings) {
                // Drops the 8-character "@string/" prefix, so "@string/app_name" becomes
                // "app_name" and is looked up as "<package>:string/app_name" in the calling app's
                // package.
                String string = attributeValue.substring(8);
                String packageName = context.getPackageName();
                TypedValue typedValue = new TypedValue();
                try {
                    Resources resources = context.getResources();
                    // The capacity is the package length plus 8 for ":string/" plus the name
                    // length, which is exactly the length of the finished key.
                    StringBuilder stringBuilder = new StringBuilder((((String.valueOf(packageName).length() + 8) + String.valueOf(string).length()) + 0));
                    stringBuilder.append(packageName);
                    stringBuilder.append(":string/");
                    stringBuilder.append(string);
                    // Passing true makes Resources follow reference chains, so an alias to another
                    // string resolves to the final text.
                    resources.getValue(stringBuilder.toString(), typedValue, true);
                    sRotatingIndex = (sOffset + 55) % 128;
                } catch (Resources.NotFoundException unused) {
                    // On a missing resource, a string is built from the table and interned but not
                    // kept. typedValue stays unfilled, so the check below leaves the raw reference
                    // in place.
                    byte b = sCipherBytes[4];
                    byte b2 = b;
                    decryptString(b, b2, b2).intern();
                }
                // typedValue.string is null when the lookup failed or the entry is not a string,
                // and then attributeValue keeps the "@string/..." text.
                if (typedValue.string != null) {
                    attributeValue = typedValue.string.toString();
                } else {
                    int next = sRotatingIndex + 117;
                    sOffset = next % 128;
                    if (next % 2 == 0) {
                        return attributeValue;
                    }
                }
            }
        }
        // A required attribute that is missing throws no error and logs nothing; it only moves the
        // counters, and null is returned.
        if (required) {
            sRotatingIndex = (sOffset + 5) % 128;
            if (attributeValue == null) {
                sOffset = (sRotatingIndex + 75) % 128;
            }
        }
        return attributeValue;
    }

    // Builds a string from the bytes of the sCipherBytes table.
    private static String decryptString(short lengthSeed, int start, short offsetSeed) {
        // length is lengthSeed*4+2. Each output byte after the first is the previous value minus
        // the table byte at offset, minus 26.
        int value = 58 - start * 2;
        int offset = offsetSeed * 2 + 4;
        int length = lengthSeed * 4 + 2;
        int pos = 0;
        byte[] table = sCipherBytes;
        byte[] bArr = new byte[length];
        if (table == null) {
            value = (length - offset) - 26;
            offset++;
        }
        while (true) {
            bArr[pos++] = (byte) value;
            if (pos == length) {
                // This deprecated constructor sets each char's high byte to the given 0, so every
                // char is the byte's unsigned value.
                return new String(bArr, 0);
            }
            value = (value - table[offset]) - 26;
            offset++;
        }
    }

    /**
     * All members are static, so the private constructor stops instances from being made.
     */
    private ViewUtils() {
    }
}
