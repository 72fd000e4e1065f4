/*
 * Converts between byte arrays and Java numbers, chars and strings through static methods that
 * share no state. Methods taking a buffer and offset read big-endian, most significant byte first,
 * while the single-array ToInt32 and ToInt16 overloads and UnicodeToUTF8 read little-endian.
 * Several methods swallow exceptions and return 0 or an empty string instead of failing.
 */
package com.welvora.tool;

public class DataConverter {
    /**
     * Copies del bytes starting at off; an out-of-range off or del makes arraycopy throw rather
     * than truncate.
     */
    public static byte[] getSubBytes(byte[] b, int off, int del) {
        final byte ret[] = new byte[del];
        System.arraycopy(b, off, ret, 0, del);
        return ret;
    }

    /**
     * Only a 2-byte array is accepted, otherwise 0; the result is the unsigned value of the first
     * byte alone, so {0xFF, 0x01} gives 255.
     */
    public static short ToIntByteShort(byte[] ol) {
        short r = 0;
        if (ol.length == 2) {
            int ci = 0;
            try {
                int b1 = toInt(ol[0]);
                ci = b1;
            } catch (Exception e) {
            }
            r = (short) ci;
        }
        return r;
    }

    /**
     * Big-endian: {0x00, 0x00, 0x01, 0x02} at offset 0 gives 258; four bytes must exist from
     * offset or the read throws.
     */
    public static final int ToInt32(byte[] buffer, int offset) {
        return (((buffer[offset++] & 0xff) << 24)
                | ((buffer[offset++] & 0xff) << 16)
                | ((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff));
    }

    /**
     * Maps a signed byte to 0..255, so -1 becomes 255.
     */
    private static int toInt(byte b) {
        int i = 0;
        i = b;
        if (i < 0)
            i += 256;
        return i;

    }

    /**
     * Little-endian and only for exactly four bytes, otherwise 0: {0x02, 0x01, 0x00, 0x00} gives
     * 258.
     */
    public static int ToInt32(byte[] ol) {
        int r = 0;
        if (ol.length == 4) {
            try {
                int b1 = toInt(ol[0]);
                int b2 = toInt(ol[1]);
                int b3 = toInt(ol[2]);
                int b4 = toInt(ol[3]);
                r = b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
            } catch (Exception e) {
            }
        }
        return r;
    }

    public static final char ToChar(byte[] buffer, int offset) {
        return (char) (((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff));
    }

    public static byte[] convertCharToBytes(char c) {
        byte[] b = new byte[2];
        b[0] = (byte) ((c & 0xFF00) >>> 8);
        b[1] = (byte) (c & 0x00FF);
        return b;
    }

    /**
     * Big-endian over at most the first 8 bytes, since more would shift out of a long; {0x01,
     * 0x02} with len 2 gives 258, and len 0 gives 0.
     */
    public static long ToLong(byte[] buf, int off, int len) {
        long res = 0;
        int end = (len > 8) ? off + 8 : off + len;
        for (int i = off; i < end; i++) {
            res <<= 8;
            res |= (buf[i] & 0xff);
        }

        return res;
    }

    /**
     * Concatenates two byte arrays into a single one.
     * 
     * @param pByteA
     *            leading bytes
     * @param pByteB
     *            trailing bytes
     */
    public static byte[] getMergeBytes(byte[] pByteA, byte[] pByteB) {
        int aCount = pByteA.length;
        int bCount = pByteB.length;
        byte[] b = new byte[aCount + bCount];
        int i = 0;
        for (i = 0; i < aCount; i++) {
            b[i] = pByteA[i];
        }

        for (i = 0; i < bCount; i++) {
            b[aCount + i] = pByteB[i];
        }

        return b;
    }
 

    /**
     * Decodes UTF-16 little-endian pairs, so {0x41, 0x00} gives "A"; an odd length throws on the
     * missing high byte and the catch returns the empty string, dropping chars already decoded.
     */
    public static String UnicodeToUTF8(byte[] Unicode_DATA) {
        String sReturn = "";

        int iLOW = 0;// 底位元組
        int iHIGH = 0;// 高位元組
        int iCharASCII = 0;

        try {
            StringBuffer sBUF_UTF8 = new StringBuffer("");

            for (int i = 0; i < Unicode_DATA.length;) {
                iLOW = Unicode_DATA[i++];// 目前的byte(Byte)

                iHIGH = Unicode_DATA[i++];// 下一個byte(Byte)

                // little-endian: low byte first, high byte masked to drop sign extension
                iCharASCII = (char) ((iLOW & 0x00FF) | (iHIGH << 8 & 0xFF00));
                sBUF_UTF8.append((char) iCharASCII);
            }

            sReturn = sBUF_UTF8.toString();
        } catch (Exception ex) {
        } finally {
        }
        return sReturn;
    }
    
    

    /**
     * Big-endian; arrays shorter than 2 give 0, and an offset too close to the end throws before c
     * is assigned, so the catch also yields 0.
     */
    public static short ToInt16(byte[] buffer, int offset) {
        int c = 0;
        if (buffer.length < 2) {
            return 0;
        }
        try {
            c = ((buffer[offset++] & 0xff) << 8) | (buffer[offset++] & 0xff);
        } catch (Exception e) {
        }

        return (short) c;
    }

    /**
     * Little-endian counterpart of the offset overload: {0x02, 0x01} gives 258.
     */
    public static short ToInt16(byte[] ol) {
        short r = 0;
        if (ol.length == 2) {
            int ci = 0;
            try {
                int b1 = toInt(ol[0]);
                int b2 = toInt(ol[1]);
                ci = b1 | (b2 << 8);
            } catch (Exception e) {
            }
            r = (short) ci;
        }
        return r;
    }
    
    public static byte[] GetIntToBytes(int num) {
        byte[] buf = new byte[4];
        buf[0] = (byte) ((num >> 24) & 0xFF);
        buf[1] = (byte) ((num >> 16) & 0xFF);
        buf[2] = (byte) ((num >> 8) & 0xFF);
        buf[3] = (byte) (num & 0xFF);
        return buf;
    }
    /**
     * Big-endian: byte i takes the bits shifted down by 56 - 8i, so b[0] is the top byte and b[7]
     * the lowest.
     */
    public static byte[] GetLongToBytes(long num) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            int offset = 64 - (i + 1) * 8;
            b[i] = (byte) ((num >>> offset) & 0xff);
        }
        return b;
    }
}
