package com.ixnemex.security.pkcs12;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class implements the algorithms in the Pkcs12 specification appendix B.
 * These algorithms are used to derive an intermediate key for crypto
 * operations from given password and salt octets.
 *
 */
public class Pbe {
    /* u - The output length in bytes of the hash function
     */
    private final int u;

    /*  v - Block length in bytes of the hash function
     */
    private final int v;

    /*  Password, transformed to an octet stream
     */
    private final byte[] myPassWord;

    /* Salt
     */
    private final byte[] mySalt;

    /* Number of iterations
     */
    private final int myIterations;

    /* Message Digest
     */
    private final MessageDigest myMd;

    /*  Id-s for the different keys and IV-s derived
     */
    protected static final int theCipherKeyId = 1;
    protected static final int theCipherIvId = 2;
    private static final int theMacKeyId = 3;

    /**
     * Construct a Pbe instance with the given parameters.
     *
     * @param algorithm     Name of a hash algorithm, such as SHA-1
     * @param password      A password
     * @param salt          Salt information
     * @param iterations    Number of iterations
     * @throws NoSuchAlgorithmException if the hash algorithm is not available
     */
    public Pbe(String algorithm, String password, byte[] salt, int iterations) throws NoSuchAlgorithmException {

        myMd = MessageDigest.getInstance(algorithm);
        u = myMd.getDigestLength();
        // SHA-3 digests have a block of 200 - 2u bytes, e.g. 136 for SHA3-256. Other hash names
        // that sort at or after "SHA384", ignoring case and hyphens, get 128-byte blocks, e.g. SHA-384
        // and SHA-512. SHA-1 and SHA-256 sort before it and get 64.
        v = algorithm.regionMatches(true, 0, "SHA3-", 0, 5) ? 200 - 2 * u :
            (algorithm.replace("-", "").compareToIgnoreCase("SHA384") >= 0) ? 128 : 64;
        myPassWord = transformPwd(password);
        mySalt = salt;
        myIterations = iterations;
    }

    /**
     * Add operation with propagation of carry bit.
     * Target and addend are both arrays with octets.
     *
     * @param target    Target byte array
     * @param offs      Offset to first byte in target
     * @param addend    The octets to add (length v)
     */
    private void add1(byte[] target, int offs, byte[] addend) {
        // m starts at 1, so each call adds addend plus one, big-endian over v bytes. The carry out
        // of the first byte is dropped, which makes the sum wrap modulo 2^(8v).
        int m = 1;
        for( int i=v; --i >= 0; ) {
            m += (target[offs+i]&0xFF) + (addend[i]&0xFF);
            target[offs+i] = (byte)(m & 0xff);
            m /= 256;
        }
    }

    /**
     * Derive an intermediate key.
     *
     * @param bytes     Number of octets of output
     * @param id        Key id, 1..3
     * @return          An array with derived octets (normally a key).
     */
    public byte[] derive(int bytes, int id) {
        byte[] A;
        int i, c;
        // Step 1
        int nS = v * ((mySalt.length+v-1)/v);
        int nP = v * ((myPassWord.length+v-1)/v);
        // Step 2
        // Construct D ** v.
        byte[] dsp = new byte[v+nS+nP];

        for (i = 0; i < v; ++i) {
            // The first block is the key id repeated v times. Ids 1, 2 and 3 give different
            // outputs for the same password and salt.
            dsp[i] = (byte)id;
        }
        // Step 3 and 4
        inflateArray(dsp, v, nS, mySalt);
        inflateArray(dsp, v+nS, nP, myPassWord);
        // Step 5
        c = (bytes+u-1)/this.u;
        A = new byte[bytes];  // Our output array
        byte[] B1 = null;
        // Step 6
        i = 0;
        while (true) {
            // Step 6.1, 6.2 and 6.3
            byte[] Ai = digest(dsp, myIterations);  // Call it Ai as in Pkcs12 spec
            /*Step 6.4*/
            if (++i == c) {
                // Copy remaining of A from Ai
                c = (c-1)*u;
                System.arraycopy(Ai, 0, A, c, bytes-c);
                return A;
            }
            // Copy Ai to A
            System.arraycopy(Ai, 0, A, (i-1)*u, u);
            // Create an inflated copy of Ai for adding to D**v
            if (null == B1) {
                B1 = new byte[v];
            }
            inflateArray(B1, 0, v, Ai);
            // Step 6.5 (part 2)
            for (int m=v; m < dsp.length; m+=v) {
                // Every v-byte block after the id block is replaced by block + B1 + 1. This
                // changes the input for the next round.
                add1(dsp, m, B1);
            }
        }
    }

    /**
     * Derive a key for a MAC algorithm
     */
    public byte[] deriveMacKey() {
        return derive(u, theMacKeyId);
    }

    /**
     * Digest the octets in the array, iterating the operation for the given number of times.
     * The array is first digested and then the resulting hash value is re-digested for the
     * remaining iterations. With zero iterations the data is returned unchanged.
     *
     * @param data          Data to process, the is not changed
     * @param iterations    Number of times to apply the digesting.
     * @return              The resulting array with digested octets
     */
    private byte[] digest(byte[] data, int iterations) {
        byte[] bytes = data;
        // MessageDigest.digest() resets the digest, so each round starts clean. With zero
        // iterations the same array is returned, not a copy.
        for (int i = 0; i < iterations; i++) {
            myMd.update(bytes);
            bytes = myMd.digest();
        }
        return bytes;
    }

    public int getIterations() {
        return myIterations;
    }

    public byte[] getSalt() {
        return mySalt;
    }

    /**
     * Inflate the source octets of an array and place the octets in the
     * destination array at the given offset. The destination part enclosed
     * will i completely covered by the inlated source octets.
     *
     * @param dst   Destination array
     * @param offs  Offset in the destination array
     * @param len   Number of octets in destination that must be specified
     * @param src   Source array, which must have at least one member
     */
    private static void inflateArray(byte[] dst, int offs, int len, byte[] src) {
        for(int i=0; i < len; ++i) {
            // The source is repeated cyclically, so an 8-byte salt fills 64 bytes with eight
            // copies. When len is positive, src must not be empty, or the modulo throws
            // ArithmeticException.
            dst[offs + i] = src[i % src.length];
        }
    }

    /**
     * Transform a password in Unicode format to an octet stream. The output will
     * be twice the length of the input with a join at the end indicating a zero
     * character.
     *
     * @param string        The password string
     * @return              Encoded password as octet stream
     */
    private static byte[] transformPwd(String string) {
        int l = string.length();
        // Each char becomes two big-endian bytes plus a two-byte zero terminator. For example,
        // "ab" gives 00 61 00 62 00 00, and an empty password gives two zero bytes.
        byte[] answer = new byte[2*(l+1)];
        for (int i = 0; i < l; i++) {
          char c = string.charAt(i);
          answer[i + i] = (byte)(c >> 8);
          answer[i + i + 1] = (byte)c;
        }
        // Adding a trailing zero character
        answer[l + l] = 0;
        answer[l + l + 1] = 0;
        return answer;
    }
}
