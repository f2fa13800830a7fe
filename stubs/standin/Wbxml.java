// Stand-in for the SyncML server's WBXML codec: reads and writes WBXML 1.2 on the SyncML 1.2 code pages (0 SyncML, 1 MetInf).
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A WBXML document as a tree of elements. An element's code is its token, plus 0x100 for the
 * MetInf page. Text travels as bytes and is held one char per byte (ISO-8859-1).
 */
public final class Wbxml {
    // code page 0, SyncML
    public static final int ADD = 0x05, ALERT = 0x06, ATOMIC = 0x08, CHAL = 0x09, CMD = 0x0A, CMD_ID = 0x0B,
            CMD_REF = 0x0C, COPY = 0x0D, CRED = 0x0E, DATA = 0x0F, DELETE = 0x10, EXEC = 0x11, FINAL = 0x12,
            GET = 0x13, ITEM = 0x14, LOC_NAME = 0x16, LOC_URI = 0x17, MAP = 0x18, MAP_ITEM = 0x19, META = 0x1A,
            MSG_ID = 0x1B, MSG_REF = 0x1C, NO_RESP = 0x1D, PUT = 0x1F, REPLACE = 0x20, SEQUENCE = 0x24,
            TOKEN_25 = 0x25, SOURCE = 0x27, SOURCE_REF = 0x28, STATUS = 0x29, SYNC = 0x2A, SYNC_BODY = 0x2B,
            SYNC_HDR = 0x2C, SYNC_ML = 0x2D, TARGET = 0x2E, TARGET_REF = 0x2F, VER_DTD = 0x31, VER_PROTO = 0x32,
            NUMBER_OF_CHANGES = 0x33, MORE_DATA = 0x34, MOVE = 0x3B;
    // code page 1, MetInf
    public static final int ANCHOR = 0x105, FORMAT = 0x107, LAST = 0x10A, MAX_MSG_SIZE = 0x10C, NEXT = 0x10F,
            NEXT_NONCE = 0x110, TYPE = 0x113, MAX_OBJ_SIZE = 0x115;

    private Wbxml() {
    }

    /** The name a Status gives in Cmd for a command, or null for what is not a command. */
    public static String commandName(int code) {
        switch (code) {
            case ADD: return "Add";
            case ALERT: return "Alert";
            case ATOMIC: return "Atomic";
            case COPY: return "Copy";
            case DELETE: return "Delete";
            case EXEC: return "Exec";
            case GET: return "Get";
            case MAP: return "Map";
            case MOVE: return "Move";
            case PUT: return "Put";
            case REPLACE: return "Replace";
            case SEQUENCE: return "Sequence";
            case SYNC: return "Sync";
            case SYNC_HDR: return "SyncHdr";
            default: return null;
        }
    }

    public static final class El {
        public final int code;
        public final List<El> kids = new ArrayList<>();
        public String text;

        public El(int code) {
            this.code = code;
        }

        public El add(int code) {
            El e = new El(code);
            kids.add(e);
            return e;
        }

        public El add(int code, Object text) {
            El e = add(code);
            e.text = String.valueOf(text);
            return e;
        }

        /** Follows the first child with each code in turn; null when one is missing. */
        public El get(int... path) {
            El e = this;
            for (int code : path) {
                El found = null;
                for (El k : e.kids) {
                    if (k.code == code) {
                        found = k;
                        break;
                    }
                }
                if (found == null) {
                    return null;
                }
                e = found;
            }
            return e;
        }

        public String text(int... path) {
            El e = get(path);
            return e == null ? null : e.text;
        }

        public List<El> all(int code) {
            List<El> list = new ArrayList<>();
            for (El k : kids) {
                if (k.code == code) {
                    list.add(k);
                }
            }
            return list;
        }

        /** WBXML 1.2, public id 0x1201 (SyncML 1.2), UTF-8, no string table; Data as OPAQUE, other text as STR_I. */
        public byte[] bytes() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0x02);
            out.write(0xA4);
            out.write(0x01);
            out.write(0x6A);
            out.write(0x00);
            write(out, new int[]{0});
            return out.toByteArray();
        }

        private void write(ByteArrayOutputStream out, int[] page) {
            if (code >> 8 != page[0]) {
                page[0] = code >> 8;
                out.write(0x00);
                out.write(page[0]);
            }
            if (kids.isEmpty() && text == null) {
                out.write(code & 0x3F);
                return;
            }
            out.write((code & 0x3F) | 0x40);
            if (!kids.isEmpty()) {
                for (El k : kids) {
                    k.write(out, page);
                }
            } else {
                byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
                if (code == DATA) {
                    out.write(0xC3);
                    writeInt(out, b.length);
                    out.write(b, 0, b.length);
                } else {
                    out.write(0x03);
                    out.write(b, 0, b.length);
                    out.write(0x00);
                }
            }
            out.write(0x01);
        }
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(((v >>> shift) & 0x7F) | 0x80);
        }
        out.write(v & 0x7F);
    }

    /** Parses a WBXML document; malformed input throws a RuntimeException. */
    public static El parse(byte[] doc) {
        return new Reader(doc).document();
    }

    private static final class Reader {
        private final byte[] b;
        private int p;
        private int page;
        private byte[] strings = new byte[0];

        Reader(byte[] b) {
            this.b = b;
        }

        private int next() {
            return b[p++] & 0xFF;
        }

        private int readInt() {
            int v = 0;
            int c;
            do {
                c = next();
                v = (v << 7) | (c & 0x7F);
            } while ((c & 0x80) != 0);
            return v;
        }

        El document() {
            if (next() > 0x03) {
                throw new IllegalArgumentException("not WBXML");
            }
            if (next() == 0) {
                readInt(); // public id given as a string table index
            } else {
                p--;
                readInt();
            }
            readInt(); // charset
            int n = readInt();
            strings = java.util.Arrays.copyOfRange(b, p, p + n);
            p += n;
            while (b[p] == 0x00) {
                p++;
                page = next();
            }
            return element();
        }

        private El element() {
            int t = next();
            if ((t & 0x80) != 0 || (t & 0x3F) < 5) {
                throw new IllegalArgumentException("unexpected token 0x" + Integer.toHexString(t) + " at " + (p - 1));
            }
            El e = new El(page << 8 | (t & 0x3F));
            if ((t & 0x40) == 0) {
                return e;
            }
            ByteArrayOutputStream text = null;
            while (true) {
                int c = b[p] & 0xFF;
                if (c == 0x01) {
                    p++;
                    break;
                } else if (c == 0x00) {
                    p++;
                    page = next();
                } else if (c == 0x02 || c == 0x03 || c == 0x83 || c == 0xC3) {
                    p++;
                    if (text == null) {
                        text = new ByteArrayOutputStream();
                    }
                    if (c == 0x02) {
                        text.write(readInt()); // entity: one character
                    } else if (c == 0x03) {
                        int start = p;
                        while (b[p] != 0) {
                            p++;
                        }
                        text.write(b, start, p++ - start);
                    } else if (c == 0x83) {
                        int start = readInt();
                        int end = start;
                        while (end < strings.length && strings[end] != 0) {
                            end++;
                        }
                        text.write(strings, start, end - start);
                    } else {
                        int n = readInt();
                        text.write(b, p, n);
                        p += n;
                    }
                } else {
                    e.kids.add(element());
                }
            }
            if (text != null) {
                e.text = new String(text.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            return e;
        }
    }
}
