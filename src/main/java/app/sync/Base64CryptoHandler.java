/*
 * Implements the sync library's crypto callbacks: a Base64 codec over a static alphabet, with
 * decodeSextet mapping characters back to 6-bit values, and an MD5 digest. Encoding pads with '='
 * past the unpadded length. Decoding skips characters outside the alphabet and emits one to three
 * bytes per group of four.
 */
package app.sync;

import com.cylevan.core.syncml.handler.CryptoHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Base64CryptoHandler
  implements CryptoHandler
{
  /**
   * Index 0 to 25 holds uppercase, 26 to 51 lowercase, 52 to 61 digits, 62 '+' and 63 '/'.
   */
  private static char[] ALPHABET = new char[64];

  // offset and length are ignored; the whole array is encoded
  @Override
  public final String base64encode(byte[] data, int offset, int length)
  {
    return new String(encodeBase64(data));
  }

  static
  {
    int k = 0;
    char c;

    for (c = 'A'; c <= 'Z'; ++c)
      ALPHABET[k++] = c;

    for (c = 'a'; c <= 'z'; ++c)
      ALPHABET[k++] = c;

    for (c = '0'; c <= '9'; ++c)
      ALPHABET[k++] = c;

    ALPHABET[k++] = '+';
    ALPHABET[k] = '/';
  }

  private static char[] encodeBase64(byte[] data)
  {
    int dataLen = data.length;

    // charLen counts output characters before padding; 4 input bytes give (16 + 2) / 3 = 6, while
    // the array below holds 8.
    int k = (dataLen << 2) + 2;
    int charLen = k/ 3;
    char[] chars = new char[((dataLen + 2) / 3) << 2];

    for (int pos = 0, count = 0; pos < dataLen; ) {
      int b1 = data[(pos++)] & 0xFF;
      int b2 = 0;

      if (pos < dataLen) {
        b2 = data[(pos++)] & 0xFF;
      }

      int b3 = 0;

      if (pos < dataLen) {
        b3 = data[(pos++)] & 0xFF;
      }

      int ch1 = b1 >>> 2;
      int ch2 = (b1 & 0x3) << 4 | b2 >>> 4;
      int ch3 = (b2 & 0xF) << 2 | b3 >>> 6;
      int ch4 = b3 & 0x3F;

      chars[(count++)] = ALPHABET[ch1];
      chars[(count++)] = ALPHABET[ch2];

      // Positions at or beyond charLen get '='; with 4 bytes the second group writes data at 4 and
      // 5 and padding at 6 and 7.
      chars[count] = (count < charLen ? ALPHABET[ch3] : '=');

      chars[(++count)] = (count < charLen ? ALPHABET[ch4] : '=');

      count++;
    }

    return chars;
  }

  @Override
  public final byte[] base64decode(String encoded)
  {
    int j = 0;
    int[] quad = new int[4];

    if ((encoded == null) || (encoded.length() == 0)) {
      return null;
    }

    int i = encoded.length();

    // Decoded bytes never outnumber input characters, so this buffer cannot overflow; it is
    // trimmed into result below.
    byte[] buffer = new byte[i];
    int k = 0;

    // Valid characters left over after the last full group of four produce no output.
    while (j < i)
    {
      for (int m = 0; (j < i) && (m < 4); ) {
        // raw characters are collected; invalid ones are skipped
        char c = encoded.charAt(j++);
        if (decodeSextet(c) != -2)
          quad[(m++)] = c;

        if (m == 4) {
          m = 0;

          int bits = decodeSextet(quad[0]) << 18;
          bits += (decodeSextet(quad[1]) << 12);
          bits += (decodeSextet(quad[2]) << 6);
          bits += decodeSextet(quad[3]);

          buffer[(k++)] = (byte)(bits >> 16);

          // 61 is '='; padding in slot three or four drops trailing bytes, so "QQ==" yields the
          // single byte 0x41.
          if (quad[2] != 61) {
            buffer[(k++)] = (byte)(bits >> 8);

            if (quad[3] != 61)
              buffer[(k++)] = (byte)bits;
          }
        }
      }
    }

    byte[] result = new byte[k];
    System.arraycopy(buffer, 0, result, 0, k);
    return result;
  }

  @Override
  public final byte[] md5encode(String value)
  {
    try
    {
      // getBytes uses the platform default charset, and a missing MD5 provider gives null.
      return MessageDigest.getInstance("MD5").digest(value.getBytes());
    }
    catch (NoSuchAlgorithmException e)
    {
      return null;
    }
  }

  /**
   * '=' maps to 0 so padded groups still combine arithmetically; -2 marks characters that
   * base64decode skips.
   */
  private static int decodeSextet(int ch)
  {
    if ((ch >= 65) && (ch <= 90)) {
      return ch - 65;
    }

    if ((ch >= 97) && (ch <= 122)) {
      return 26 + ch - 97;
    }

    if ((ch >= 48) && (ch <= 57)) {
      return 52 + ch - 48;
    }

    if (ch == 43) {
      return 62;
    }

    if (ch == 47) {
      return 63;
    }

    if (ch == 61) {
      return 0;
    }

    return -2;
  }
}
