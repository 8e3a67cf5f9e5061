package com.ixnemex.crypto.pkcs11;

import java.nio.charset.Charset;

/**
 * PKCS#11 session with the token.
 */

public class Session
{
    // pkcs#11 library to which this session belongs
    private final Pkcs11 myPkcs11;

    // the slot that owns this session
    private final int mySlotId;

    // active pkcs#11 handle to this session
    private int myHandle;

    // mechanism used for last init
    private Mechanism myMech;

    // current token info (if it is not null) for the token
    private TokenInfo myTokenInfo;

    /**
     * All objects are created closed.
     * @param p the pkcs11 library that the session is connecting to
     * @param slot the slot to which the session is connecting
     */
    public Session(Pkcs11 p, int slot)
    {
        // Wraps a new Pkcs11 built from p, so each session holds its own library object and error
        // state.
        myPkcs11 = new Pkcs11(p);
        mySlotId = slot;
    }

    /**
     * Copy constructor.
     * @param s the session to copy
     */
    public Session(Session s)
    {
        // Only the library and slot are copied. The copy starts closed, with handle 0, no recorded
        // mechanism and no token info.
        myPkcs11 = new Pkcs11(s.myPkcs11);
        mySlotId = s.mySlotId;
    }

    /**
     * Close this session
     * @throws Pkcs11Exception if a pkcs#11 error occurs
     */
    public void close()
        throws Pkcs11Exception
    {
        if (0 != myHandle) {
            // Each native call is preceded by clearError() so that error() and errorString()
            // describe this call and not an earlier one.
            myPkcs11.clearError();
            int status = myPkcs11.closeSession(myHandle);
            // The handle is cleared before the status is checked. A failed close still leaves the
            // session closed, and a second close() is a no-op.
            myHandle = 0;
            if (0 != status) {
                throw new Pkcs11Exception(status, errorString("closeSession"));
            }
        }
    }

    /**
     * Close this session without throwing any exceptions -- used for finalize().
     */
    public void closeSilent()
    {
        // The status is ignored so this never throws. finalize() relies on that.
        if (0 != myHandle) {
            myPkcs11.closeSession(myHandle);
            myHandle = 0;
        }
    }

    /**
     * Decrypt bytes using the active cipher.
     * @param in bytes to decrypt
     * @param inOffset offset into <code>in</code> to start decrypting
     * @param inLength number of bytes to decrypt
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public byte[] decrypt(byte [] in, int inOffset, int inLength)
        throws Pkcs11Exception
    {
        // Assumes the cleartext is never longer than inLength. The buffer is trimmed below when
        // the token writes fewer bytes.
        byte[] out = new byte[inLength];
        myPkcs11.clearError();
        int n = myPkcs11.decrypt(myHandle, in, inOffset, inLength, out,
                                 0, out.length);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("decrypt"));
        }

        // Returns the buffer as is when the token filled it exactly. Otherwise only the first n
        // bytes are copied out.
        if (n == out.length) return out;

        // this probably should never happen
        byte[] newOut = new byte[n];
        for (int i = 0; i < n; ++i) newOut[i] = out[i];
        return newOut;
    }

    /**
     * Decrypt bytes using the active cipher.
     * @param in bytes to decrypt
     * @param inOffset offset into <code>in</code> to start decrypting
     * @param inLength number of bytes to decrypt
     * @param out bytes to write the output cleartext - this might be null
     * if the caller wants to determine the amount of space needed for
     * the decrypted value. Last parameter is the size of this buffer
     * @param outOffset offset into <code>out</code> to start writing result
     * @param outLength size of output buffer
     * @return length of output 
     * @throws Pkcs11Exception if pkcs#11 call failed
     */
    public int decrypt(byte [] in, int inOffset, int inLength,
                       byte [] out, int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n = myPkcs11.decrypt(myHandle, in, inOffset, inLength, out,
                                 outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("decrypt"));
        }
        return n;
    }

    /**
     * Decrypt bytes using the active cipher. Also update the digest
     * engine with the cleartext.
     * @param in bytes to decrypt
     * @param inOffset offset into <code>in</code> to start decrypting
     * @param inLength number of bytes to decrypt
     * @param out bytes to write the output cleartext - the size of this
     * buffer should be at least <code>in.length</code> bytes. Last parameter
     * is the size of this buffer
     * @param outOffset offset into <code>out</code> to start writing result
     * @param outLength size of output buffer
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public int decryptDigestUpdate(byte [] in, int inOffset, int inLength,
                                   byte [] out,
                                   int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n = myPkcs11.decryptDigestUpdate(myHandle, in, inOffset, inLength,
                                             out, outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(),
                errorString("decryptDigestUpdate"));
        }
        return n;
    }

    /**
     * Copy remaining ciphered data using the active cipher.
     * @param out buffer for storing the cleartext
     * @param outOffset offset into <code>out</code> to start copying the bytes - the
     * size of this array should be large enough for remaining data
     * @param outLength size of output buffer
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return number of bytes copied into out buffer
     */
    public int decryptFinal(byte [] out, int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n = myPkcs11.decryptFinal(myHandle, out, outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("decryptFinal"));
        }
        return n;
    }

    /**
     * Initialize decryption using a mechanism and a cipher key
     * @param mech the mechanism to use
     * @param key the cipher key to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void decryptInit(Mechanism mech, ObjectHandle key)
        throws Pkcs11Exception
    {
        // A mechanism without a parameter is passed as null with length 0.
        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int status = myPkcs11.decryptInit(myHandle, mech.mechanism(),
                                          parameter,
                            null==parameter? 0 : parameter.length,
                                          key.handle());
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("decryptInit"));
        }
        // Recorded only after a successful init, so a failed init keeps the previous mechanism.
        myMech = mech;
    }

    /**
     * Update cleartext using the active cipher.
     * @param in bytes to decrypt
     * @param inOffset offset into <code>in</code> to start decrypting
     * @param inLength number of bytes to copy
     * @param out buffer for storing the cleartext - this might be null if
     * the caller wants to determine the amount of space needed for storing
     * the resulting cleartext
     * @param outOffset offset into <code>out</code> to start writing result
     * @param outLength size of output buffer 
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return length of output
     */
    public int decryptUpdate(byte [] in, int inOffset, int inLength,
                             byte [] out, int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n = myPkcs11.decryptUpdate(myHandle, in, inOffset, inLength, out,
                                outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("decryptUpdate"));
        }
        return n;
    }
    
    public ObjectHandle deriveKey(Mechanism mech, ObjectHandle baseKey,
                                  Attribute[] tpl)
        throws Pkcs11Exception
    {
        // A null template passes null arrays and length 0. Otherwise convertAttributes returns the
        // attribute types and fills attrValues in step with them.
        int attrLen = 0, attrList[] = null;
        byte attrValues[][] = null;

        if (null != tpl) {
            attrLen = tpl.length;
            attrValues = new byte[attrLen][];
            attrList = Pkcs11.convertAttributes(tpl, attrValues);
        }

        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int n = myPkcs11.deriveKey(myHandle, mech.mechanism(), parameter,
                                   null==parameter? 0 : parameter.length,
                                   baseKey.handle(),
                                   attrList, attrValues, attrLen);

        // A zero handle signals failure, and the error code is read from the library's stored
        // error.
        if (0 == n) {
            throw new Pkcs11Exception(error(), errorString("deriveKey"));
        }
        return new ObjectHandle(this, n);
    }

    /**
     * Digest some data using the active digest.
     * @param data bytes to digest
     * @param offset offset into <code>in</code> to start digesting
     * @param length number of bytes to digest
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return a byte array containing the digest output
     */
    public byte[] digest(byte[] data, int offset, int length)
        throws Pkcs11Exception
    {
        // digestSize() runs before the native call, so an unknown or missing mechanism fails
        // before the token is touched.
        byte[] digest = new byte[digestSize()];
        myPkcs11.clearError();
        int status = myPkcs11.digest(myHandle, data, offset, length,
                                     digest, 0, digest.length);
        if (status < 0) {
            throw new Pkcs11Exception(error(), errorString("digest"));
        }
        return digest;
    }

    /**
     * Encrypt bytes using the active cipher. Also update the
     * active digest engine with the original ciphertext.
     * @param in bytes to encrypt
     * @param inOffset offset into <code>in</code> to start encrypting
     * @param inLength number of bytes to encrypt
     * @param out bytes to write the output ciphertext - the last parameter
     * is the size of this buffer 
     * @param outOffset offset into <code>out</code> to start writing result
     * @param outLength size of output buffer
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public int digestEncryptUpdate(byte [] in, int inOffset, int inLength,
                                   byte [] out,
                                   int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n = myPkcs11.digestEncryptUpdate(myHandle, in, inOffset, inLength,
                                             out, outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("digestEncryptUpdate"));
        }
        return n;
    }

    /**
     * Get the remaining digest value.
     * @throws Pkcs11Exception if pkcs#11 call failed
     * @return a byte array containing the digest output
     */
    public byte[] digestFinal()
        throws Pkcs11Exception
    {
        // Same sizing rule as digest(): the output length comes from the recorded mechanism, not
        // from the token.
        byte[] digest = new byte[digestSize()];
        myPkcs11.clearError();
        int status = myPkcs11.digestFinal(myHandle, digest, 0, digest.length);
        if (status < 0) {
            throw new Pkcs11Exception(error(), errorString("digestFinal"));
        }
        return digest;
    }
    
    /**
     * Initialize digest using a mechanism and remember it as the
     * active mechanism.
     * @param mech the mechanism to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void digestInit(int mech)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int status = myPkcs11.digestInit(myHandle, mech);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("digestInit"));
        }
        // Recorded so that digest() and digestFinal() can size their output buffers.
        myMech = new Mechanism(mech);
    }

    /**
     * Get current digest size of active mechanism's digest operation
     * @throws Pkcs11Exception if error encountered
     * @return the digest size associated with the active digest mechanism
     */
    private int digestSize()
        throws Pkcs11Exception
    {
        // Buffer sizing depends on the mechanism recorded by the last digestInit, encryptInit,
        // decryptInit, signInit or signRecoverInit. verifyInit and verifyRecoverInit do not record
        // it. With nothing recorded, error 112 is thrown.
        if (null == myMech) {
            throw new Pkcs11Exception(Pkcs11.CKR_MECHANISM_INVALID);
        }
        return digestSize(myMech.mechanism());
    }

    /**
     * Get digest size of the digest mechanism
     * @return the digest size associated with the given digest mechanism
     * @throws Pkcs11Exception if mechanism does not define a digest
     */
    static int digestSize(int mechanism)
        throws Pkcs11Exception
    {
        // Maps a mechanism code to its digest length in bytes. A code not listed throws error 112
        // rather than guessing a size.
        switch (mechanism) {
        case 512:
        case 513:
        case 514:
        case 528:
        case 529:
        case 530:
            return 16;

        case 544:
        case 545:
        case 546:
            return 20;

        case 72:
        case 73:
        case 74:
        case 597:
        case 598:
        case 599:
        case 693:
        case 694:
        case 695:
            return 28;

        case 76:
        case 77:
        case 78:
        case 592:
        case 593:
        case 594:
        case 688:
        case 689:
        case 690:
            return 32;

        case 608:
        case 609:
        case 610:
        case 704:
        case 705:
        case 706:
            return 48;

        case 624:
        case 625:
        case 626:
        case 720:
        case 721:
        case 722:
            return 64;
        }

        throw new Pkcs11Exception(Pkcs11.CKR_MECHANISM_INVALID,
                "Mechanism not defined in Session.digestSize");
    }

    /**
     * Digest more data using the active digest.
     * @param data bytes to digest
     * @param offset offset into <code>in</code> to start digesting
     * @param length number of bytes to digest
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void digestUpdate(byte[] data, int offset, int length)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int status = myPkcs11.digestUpdate(myHandle, data, offset, length);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("digestUpdate"));
        }
    }

    /**
     * Encrypt bytes using the active cipher.
     * @param in bytes to encrypt
     * @param inOffset offset into <code>in</code> to start encrypting
     * @param inLength number of bytes to copy
     * @throws Pkcs11Exception if pkcs#11 call failed
     * @return the encrypted bytes
     */
    public byte[] encrypt(byte [] in, int inOffset, int inLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();

        if (null == myMech) {
            throw new Pkcs11Exception(Pkcs11.CKR_MECHANISM_INVALID);
        }

        int stat;
        // Picks the output buffer size by mechanism. The first group asks the token with a null
        // output buffer. The others compute the size locally from the input length.
        switch (myMech.mechanism()) {
            case 1:
            case 2:
            case 3:
            case 9:
                // Get output size
                stat = myPkcs11.encrypt(myHandle, in, inOffset, inLength,
                                        null, 0, 0);
                break;
            case 261:
            case 293:
            case 310:
            case 325:
            case 773:
            case 789:
            case 805:
            case 821:
                // Get output size
                stat = ((in.length + 8) & (~7));
                break;
                
            case 4229:
                // Get output size
                stat = (16 * ((in.length / 16) + 1));
                break;
            default:
                // All other provide stream mode, output size equals
                // input size
                stat = in.length;
                break;
        }

        byte[] out = null;
        // The encrypt runs only when the computed or queried size is positive. A negative size
        // skips it and falls through to the exception below.
        if (stat > 0) {
            out = new byte[stat];
            stat = myPkcs11.encrypt(myHandle, in, inOffset, inLength, out, 0,
                                    out.length);
        }

        if (stat < 0) {
            throw new Pkcs11Exception(error(), errorString("encrypt"));
        }

        if (null == out) return new byte[0];

        // The token may write fewer bytes than reserved, for example when the local estimate
        // rounded up. The result is trimmed to the count actually written.
        if (stat == out.length) return out;

        // this only happens if the token returns bogus buffer length
        byte[] newOut = new byte[stat];
        for (int i = 0; i < stat; ++i) newOut[i] = out[i];
        return newOut;
    }

    /**
     * Encrypt bytes using the active cipher.
     * @param in bytes to encrypt
     * @param inOffset offset into <code>in</code> to start encrypting
     * @param inLength number of bytes to copy
     * @param out buffer for storing the ciphertext - this might be null
     * if the caller wants to determine the amount of space needed
     * @param outOffset offset into <code>out</code> to start writing result
     * @param outLength size of output buffer
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return amount of bytes written to <code>out</code>
     */
    public int encrypt(byte[] in, int inOffset, int inLength,
                       byte[] out, int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n = myPkcs11.encrypt(myHandle, in, inOffset, inLength, out,
                                 outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("encrypt"));
        }
        return n;
    }

    /**
     * Copy remaining encrypted data using the active cipher.
     * @param out bytes to write the output cleartext - this might be null
     * if the caller wants to determine the amount of space needed for
     * storing the resulting ciphertext. The last parameter is the size of
     * this buffer.
     * @param outOffset offset into <code>out</code> where to start copying the result.
     * The size of this array should be large enough for remaining data.
     * @param outLength size of output buffer
     * @return number of bytes left to write into <code>out</code>
     * @throws Pkcs11Exception if pkcs#11 call failed
     */
    public int encryptFinal(byte [] out, int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        // The returned count may be written to out only in part when out is null, which is how the
        // caller learns the needed size.
        int n = myPkcs11.encryptFinal(myHandle, out, outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("encryptFinal"));
        }
        return n;
    }

    /**
     * Initialize encryption using a mechanism and a cipher key.
     * @param mech the mechanism to use
     * @param key the cipher key to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void encryptInit(Mechanism mech, ObjectHandle key)
        throws Pkcs11Exception
    {
        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int status = myPkcs11.encryptInit(myHandle, mech.mechanism(),
                                          parameter,
                               null==parameter? 0: parameter.length,
                                          key.handle());
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("encryptInit"));
        }
        myMech = mech;
    }

    /**
     * Update ciphertext using the active cipher.
     * @param in bytes to encrypt
     * @param inOffset offset into <code>in</code> to start encrypting
     * @param inLength number of bytes to copy
     * @param out bytes to write the output cleartext - this might be null
     * if the caller wants to determine the amount of space needed for
     * storing the resulting ciphertext. The last parameter is the size of
     * this buffer.
     * @param outOffset offset into <code>out</code> to start writing result
     * @param outLength size of output buffer 
     * @return length of output
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public int encryptUpdate(byte [] in, int inOffset, int inLength,
                             byte [] out, int outOffset, int outLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int n =  myPkcs11.encryptUpdate(myHandle, in, inOffset, inLength, out,
                                outOffset, outLength);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("encryptUpdate"));
        }
        return n;
    }

    /**
     * Compares two sessions for equality. Returns true if handles, slots,
     * and pkcs11 are equal
     * @param o the object to compare
     * @return true if equal
     */
    public boolean equals(Object o)
    {
        if (o == this) return true;
        if (o instanceof Session) {
            Session s = (Session)o;
            // The handle is part of equality, so two closed sessions on the same slot with equal
            // libraries compare equal.
            if (myHandle == s.myHandle
                && mySlotId == s.mySlotId
                && myPkcs11.equals(s.myPkcs11)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Secondary compare (for hash tables).
     * @return an int generated from the session handle, slot id and library
     */
    public int hashCode() { 
        // Adding 1 to each factor keeps a zero handle or slot from zeroing the product. For
        // example, handle 0 on slot 2 gives 1 * 3 * (library hash + 1). The handle changes on open
        // and close, so the hash changes too. Do not open or close a session while it is a key in
        // a hash-based collection.
        return (myHandle + 1) * (mySlotId + 1) * (myPkcs11.hashCode() + 1);
    }

    /**
     * Internal error function for jni generated errors
     * @return jni error code
     */
    protected int error() { return myPkcs11.error(); }

    /**
     * Generates error messages on error outputs
     * @param defaultMsg the default message to pass up
     * @return JNI error string 
     */
    protected String errorString(String defaultMsg)
    {
        // The library's own message, when set, replaces the operation name passed by the caller.
        return (myPkcs11.myErrorString != null) ? myPkcs11.myErrorString : defaultMsg;
    }

    /**
     * Garbage Collector will call finalize (optional). Override it to clean up any active variables.
     * We call close to ensure that we don't loose the session if not closed.
     */
    protected void finalize()
    {
        // Uses closeSilent() so that finalization never throws.
        closeSilent();
    }

    /**
     * Search for objects on the token given the current search template
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return the array of objects satisfying the search template
     */
    public ObjectHandle[] findObjects()
        throws Pkcs11Exception
    {
        int n, totalObjects=0;
        int[] list, list1 = null;
        int[][] lists = null;
        int len, listsIdx;
        int maxHandles = 100;           // search up to 100 objects initially
        int nCalls;
        // Each pass asks for up to maxHandles handles, doubling from 100 (100, 200, 400, ...) for
        // at most 20 passes. A full buffer means more may follow, so it is stored in lists. A
        // short or empty result ends the loop and stays in list1.
        for (listsIdx = 0, nCalls = 0; nCalls < 20; ++nCalls, maxHandles *= 2) {
            list1 = new int[maxHandles];
            myPkcs11.clearError();
            n = myPkcs11.findObjects(myHandle, list1, list1.length);
            if (n < 0) {
                Pkcs11Exception e = new Pkcs11Exception(error(),
                    errorString("findObjects"));
                myPkcs11.findObjectsFinal(myHandle);
                throw e;
            }
            // No more objects. Nothing from this pass is added.
            if (n == 0) break;
            totalObjects += n;
            // A short result means the search is exhausted. This buffer is not stored and is read
            // from list1 below.
            if (n < list1.length) break;
            if (lists == null) {
                lists = new int[20][];
                listsIdx = 0;
            }
            lists[listsIdx + 0] = list1;
            listsIdx += 1;
        }

        // Terminate the search
        findObjectsFinal();

        // Assembly example: with 150 matches, the 100-handle buffer is stored in lists and the
        // 200-entry buffer returns 50. ret gets 100 handles from lists, then the 50 left in list1.
        final ObjectHandle[] ret = new ObjectHandle[totalObjects];
        int ii = 0;
        for (int xx = 0; xx < listsIdx; ++xx) {
            list = lists[xx];
            for (int yy = 0; yy < list.length; ++yy) {
                ret[ii++] = new ObjectHandle(this, list[yy]);
            }
        }

        // n starts after the handles taken from full buffers. The remainder, totalObjects minus
        // that count, comes from the start of the last buffer in list1. When the last call
        // returned 0 the remainder is empty.
        n = ii;
        for (ii = 0; n < totalObjects; ++n) {
            ret[n] = new ObjectHandle(this, list1[ii++]);
        }
        return ret;
    }
    
    /**
     * Terminate search for objects. Cleans up any native data associated with find objects
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    private void findObjectsFinal()
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int status = myPkcs11.findObjectsFinal(myHandle);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("findObjectsFinal"));
        }
    }

    /**
     * Initialize search for objects on the token subject to an access control template
     * @param tpl the array of attributes requested for the search
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void findObjectsInit(Attribute[] tpl)
        throws Pkcs11Exception
    {
        int attrLen = 0, attrList[] = null;
        byte attrValues[][] = null;

        if (null != tpl) {
            attrLen = tpl.length;
            attrValues = new byte[attrLen][];
            attrList = Pkcs11.convertAttributes(tpl, attrValues);
        }

        myPkcs11.clearError();
        int status = myPkcs11.findObjectsInit(myHandle, attrList, attrValues,
                                              attrLen);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("findObjectsInit"));
        }
    }

    /**
     * Generates a secret key of a specified mechanism
     * @param mech the mechanism used to generate the key
     * @param tpl the generation template
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return ObjectHandle of new secret key
     */
    public ObjectHandle generateKey(int mech, Attribute[] tpl)
        throws Pkcs11Exception
    {

        int attrLen = 0, attrList[] = null;
        byte attrValues[][] = null;

        if (null != tpl) {
            attrLen = tpl.length;
            attrValues = new byte[attrLen][];
            attrList = Pkcs11.convertAttributes(tpl, attrValues);
        }

        myPkcs11.clearError();
        int n = myPkcs11.generateKey(myHandle, mech, attrList,
                                     attrValues, attrLen);
        // A zero handle signals failure, and the error code comes from error() because the call
        // returns a handle, not a status.
        if (0 == n) {
            throw new Pkcs11Exception(error(), errorString("generateKey"));
        }

        return new ObjectHandle(this, n);
    }

    /**
     * Generates a public/private key of a specified mechanism
     * @param mech the mechanism used to generate the key
     * @param tplPublic the public key generation template
     * @param tplPrivate the private key generation template
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return PublicKey and PrivateKey of generated keys
     */
    public ObjectHandle[] generateKeyPair(int mech,
                                          Attribute[] tplPublic,
                                          Attribute[] tplPrivate)
        throws Pkcs11Exception
    {
        int attrLenPubl = 0, attrListPubl[] = null;
        byte attrValuesPubl[][] = null;

        if (null != tplPublic) {
            attrLenPubl = tplPublic.length;
            attrValuesPubl = new byte[attrLenPubl][];
            attrListPubl = Pkcs11.convertAttributes(tplPublic, attrValuesPubl);
        }

        int attrLenPriv = 0, attrListPriv[] = null;
        byte attrValuesPriv[][] = null;

        if (null != tplPrivate) {
            attrLenPriv = tplPrivate.length;
            attrValuesPriv = new byte[attrLenPriv][];
            attrListPriv = Pkcs11.convertAttributes(tplPrivate, attrValuesPriv);
        }

        // The native call fills both handles. ret keeps the same order as opHandles.
        final int[] opHandles = new int[2];
        myPkcs11.clearError();
        int n = myPkcs11.generateKeyPair(myHandle, mech, attrListPubl,
                                         attrValuesPubl, attrLenPubl,
                                         attrListPriv, attrValuesPriv,
                                         attrLenPriv, opHandles);
        // Unlike generateKey, this call returns a status, so a non-zero value is the error code
        // itself.
        if (0 != n) {
            throw new Pkcs11Exception(n, errorString("generateKeyPair"));
        }
    
        final ObjectHandle [] ret = new ObjectHandle[2];
        ret[0] = new ObjectHandle(this, opHandles[0]);
        ret[1] = new ObjectHandle(this, opHandles[1]);
        return ret;
    }

    /**
     * Generate binary data of specified size using the RNG
     * @param size the size to generate
     * @throws Pkcs11Exception if pkcs#11 call fails
     * @return byte array of random data
     */
    public byte[] generateRandom(int size)
        throws Pkcs11Exception
    {
        // The token fills the whole array. A negative size makes the array allocation throw before
        // any native call.
        byte[] d = new byte[size];
        myPkcs11.clearError();
        int n = myPkcs11.generateRandom(myHandle, d, 0, size);
        if (0 != n) {
            throw new Pkcs11Exception(n, errorString("generateRandom"));
        }
        return d;
    }

    /**
     * Returns the current mechanism associated with this session
     * @return the current mechanism used for the last init call
     */
    public Mechanism getMechanism()
    {
        return myMech;
    }

    /**
     * Get the slot id associated with this session
     * @return the slot ID
     */
    public int getSlotId() { return mySlotId; }

    /**
     * Returns the native handle of this session (0 if closed)
     */
    public int handle() { return myHandle; }

    public boolean hasPinPad()
    {
        // Loads and caches the token info on first use. The flag is then read from the cached
        // copy.
        getTokenInfo();
        // protected authentication path flag
        return 0 != (myTokenInfo.flags() & 0x100);
    }

    /**
     * Initialize the PIN associated with the token
     * @param pin the new PIN to initially set
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void initPin(String pin)
        throws Pkcs11Exception
    {
        // The PIN is encoded with the library-wide PIN charset, and a null pin throws before the
        // native call.
        final Charset cs = Pkcs11.getPinEncoding();
        byte[] in = pin.getBytes(cs);
        myPkcs11.clearError();
        int status = myPkcs11.initPin(myHandle, in, in.length);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("initPin"));
        }
    }

    /**
     * Returns whether the Session is open
     */
    public boolean isOpen() { return 0 != myHandle; }

    public void login(String pin, boolean isSo, boolean ignorePinPad)
        throws Pkcs11Exception
    {
        byte[] in = null;
        // The PIN is sent when the caller ignores the pin pad or the token has none. A null pin is
        // then sent as null with length 0.
        if (ignorePinPad || !hasPinPad()) {
            if (pin != null) {
                final Charset cs = Pkcs11.getPinEncoding();
                in = pin.getBytes(cs);
            }
        }
        else {
            // protected authentication path
            if ("true".equals(System.getProperty("dontSendNullWhenPinPad"))) {
                in = "".getBytes();
            }
        }

        // 0 = security officer, 1 = normal user
        final int userType = isSo ? SessionInfo.CKU_SO : SessionInfo.CKU_USER;
        // A null PIN is passed with length 0.
        final int inLen = in != null ? in.length : 0;
        myPkcs11.clearError();
        int status = myPkcs11.login(myHandle, userType, in, inLen);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("login"));
        }
    }

    /**
     * Log into the session as a SO.
     * @param pin the PIN used to login
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void loginSO(String pin)
        throws Pkcs11Exception
    {
        login(pin, true, false);
    }

    /**
     * Log into the session as a normal User.
     * @param pin the PIN used to login
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void loginUser(String pin)
        throws Pkcs11Exception
    {
        login(pin, false, false);
    }

    /**
     * Logout of session.
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void logout()
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int status = myPkcs11.logout(myHandle);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("logout"));
        }
    }

    /**
     * Open a read-only session to this token
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void open()
        throws Pkcs11Exception
    {
        // Overwrites myHandle, and a zero result means the open failed.
        final int flags = SessionInfo.CKF_SERIAL_SESSION;            // serial session
        myPkcs11.clearError();
        myHandle = myPkcs11.openSession(mySlotId, flags);
        if (0 == myHandle) {
            throw new Pkcs11Exception(error(), errorString("openSession"));
        }
    }

    /**
     * Open a read-write session to this token
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void openRw()
        throws Pkcs11Exception
    {
        // Same as open() but with the read-write flag added.
        final int flags = 6;            // serial, read-write session
        myPkcs11.clearError();
        myHandle = myPkcs11.openSession(mySlotId, flags);
        if (0 == myHandle) {
            throw new Pkcs11Exception(error(), errorString("openSession"));
        }
    }

    public Pkcs11 pkcs11() { return myPkcs11; }

    /** 
     * Add entropy to the RNG
     * @param b bytes to add
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public void seedRandom(byte[] b)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        // The whole array is used as seed, and a null array throws before the native call.
        int status = myPkcs11.seedRandom(myHandle, b, b.length);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("seedRandom"));
        }
    }

    public void setPin(String oldPin, String newPin)
        throws Pkcs11Exception
    {
        // Both PINs use the same library-wide charset, and either one being null throws before the
        // native call.
        final Charset cs = Pkcs11.getPinEncoding();
        byte[] opin = oldPin.getBytes(cs);
        byte[] npin = newPin.getBytes(cs);
        myPkcs11.clearError();
        int status = myPkcs11.setPin(myHandle, opin, opin.length, npin,
                                     npin.length);
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("setPin"));
        }
    }

    /**
     * Sign cleartext using the active signature mechanism.
     * @param in bytes to sign
     * @param inOffset offset into in' to sign
     * @param inLength number of bytes to sign
     * @throws Pkcs11Exception if PKCS#11 call fails
     */
    public byte[] sign(byte [] in, int inOffset, int inLength)
        throws Pkcs11Exception
    {
        return sign(in, inOffset, inLength, null);
    }
    /**
     * Sign cleartext using the active signature mechanism.
     * @param in bytes to sign
     * @param inOffset offset into in' to sign
     * @param inLength number of bytes to sign
     * @param out bytes to store the signature - this might be null if
     * the caller wants to determine the amount of space needed for the signature
     * @throws Pkcs11Exception if PKCS#11 call fails
     * @return the signature bytes
     */
    public byte[] sign(byte [] in, int inOffset, int inLength, byte[] out)
        throws Pkcs11Exception
    {
        int n;
        // Two-call pattern. A null out first asks the token for the signature length, then a
        // buffer of that size is allocated.
        if (out == null) {
            // Get buffer space needed for signature
            myPkcs11.clearError();
            n = myPkcs11.sign(myHandle, in, inOffset, inLength, null, 0, 0);
            if (n < 0) {
                throw new Pkcs11Exception(error(), errorString("sign"));
            }
            if (n > 0) {
                out = new byte[n];
            }
        }
        // When out was supplied by the caller it is used directly with its full length.
        n = myPkcs11.sign(myHandle, in, inOffset, inLength, out, 0, out.length);
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("sign"));
        }

        // Trims to the length the token reports when it is shorter than the buffer used.
        if (n == out.length) return out;

        // this should not happen unless token returns bogus buffer length
        byte[] ret = new byte[n];
        System.arraycopy(out, 0, ret, 0, n);
        return ret;
    }

    /**
     * Initialize signing using a mechanism and a signature key.
     * @param mech the mechanism to use
     * @param key the cipher key to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */

    public void signInit(Mechanism mech, ObjectHandle key)
        throws Pkcs11Exception
    {
        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int status = myPkcs11.signInit(myHandle, mech.mechanism(),
                                       parameter,
                            null==parameter? 0: parameter.length,
                                       key.handle());
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("signInit"));
        }
        myMech = mech;
    }

    /**
     * Sign a byte using the active sign-recovery mechanims.
     * @param in bytes to sign
     * @param inOffset offset into <code>in</code> to start signing
     * @param inLength number of bytes to sign
     * @throws Pkcs11Exception if PKCS#11 call fails
     * @return signed bytes
     */
    public byte[] signRecover(byte [] in, int inOffset, int inLength)
        throws Pkcs11Exception
    {
        // caller wants to determine the amount of space needed for the signature
        myPkcs11.clearError();
        // The first call with a null buffer returns the needed length. Only a positive length
        // leads to the real call.
        int n = myPkcs11.signRecover(myHandle, in, inOffset, inLength, null, 0, 0);
        byte[] out = null;
        if (n > 0) {
            // Allocate space and perform operation
            out = new byte[n];
            n = myPkcs11.signRecover(myHandle, in, inOffset, inLength, out, 0,
                                     out.length);
        }

        // A negative result from either call is reported here, using the error code stored by the
        // library.
        if (n < 0) {
            throw new Pkcs11Exception(error(), errorString("signRecover"));
        }

        if (n == out.length) return out;

        // this should only happen if the token returns a bogus buffer length
        byte[] newOut = new byte[n];
        for (int i = 0; i < n; ++i) newOut[i] = out[i];
        return newOut;
    }

    /**
     * Initialize sign-recover using a mechanism and a cipher key
     * @param mech the mechanism to use
     * @param key the cipher key to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void signRecoverInit(Mechanism mech, ObjectHandle key)
        throws Pkcs11Exception
    {
        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int status = myPkcs11.signRecoverInit(myHandle, mech.mechanism(),
                                              parameter,
                                   null==parameter? 0: parameter.length,
                                              key.handle());
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("signRecoverInit"));
        }
        myMech = mech;
    }

    public String toString()
    {
        return myHandle + ", slot: " + mySlotId + ' ' + myPkcs11.toString();
    }

    public ObjectHandle unwrapKey(Mechanism mech, ObjectHandle key,
                                  byte[] wrappedKey, Attribute[] tpl)
        throws Pkcs11Exception
    {
        int attrLen = 0, attrList[] = null;
        byte attrValues[][] = null;

        if (null != tpl) {
            attrLen = tpl.length;
            attrValues = new byte[attrLen][];
            attrList = Pkcs11.convertAttributes(tpl, attrValues);
        }

        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int n = myPkcs11.unwrapKey(myHandle, mech.mechanism(), parameter,
                                   null==parameter? 0 : parameter.length,
                                   key.handle(), wrappedKey, 0,
                                   wrappedKey.length,
                                   attrList, attrValues, attrLen);
        // A zero handle from the unwrap means failure. The whole wrappedKey array is passed,
        // starting at offset 0.
        if (0 == n) {
            throw new Pkcs11Exception(error(), errorString("unwrapKey"));
        }
        return new ObjectHandle(this, n);
    }

    /**
     * Verify data against a signature using the active verification mechanism.
     * @param data bytes to verify
     * @param dataOffset offset where to start
     * @param dataLength number of bytes to verify
     * @param sign signature bytes
     * @param signOffset offset for signature
     * @param signLength lenght of signature
     * @throws Pkcs11Exception if PKCS#11 call fails for other reason than signature invalid
     * @return true if data verifies
     */
    public boolean verify(byte [] data, int dataOffset, int dataLength,
                          byte [] sign, int signOffset, int signLength)
        throws Pkcs11Exception
    {
        myPkcs11.clearError();
        int status = myPkcs11.verify(myHandle, data, dataOffset, dataLength,
                                     sign, signOffset, signLength);
        // Only status 0 means the signature verified. Status 192 maps to false, and every other
        // status throws.
        if (0 == status) return true;
        // signature invalid
        if (192 == status) return false;

        throw new Pkcs11Exception(status, errorString("verify"));
    }

    /**
     * Initialize signature verification using a mechanism and a verification key
     * @param mech the mechanism to use
     * @param key the cipher key to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void verifyInit(Mechanism mech, ObjectHandle key)
        throws Pkcs11Exception
    {
        final byte[] parameters = mech.getMechanismParameter();
        myPkcs11.clearError();
        int status = myPkcs11.verifyInit(myHandle, mech.mechanism(),
                                         parameters,
                                         null==parameters?
                                         0: parameters.length,
                                         key.handle());
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("verifyInit"));
        }
    }

    /**
     * Verify data and return input data recovered using the active verification mechanism.
     * @param in bytes to verify
     * @param inOffset offset of token in input buffer
     * @param inLength number of bytes to verify
     * @throws Pkcs11Exception if PKCS#11 call fails for other reason than signature invalid
     * @return a byte array containing the recovered data if the signature is valid -- if signature is
     * invalid, returns null
     */
    public byte[] verifyRecover(byte [] in, int inOffset, int inLength)
        throws Pkcs11Exception
    {
        // Get buffer space for the maximum data size
        byte[] out = new byte[in.length];
        myPkcs11.clearError();
        int n = myPkcs11.verifyRecover(myHandle, in, inOffset, inLength, out, 0, out.length);
        // On failure the result is replaced by the library's error code. Error 192 gives null
        // instead of an exception.
        if (n < 0) {
            // Don't throw exception on invalid signature
            n = error();
            if (192 == n) return null;
            throw new Pkcs11Exception(n, errorString("verifyRecover"));
        }

        if (n == out.length) return out;

        // this should only happen if the token returns a bogus buffer length
        byte[] newOut = new byte[n];
        for (int i = 0; i < n; ++i) newOut[i] = out[i];
        return newOut;
    }

    /**
     * Initialize signature verification using a mechanism and a verification key
     * @param mech the mechanism to use
     * @param key the cipher key to use
     * @throws Pkcs11Exception if pkcs#11 call fails
     */
    public void verifyRecoverInit(Mechanism mech, ObjectHandle key)
        throws Pkcs11Exception
    {
        final byte[] parameter = mech.getMechanismParameter();
        myPkcs11.clearError();
        int status = myPkcs11.verifyRecoverInit(myHandle, mech.mechanism(),
                                                parameter,
                                      null==parameter? 0: parameter.length,
                                                key.handle());
        if (0 != status) {
            throw new Pkcs11Exception(status, errorString("verifyRecoverInit"));
        }
    }

    /**
     * Wrap a secret key using another key and a specific mechanism.
     * @param mech the mechanism used for wrapping
     * @param wrappingKey the secret key to wrap with
     * @param key the secret key to wrap
     * @throws Pkcs11Exception if PKCS#11 call fails
     * @return the wrapped key bytes
     */
    public byte[] wrapKey(Mechanism mech, ObjectHandle wrappingKey,
                          ObjectHandle key)
        throws Pkcs11Exception
    {
        final byte[] parameter = mech.getMechanismParameter();
        final int parameterLen = null==parameter? 0 : parameter.length;
        myPkcs11.clearError();
        // First call with a null buffer to learn the wrapped length. The second call fills a
        // buffer of that length.
        int stat = myPkcs11.wrapKey(myHandle, mech.mechanism(), parameter,
                                    parameterLen, wrappingKey.handle(), key.handle(), null, 0, 0);
        byte[] out = null;
        if (stat > 0) {
            // Get space for the operation
            out = new byte[stat];
            stat = myPkcs11.wrapKey(myHandle, mech.mechanism(), parameter,
                                    parameterLen, wrappingKey.handle(), key.handle(), out, 0,
                                    out.length);
        }

        // A zero wrapped length is treated as failure as well as a negative one.
        if (stat <= 0) {
            throw new Pkcs11Exception(error(), errorString("wrapKey"));
        }

        if (stat == out.length) return out;

        // this should only happen if the token returns a bogus buffer length
        byte[] newOut = new byte[stat];
        for (int i = 0; i < stat; ++i) newOut[i] = out[i];
        return newOut;
    }

    /**
     * Returns the TokenInfo for the current session -- if the
     * token info hasn't been fetched, it will be fetched from
     * the token.
     */
    public TokenInfo getTokenInfo()
    {
        // Fetched once per session and cached even when get() fails. Later calls return the same
        // object without retrying.
        if (null == myTokenInfo) {
            // The object is assigned before get() so a failed fetch still leaves a non-null value.
            // hasPinPad() can then read its flags without a null check.
            myTokenInfo = new TokenInfo(pkcs11());
            myPkcs11.clearError();
            try {
                myTokenInfo.get(mySlotId);
            }
            catch (Pkcs11Exception ignore) {
                // errors while fetching the token info are ignored
            }
        }
        return myTokenInfo;
    }
}
