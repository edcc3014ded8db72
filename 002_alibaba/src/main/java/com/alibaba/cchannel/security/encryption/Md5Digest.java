/*
 * Computes an MD5 hash of a string and returns it as 32 lowercase hex characters, using one shared
 * instance whose state arrays are reset at the start of each digest call. digest feeds the input
 * to update, which buffers bytes and runs transform on each full 64-byte block. It then appends
 * padding and the 8-byte bit count and encodes the four state words little-endian into the result.
 * The instance fields carry running state between update calls, so digest is synchronized to keep
 * concurrent callers from interleaving on the singleton.
 */
package com.alibaba.cchannel.security.encryption;

public final class Md5Digest {

    /**
     * A single 1 bit (0x80) followed by zeros; digest uses only as many of these bytes as it needs
     * to bring the message length to 56 modulo 64.
     */
    private static final byte[]     PADDING  = { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0              };

    private static final Md5Digest  INSTANCE = new Md5Digest();

    private static final int        BUFFER   = 64;

    private static final int        LENGTH   = 16;

    /**
     * Four 32-bit chaining words held in longs; transform adds into them without masking, and
     * encode writes only the low 32 bits of each.
     */
    private long[]                  state    = new long[4];

    /**
     * Message length in bits, low part in count[0] and high part in count[1]; digest encodes both
     * as the 8-byte length suffix.
     */
    private long[]                  count    = new long[2];

    /**
     * Holds the bytes of an unfinished block between update calls; how many it holds is (count[0]
     * >>> 3) & 0x3F.
     */
    private byte[]                  buffer   = new byte[BUFFER];

    private String                  digestHex;

    private byte[]                  digest   = new byte[LENGTH];

    /**
     * Private, so the shared INSTANCE from getInstance is the only object of this class.
     */
    private Md5Digest(){
        reset();
    }

    public static Md5Digest getInstance() {
        return INSTANCE;
    }

    // / Bitwise
    private static long f(long b, long c, long d) {
        // Round-one selector: for each bit it takes c where b is 1 and d where b is 0.
        return (b & c) | ((~b) & d);
    }

    /**
     * Round-two selector: for each bit it takes b where d is 1 and c where d is 0.
     */
    private static long g(long b, long c, long d) {
        return (b & d) | (c & (~d));
    }

    private static long h(long b, long c, long d) {
        return b ^ c ^ d;
    }

    private static long i(long b, long c, long d) {
        return c ^ (b | (~d));
    }

    // 32位循环左移
    private static long rotateLeft(long a, long n) {
        // The int casts make this a 32-bit rotation in which bits pushed out on the left come back
        // on the right, so rotating 0x80000001 by 1 gives 0x00000003; the int result is
        // sign-extended when widened to long.
        return (int) a << (int) n | (int) a >>> (int) (32L - n);
    }

    private static long toUnsigned(byte b) {
        // Maps a signed byte to 0..255 so that shifting it into a word spreads no sign bits;
        // (byte)0x80 gives 128.
        return b < 0 ? b & 0xff : b;
    }

    private static void encode(byte[] b, long[] j, int len) {
        // Writes each word as four bytes, lowest byte first, so len must be a multiple of 4 and j
        // must hold len/4 words.
        for (int i = 0, k = 0; k < len; i++, k = k + 4) {
            b[k] = (byte) (j[i] & 0xff);
            b[k + 1] = (byte) ((j[i] >>> 8) & 0xff);
            b[k + 2] = (byte) ((j[i] >>> 16) & 0xff);
            b[k + 3] = (byte) ((j[i] >>> 24) & 0xff);
        }
    }

    // / return hex string
    public final synchronized String digest(String src) {
        reset();
        // String.getBytes uses the platform default charset, so the hash covers the bytes of that
        // charset.
        byte[] srcBytes = src.getBytes();
        update(srcBytes, srcBytes.length);
        // The length suffix is captured before padding because the padding's own update calls also
        // advance count.
        byte[] bits = new byte[8];
        encode(bits, count, 8);
        // The number of bytes in the current partial block decides the padding length. A 3-byte
        // input pads with 53 bytes. A 60-byte input pads with 60 bytes, which spills into a new
        // block so the length still ends a block.
        final int fragmentLen = (int) ((count[0] >>> 3) & 0x3F);
        final int paddingLen = (fragmentLen < 56) ? (56 - fragmentLen) : (120 - fragmentLen);
        update(PADDING, paddingLen);
        update(bits, 8);
        encode(digest, state, 16);
        digestHex = "";
        for (int i = 0; i < LENGTH; i++) {
            digestHex = digestHex + byteHex(digest[i]);
        }
        return digestHex;
    }

    private void reset() {
        // Clears the bit count and loads the four fixed starting words; buffer is not cleared
        // because a zero count tells update that it holds nothing.
        count[0] = 0L;
        count[1] = 0L;
        state[0] = 0x67452301L;
        state[1] = 0xefcdab89L;
        state[2] = 0x98badcfeL;
        state[3] = 0x10325476L;
    }

    // / ff transformation for round 1
    private static long ff(long a, long b, long c, long d, long x, long s, long ac) {
        // Adds the round function, the message word and the constant, rotates by s, then adds b;
        // gg, hh and ii differ only in the function they call.
        a += f(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    // / gg transformation for round 2
    private static long gg(long a, long b, long c, long d, long x, long s, long ac) {
        a += g(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    // / hh transformation for round 3
    private static long hh(long a, long b, long c, long d, long x, long s, long ac) {
        a += h(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    // / ii transformation for round 4
    private static long ii(long a, long b, long c, long d, long x, long s, long ac) {
        a += i(b, c, d) + x + ac;
        a = rotateLeft(a, s);
        a += b;
        return a;
    }

    private void update(byte[] p, int len) {
        // Scratch block for whole blocks taken straight from the input, so those blocks never pass
        // through the shared buffer.
        final byte[] buff = new byte[BUFFER];
        // temp is how full buffer was before this call.
        int temp = (int) ((count[0] >>> 3) & 0x3F);
        count[0] = count[0] + (len << 3);
        if (count[0] < (len << 3)) {
            count[1]++;
        }
        count[1] = count[1] + (len >>> 29);
        // partLen is the room left in buffer. When the input fills that room, the buffer is
        // completed and hashed, then each further full 64-byte run of p is hashed directly, and
        // the tail is kept. With 10 bytes buffered and len 130: 54 bytes finish the buffer, bytes
        // 54..117 form one block, and the last 12 go to buffer offset 0.
        final int partLen = BUFFER - temp;
        int i = 0;
        if (len >= partLen) {
            copyBytes(buffer, p, temp, 0, partLen);
            transform(buffer);
            for (i = partLen; i + BUFFER - 1 < len; i = i + BUFFER) {
                copyBytes(buff, p, 0, i, BUFFER);
                transform(buff);
            }
            temp = 0;
        } else {
            // Otherwise all of p fits after the bytes already buffered and nothing is hashed yet.
            i = 0;
        }
        copyBytes(buffer, p, temp, i, len - i);
    }

    private static void copyBytes(byte[] des, byte[] src, final int desOffset,
            final int srcOffset, final int num) {
        for (int i = 0; i < num; i++) {
            des[desOffset + i] = src[srcOffset + i];
        }
    }

    private void transform(final byte[] block) {
        // Works on copies of the chaining words and adds the results back only after all 64 steps.
        long a = state[0], b = state[1], c = state[2], d = state[3];

        final long[] x = new long[16];
        // Rotation amounts; each round cycles through its own four values.
        final long s11 = 7, s12 = 12, s13 = 17, s14 = 22;
        final long s21 = 5, s22 = 9, s23 = 14, s24 = 20;
        final long s31 = 4, s32 = 11, s33 = 16, s34 = 23;
        final long s41 = 6, s42 = 10, s43 = 15, s44 = 21;
        // Reads the block as sixteen little-endian 32-bit words, so bytes 01 02 03 04 give
        // 0x04030201.
        for (int i = 0, j = 0; j < BUFFER; i++, j = j + 4) {
            x[i] = toUnsigned(block[j]) | (toUnsigned(block[j + 1]) << 8)
                    | (toUnsigned(block[j + 2]) << 16) | (toUnsigned(block[j + 3]) << 24);
        }
        a = ff(a, b, c, d, x[0], s11, 0xd76aa478L);
        d = ff(d, a, b, c, x[1], s12, 0xe8c7b756L);
        c = ff(c, d, a, b, x[2], s13, 0x242070dbL);
        b = ff(b, c, d, a, x[3], s14, 0xc1bdceeeL);
        a = ff(a, b, c, d, x[4], s11, 0xf57c0fafL);
        d = ff(d, a, b, c, x[5], s12, 0x4787c62aL);
        c = ff(c, d, a, b, x[6], s13, 0xa8304613L);
        b = ff(b, c, d, a, x[7], s14, 0xfd469501L);
        a = ff(a, b, c, d, x[8], s11, 0x698098d8L);
        d = ff(d, a, b, c, x[9], s12, 0x8b44f7afL);
        c = ff(c, d, a, b, x[10], s13, 0xffff5bb1L);
        b = ff(b, c, d, a, x[11], s14, 0x895cd7beL);
        a = ff(a, b, c, d, x[12], s11, 0x6b901122L);
        d = ff(d, a, b, c, x[13], s12, 0xfd987193L);
        c = ff(c, d, a, b, x[14], s13, 0xa679438eL);
        b = ff(b, c, d, a, x[15], s14, 0x49b40821L);

        // Rounds two to four each visit the sixteen message words in their own fixed order.
        a = gg(a, b, c, d, x[1], s21, 0xf61e2562L);
        d = gg(d, a, b, c, x[6], s22, 0xc040b340L);
        c = gg(c, d, a, b, x[11], s23, 0x265e5a51L);
        b = gg(b, c, d, a, x[0], s24, 0xe9b6c7aaL);
        a = gg(a, b, c, d, x[5], s21, 0xd62f105dL);
        d = gg(d, a, b, c, x[10], s22, 0x2441453L);
        c = gg(c, d, a, b, x[15], s23, 0xd8a1e681L);
        b = gg(b, c, d, a, x[4], s24, 0xe7d3fbc8L);
        a = gg(a, b, c, d, x[9], s21, 0x21e1cde6L);
        d = gg(d, a, b, c, x[14], s22, 0xc33707d6L);
        c = gg(c, d, a, b, x[3], s23, 0xf4d50d87L);
        b = gg(b, c, d, a, x[8], s24, 0x455a14edL);
        a = gg(a, b, c, d, x[13], s21, 0xa9e3e905L);
        d = gg(d, a, b, c, x[2], s22, 0xfcefa3f8L);
        c = gg(c, d, a, b, x[7], s23, 0x676f02d9L);
        b = gg(b, c, d, a, x[12], s24, 0x8d2a4c8aL);

        a = hh(a, b, c, d, x[5], s31, 0xfffa3942L);
        d = hh(d, a, b, c, x[8], s32, 0x8771f681L);
        c = hh(c, d, a, b, x[11], s33, 0x6d9d6122L);
        b = hh(b, c, d, a, x[14], s34, 0xfde5380cL);
        a = hh(a, b, c, d, x[1], s31, 0xa4beea44L);
        d = hh(d, a, b, c, x[4], s32, 0x4bdecfa9L);
        c = hh(c, d, a, b, x[7], s33, 0xf6bb4b60L);
        b = hh(b, c, d, a, x[10], s34, 0xbebfbc70L);
        a = hh(a, b, c, d, x[13], s31, 0x289b7ec6L);
        d = hh(d, a, b, c, x[0], s32, 0xeaa127faL);
        c = hh(c, d, a, b, x[3], s33, 0xd4ef3085L);
        b = hh(b, c, d, a, x[6], s34, 0x4881d05L);
        a = hh(a, b, c, d, x[9], s31, 0xd9d4d039L);
        d = hh(d, a, b, c, x[12], s32, 0xe6db99e5L);
        c = hh(c, d, a, b, x[15], s33, 0x1fa27cf8L);
        b = hh(b, c, d, a, x[2], s34, 0xc4ac5665L);

        a = ii(a, b, c, d, x[0], s41, 0xf4292244L);
        d = ii(d, a, b, c, x[7], s42, 0x432aff97L);
        c = ii(c, d, a, b, x[14], s43, 0xab9423a7L);
        b = ii(b, c, d, a, x[5], s44, 0xfc93a039L);
        a = ii(a, b, c, d, x[12], s41, 0x655b59c3L);
        d = ii(d, a, b, c, x[3], s42, 0x8f0ccc92L);
        c = ii(c, d, a, b, x[10], s43, 0xffeff47dL);
        b = ii(b, c, d, a, x[1], s44, 0x85845dd1L);
        a = ii(a, b, c, d, x[8], s41, 0x6fa87e4fL);
        d = ii(d, a, b, c, x[15], s42, 0xfe2ce6e0L);
        c = ii(c, d, a, b, x[6], s43, 0xa3014314L);
        b = ii(b, c, d, a, x[13], s44, 0x4e0811a1L);
        a = ii(a, b, c, d, x[4], s41, 0xf7537e82L);
        d = ii(d, a, b, c, x[11], s42, 0xbd3af235L);
        c = ii(c, d, a, b, x[2], s43, 0x2ad7d2bbL);
        b = ii(b, c, d, a, x[9], s44, 0xeb86d391L);

        state[0] = state[0] + a;
        state[1] = state[1] + b;
        state[2] = state[2] + c;
        state[3] = state[3] + d;
    }

    // bytes转换到16进制
    private static String byteHex(byte b) {
        // Lowercase digits, so digest output is lowercase, unlike CipherUtils.bytesToHex, which
        // yields uppercase.
        final char[] digit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        final char[] chars = new char[2];
        // b >>> 4 sign-extends b to an int first, and masking with 0x0f then keeps only the high
        // nibble, so (byte)0xA5 gives 'a' then '5'.
        chars[0] = digit[(b >>> 4) & 0X0f];
        chars[1] = digit[b & 0X0f];
        return new String(chars);
    }
}
