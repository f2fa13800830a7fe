/*
 * Wraps a Status in a checked exception whose message is built once, in the constructor, from the
 * status code, a string that decryptString rebuilds from sCipherBytes, and the status message. The
 * accessors read back through the stored Status.
 */
package com.google.android.gms.common.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ApiException extends Exception {

    protected final Status mStatus;

    private static int sRotatingIndex = 0;
    private static int sOffset = 1;
    private static final byte[] sCipherBytes = new byte[] {77, -38, 77, -121, 0};
    private static int sSeed = 123;

    public ApiException(@NonNull Status status) {
        // buildMessage runs before mStatus is assigned, so it works only from its argument.
        super(buildMessage(status));
        this.mStatus = status;
    }

    private static String buildMessage(Status status) {

        String statusMessage;
        int statusCode = status.getStatusCode();
        // A null status message selects case 29, which substitutes an empty string so the text
        // never contains "null".
        int sign = status.getStatusMessage() == null ? 29 : 23;

        switch (sign) {
            default:
                statusMessage = status.getStatusMessage();
                break;

            case 29:
                statusMessage = "";
                break;
        }
        // The capacity is only a size hint; StringBuilder grows if the appended parts are longer.
        return new StringBuilder(String.valueOf(statusMessage).length() + 13)
                .append(statusCode).append(decryptString(sCipherBytes[4],sCipherBytes[4],sCipherBytes[4]).intern()).
                        append(statusMessage).toString();
    }

    public int getStatusCode() {
        return this.mStatus.getStatusCode();
    }

    @Deprecated
    @Nullable
    public String getStatusMessage() {
        return this.mStatus.getStatusMessage();
    }

    // Rebuilds a string from sCipherBytes: each next char is the previous char plus the next cipher byte minus 26.
    private static String decryptString(int t, short s, int k)
    {
        // The arguments set the starting index into sCipherBytes, the output length (2 - 4k) and
        // the first character value (3t + 58); here all three come from the same cipher byte.
        int index = 3 - s * 2;
        int length = 2 - k * 4;
        int outIndex = 0;
        int value = t * 3 + 58;
        byte[] source = sCipherBytes;
        byte[] decrypted = new byte[length];
        int last = length - 1;
        int previous = 0;
        int delta = 0;
        boolean derive;

        if (source == null) {
            previous = last;
            delta = index;
            int counter = sOffset + 121;
            sRotatingIndex = counter % 128;
            if (counter % 2 != 0) {
                value = previous + delta - 26;
                derive = false;
            } else {
                derive = true;
            }
        } else {
            derive = false;
        }

        while (true) {
            if (derive) {
                value = previous + delta - 26;
                int counter = sOffset + 81;
                sRotatingIndex = counter % 128;
            }
            index++;
            decrypted[outIndex] = (byte) value;
            if (outIndex == last) {
                // This String constructor sets each char's high byte to 0, so each char equals one
                // unsigned byte.
                return new String(decrypted, 0);
            }
            outIndex++;
            previous = value;
            // index was already advanced at the top of this pass, so each pass reads the next
            // cipher byte along.
            delta = source[index];
            derive = true;
        }
    }
}
