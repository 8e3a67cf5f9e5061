package com.ixnemex.crypto.pkcs11;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PKCS#11 interface class
 */
public class Pkcs11 {
  /** Global logger */
  private static final Logger LOG = Logger.getLogger(Pkcs11.class.getName());
  /** Error from last operation */
  protected int myError;
  /** Error desciption string from last operation */
  protected String myErrorString;
  /** PKCS#11 library ID, 0 - not initialized */
  protected long myLibId;
  /** PKCS#11 library name */
  protected String myLibName;
  /** Global JNI initialization flag */
  private static boolean theJniInitialized;
  /** Nexus JNI library name */
  private static final String NEXUS_JNI_NAME = "jpkcs11";

  //
  // all defined intragral constants
  // (except CKA_ constants, placed in the Attribute class)
  // return codes and attribute/flag constants are used across the interface
  //
  public static final int CKN_SURRENDER = 0x0;
  /**
   * Notification codes only; theCkrNames collects CKR_ fields, so these never appear in ckr2string
   * output.
   */
  public static final int CKN_OTP_CHANGED = 0x1;

  /** Function flags */
  public static final int CKF_DONT_BLOCK = 0x1;

  /** Return codes and special values */
  public static final int CKR_OK = 0x0;
  public static final int CKR_CANCEL = 0x1;
  public static final int CKR_HOST_MEMORY = 0x2;
  public static final int CKR_SLOT_ID_INVALID = 0x3;
  public static final int CKR_GENERAL_ERROR = 0x5;
  public static final int CKR_FUNCTION_FAILED = 0x6;
  public static final int CKR_ARGUMENTS_BAD = 0x7;
  public static final int CKR_NO_EVENT = 0x8;
  public static final int CKR_NEED_TO_CREATE_THREADS = 0x9;
  public static final int CKR_CANT_LOCK = 0xA;

  public static final int CKR_ATTRIBUTE_READ_ONLY = 0x10;
  public static final int CKR_ATTRIBUTE_SENSITIVE = 0x11;
  public static final int CKR_ATTRIBUTE_TYPE_INVALID = 0x12;
  public static final int CKR_ATTRIBUTE_VALUE_INVALID = 0x13;

  public static final int CKR_ACTION_PROHIBITED = 0x1B;
  public static final int CKR_DATA_INVALID = 0x20;
  public static final int CKR_DATA_LEN_RANGE = 0x21;
  public static final int CKR_DEVICE_ERROR = 0x30;
  public static final int CKR_DEVICE_MEMORY = 0x31;
  public static final int CKR_DEVICE_REMOVED = 0x32;
  public static final int CKR_ENCRYPTED_DATA_INVALID = 0x40;
  public static final int CKR_ENCRYPTED_DATA_LEN_RANGE = 0x41;
  public static final int CKR_FUNCTION_CANCELED = 0x50;
  public static final int CKR_FUNCTION_NOT_PARALLEL = 0x51;
  public static final int CKR_FUNCTION_NOT_SUPPORTED = 0x54;
  public static final int CKR_KEY_HANDLE_INVALID = 0x60;
  public static final int CKR_KEY_SIZE_RANGE = 0x62;
  public static final int CKR_KEY_TYPE_INCONSISTENT = 0x63;
  public static final int CKR_KEY_NOT_NEEDED = 0x64;
  public static final int CKR_KEY_CHANGED = 0x65;
  public static final int CKR_KEY_NEEDED = 0x66;
  public static final int CKR_KEY_INDIGESTIBLE = 0x67;
  public static final int CKR_KEY_FUNCTION_NOT_PERMITTED = 0x68;
  public static final int CKR_KEY_NOT_WRAPPABLE = 0x69;
  public static final int CKR_KEY_UNEXTRACTABLE = 0x6A;
  public static final int CKR_MECHANISM_INVALID = 0x70;
  public static final int CKR_MECHANISM_PARAM_INVALID = 0x71;
  public static final int CKR_OBJECT_HANDLE_INVALID = 0x82;
  public static final int CKR_OPERATION_ACTIVE = 0x90;
  public static final int CKR_OPERATION_NOT_INITIALIZED = 0x91;
  public static final int CKR_PIN_INCORRECT = 0xA0;
  public static final int CKR_PIN_INVALID = 0xA1;
  public static final int CKR_PIN_LEN_RANGE = 0xA2;
  public static final int CKR_PIN_EXPIRED = 0xA3;
  public static final int CKR_PIN_LOCKED = 0xA4;
  public static final int CKR_SESSION_CLOSED = 0xB0;
  public static final int CKR_SESSION_COUNT = 0xB1;
  public static final int CKR_SESSION_HANDLE_INVALID = 0xB3;
  public static final int CKR_SESSION_PARALLEL_NOT_SUPPORTED = 0xB4;
  public static final int CKR_SESSION_READ_ONLY = 0xB5;
  public static final int CKR_SESSION_EXISTS = 0xB6;
  public static final int CKR_SESSION_READ_ONLY_EXISTS = 0xB7;
  public static final int CKR_SESSION_READ_WRITE_SO_EXISTS = 0xB8;
  public static final int CKR_SIGNATURE_INVALID = 0xC0;
  public static final int CKR_SIGNATURE_LEN_RANGE = 0xC1;
  public static final int CKR_TEMPLATE_INCOMPLETE = 0xD0;
  public static final int CKR_TEMPLATE_INCONSISTENT = 0xD1;
  public static final int CKR_TOKEN_NOT_PRESENT = 0xE0;
  public static final int CKR_TOKEN_NOT_RECOGNIZED = 0xE1;
  public static final int CKR_TOKEN_WRITE_PROTECTED = 0xE2;
  public static final int CKR_UNWRAPPING_KEY_HANDLE_INVALID = 0xF0;
  public static final int CKR_UNWRAPPING_KEY_SIZE_RANGE = 0xF1;
  public static final int CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT = 0xF2;
  public static final int CKR_USER_ALREADY_LOGGED_IN = 0x100;
  public static final int CKR_USER_NOT_LOGGED_IN = 0x101;
  public static final int CKR_USER_PIN_NOT_INITIALIZED = 0x102;
  public static final int CKR_USER_TYPE_INVALID = 0x103;
  public static final int CKR_USER_ANOTHER_ALREADY_LOGGED_IN = 0x104;
  public static final int CKR_USER_TOO_MANY_TYPES = 0x105;
  public static final int CKR_WRAPPED_KEY_INVALID = 0x110;
  public static final int CKR_WRAPPED_KEY_LEN_RANGE = 0x112;
  public static final int CKR_WRAPPING_KEY_HANDLE_INVALID = 0x113;
  public static final int CKR_WRAPPING_KEY_SIZE_RANGE = 0x114;
  public static final int CKR_WRAPPING_KEY_TYPE_INCONSISTENT = 0x115;
  public static final int CKR_RANDOM_SEED_NOT_SUPPORTED = 0x120;
  public static final int CKR_RANDOM_NO_RNG = 0x121;
  public static final int CKR_DOMAIN_PARAMS_INVALID = 0x130;
  public static final int CKR_CURVE_NOT_SUPPORTED = 0x140;
  public static final int CKR_BUFFER_TOO_SMALL = 0x150;
  public static final int CKR_SAVED_STATE_INVALID = 0x160;
  public static final int CKR_INFORMATION_SENSITIVE = 0x170;
  public static final int CKR_STATE_UNSAVEABLE = 0x180;
  public static final int CKR_CRYPTOKI_NOT_INITIALIZED = 0x190;
  public static final int CKR_CRYPTOKI_ALREADY_INITIALIZED = 0x191;
  public static final int CKR_MUTEX_BAD = 0x1A0;
  public static final int CKR_MUTEX_NOT_LOCKED = 0x1A1;
  public static final int CKR_NEW_PIN_MODE = 0x1B0;
  public static final int CKR_NEXT_OTP = 0x1B1;
  public static final int CKR_EXCEEDED_MAX_ITERATIONS = 0x1B5;
  public static final int CKR_FIPS_SELF_TEST_FAILED = 0x1B6;
  public static final int CKR_LIBRARY_LOAD_FAILED = 0x1B7;
  public static final int CKR_PIN_TOO_WEAK = 0x1B8;
  public static final int CKR_PUBLIC_KEY_INVALID = 0x1B9;
  public static final int CKR_FUNCTION_REJECTED = 0x200;
  /* vendor defined values for error codes */
  public static final int CKR_VENDOR_DEFINED = 0x80000000;
  /**
   * CKR_VENDOR_DEFINED is 0x80000000, which as a Java int is Integer.MIN_VALUE, so it and every
   * vendor code built on it are negative. Example: CKR_HW_RNG_NO_READER is 0x80001001, which
   * ckr2string prints as -2147479551 (0x80001001).
   */
  public static final int CKR_HW_RNG_NO_READER = CKR_VENDOR_DEFINED + 0x1001;
  public static final int CKR_HW_RNG_NO_CARD = CKR_VENDOR_DEFINED + 0x1002;
  public static final int CKR_HW_RNG_NO_CARD_RNG = CKR_VENDOR_DEFINED + 0x1003;

  /** CKR names, used in toString */
  private final static Map<Integer, String> theCkrNames = initIntConstantStrings(Pkcs11.class, "CKR_");

  /**
   * Convert int error code to string
   * @param error int error code
   * @return String name with number
   */
  public static String ckr2string(int error) {
    // Decimal first, then hex from Integer.toHexString, which is lower case and two's complement
    // for negatives. Example: 0xA0 gives "160 (0xa0) CKR_PIN_INCORRECT", and an unlisted 0x7F
    // gives just "127 (0x7f)".
    String s = error + " (0x" + Integer.toHexString(error) + ")";
    // Lookup by value in the map built from this class's CKR_ fields; a code with no matching
    // field returns null and keeps the number-only form.
    final String ckr = theCkrNames.get(error);

    if (ckr != null) {
      s += (' ' + ckr);
    }

    return s;
  }

  /**
   * Private, so every instance goes through a constructor that either loads JNI or copies a
   * library that is already set up; subclasses must call one of those.
   */
  private Pkcs11() {}

  /**
   * For derived classes
   * @param src PKCS#11 interface, in which the library is initialized
   */
  protected Pkcs11(final Pkcs11 src) {
    // Shares the native library ID and name with src without loading or initializing anything, so
    // src must already be set up. Error state is not copied and starts cleared.
    this.myLibId = src.myLibId;
    this.myLibName = src.myLibName;
  }

  /** Global initialization, load JNI, load and initialize PKCS#11 library
   * @param libName filename or pull path
   * @throws Pkcs11Exception if loading/initilaization failed
   */
  public Pkcs11(final String libName) throws Pkcs11Exception {
    // Unlocked fast check; loadJni re-checks the flag under the class lock, so concurrent first
    // constructions load the JNI library once.
    if (!theJniInitialized) {
      loadJni(NEXUS_JNI_NAME);
    }
    // A null libName here always fails with CKR_ARGUMENTS_BAD, because a new instance has no
    // earlier library name to fall back on.
    loadInitialize(libName);
  }

  /**
   * Constructor for RPC version. Does NOT initialize the Cryptoki.
   * @param vendorSpecific boolean dummy value just to have difference from default constructor
   * @throws Pkcs11Exception if JNI loading failed
   */
  public Pkcs11(final boolean vendorSpecific) throws Pkcs11Exception {
    // The flag's value is ignored; only the signature matters. No PKCS#11 library is loaded or
    // initialized here, so library() stays null until initializeRpc or loadInitialize supplies a
    // name.
    if (!theJniInitialized) {
      loadJni(NEXUS_JNI_NAME);
    }
  }

  /**
   * PKCS#11 C_Finalize
   * @return error code (CKR)
   */
  public native int cFinalize();

  /** Clear last error and its description */
  protected void clearError() {
    // Code 0 is CKR_OK, so after this error() reports no error and errorString() is null.
    myError = 0;
    myErrorString = null;
  }

  /**
   * Close all sessions on a given slot
   * @param slotId slot ID
   * @throws Pkcs11Exception if operation failed
   */
  public void closeAll(final int slotId) throws Pkcs11Exception {
    // closeAllSessions returns a CKR code; any non-OK value becomes an exception carrying that
    // code.
    final int i = closeAllSessions(slotId);
    if (CKR_OK != i) {
      throw new Pkcs11Exception(i, "closeAllSessions");
    }
  }

  /**
   * Equality is by library name only, matching hashCode; the library ID and error state are
   * ignored. instanceof lets a subclass instance equal a plain Pkcs11 loaded from the same name.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    if (obj instanceof Pkcs11) {
      final Pkcs11 other = (Pkcs11) obj;
      // With no library name this instance equals only itself, even when the other side also has a
      // null name.
      if (null != myLibName) {
        return myLibName.equals(other.myLibName);
      }
    }
    return false;
  }

  /**
   * Name-only hash keeps equal objects consistent; every instance without a name hashes to 0.
   */
  @Override
  public int hashCode() {
    // hash by library name only
    return (null == myLibName) ? 0 : myLibName.hashCode();
  }

  /**
   * Close all sessions on a given slot
   * @param slotId slot ID
   * @return error code (CKR)
   */
  protected native int closeAllSessions(int slotId);

  /**
   * Close given session
   * @param session session handle
   * @return error code (CKR)
   */
  protected native int closeSession(int session);

  /**
   * Convert array of Attributes into output array of bytes
   * @param template array of Attribute objects
   * @param bytes bytes array to receive
   * @return int array - attributes converted: {attr1-type, attr1-bytes-or-int,attr1-length, attr2-bytes-or-int.....}
   */
  protected static int[] convertAttributes(final Attribute[] template, final byte[][] bytes) {
    // A null template throws NullPointerException, and bytes must have at least template.length
    // slots. The result holds three ints per attribute: type, int value, length. Example: two
    // attributes give an array of 6, with the second in slots 3 to 5.
    final int n = template.length;
    final int[] attrs = new int[n * 3];

    for (int i = 0; i < n; i++) {
      attrs[(i * 3)] = template[i].type();
      // Byte-valued attributes put their array into bytes[i]; int-valued ones leave bytes[i] null,
      // which selects the branch below and lets the receiver tell the two kinds apart.
      bytes[i] = template[i].getValue();
      if (null == bytes[i]) {
        // Int-valued attribute: the value goes in the middle slot and the length comes from
        // size().
        attrs[(i * 3) + 1] = template[i].getInt();
        attrs[(i * 3) + 2] = template[i].size();
      } else {
        // Byte-valued attribute: the middle slot is 0 and the length is the array length, so a
        // 5-byte value yields {type, 0, 5}.
        attrs[(i * 3) + 1] = 0;
        attrs[(i * 3) + 2] = bytes[i].length;
      }
    }

    return attrs;
  }

  /**
   * Copy object from object. Template must contain attribute CKA_CLASS
   * @param session open session handle
   * @param object handle to copy
   * @param template new attributes to modify
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return error code (CKR)
   */
  protected native int copyObject(int session, int object, int[] template, byte[][] values, int attrCount);

  /**
   * Create object with template
   * @param session open session handle
   * @param template attributes to create
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return error code (CKR)
   */
  protected native int createObject(int session, int[] template, byte[][] values, int attrCount);

  /**
   * Decrypt in-buffer into out-buffer
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR)
   */
  protected native int decrypt(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Continue a multiple-part decryption and digest operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer. Error code if negative (CKR).
   */
  protected native int decryptDigestUpdate(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength);

  /**
   * Finish a multiple-part decryption operation
   * @param session open session handle
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR).
   */
  protected native int decryptFinal(int session, byte[] out, int outOffset, int outLength);

  /**
   * Initialize decryption.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param key decryption key
   * @param keyOffset offset in key buffer
   * @param keyLength key length
   * @return error code (CKR)
   */
  protected native int decryptInit(int session, int mechanism, byte[] key, int keyOffset, int keyLength);

  /**
   * Continue a multiple-part decryption operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer. Error code if negative (CKR).
   */
  protected native int decryptUpdate(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength);

  /**
   * Continue a multiple-part decryption and verify operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer. Error code if negative (CKR).
   */
  protected native int decryptVerifyUpdate(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength);

  /**
   * Generate a key from a base key
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param params mechanism parameters buffer
   * @param paramsOffset offset in mechanism parameters buffer
   * @param paramsLength mechanism parameters buffer length
   * @param template attributes to create
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return new key handle
   */
  protected native int deriveKey(int session, int mechanism, byte[] params, int paramsOffset, int paramsLength,
      int[] template, byte[][] values, int attrCount);

  /**
   * Destroy given object
   * @param session open session handle
   * @param object handle to destroy
   * @return error code (CKR)
   */
  protected native int destroyObject(int session, int object);

  /**
   * Get digest
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR)
   */
  protected native int digest(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Continue a multiple-part digesting and encryption operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR).
   */
  protected native int digestEncryptUpdate(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength);

  /**
   * Finish a multiple-part digest operation
   * @param session open session handle
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR).
   */
  protected native int digestFinal(int session, byte[] out, int outOffset, int outLength);

  /**
   * Initialize a multiple-part digesting operation
   * @param session open session handle
   * @param mechanism mechanism to use
   * @return error code (CKR)
   */
  protected native int digestInit(int session, int mechanism);

  /**
   * Add a key into multiple-part digesting operation
   * @param session open session handle
   * @param key key handle to add
   * @return error code (CKR)
   */
  protected native int digestKey(int session, int key);

  /**
   * Continue a multiple-part digesting operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @return error code (CKR)
   */
  protected native int digestUpdate(int session, byte[] in, int inOffset, int inLength);

  /**
   * Encrypt in-buffer into out-buffer
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR)
   */
  protected native int encrypt(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Finish a multiple-part encryption operation
   * @param session open session handle
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR).
   */
  protected native int encryptFinal(int session, byte[] out, int outOffset, int outLength);

  /**
   * Initialize encryption.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param key encryption key
   * @param keyOffset offset in key buffer
   * @param keyLength key length
   * @return error code (CKR)
   */
  protected native int encryptInit(int session, int mechanism, byte[] key, int keyOffset, int keyLength);

  /**
   * Continue a multiple-part encryption operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer. Error code if negative (CKR).
   */
  protected native int encryptUpdate(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength);

  /** Get error code from last operation
   * @return error code (CKR)
   */
  protected int error() {
    // getMechanisms and getSlots take their exception code from this field rather than from the
    // negative return, after clearError has set it to 0.
    return myError;
  }

  /**  Get error description from last operation
   * @return description
   */
  protected String errorString() {
    return myErrorString;
  }

  /**
   * Find objects by template
   * @param session open session handle
   * @param handles array of object IDs (integers)
   * @param maxCount maximum IDs to return
   * @return actual ID count returned. Error code if negative (CKR).
   */
  protected native int findObjects(int session, int[] handles, int maxCount);

  /**
   * Finish search
   * @param session open session handle
   * @return error code (CKR).
   */
  protected native int findObjectsFinal(int session);

  /**
   * Start the search for objects by template
   * @param session open session handle
   * @param template attributes to search by
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return error code (CKR).
   */
  protected native int findObjectsInit(int session, int[] template, byte[][] values, int attrCount);

  /**
   * Generate a secret key
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param template attributes to create
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return new key handle
   */
  protected native int generateKey(int session, int mechanism, int[] template, byte[][] values, int attrCount);

  /**
   * Generate a key pair.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param publicTemplate attributes to create public key
   * @param publicValues bytes buffers for Attribute values to put into public key template
   * @param publicAttrCount attributes count in public key template
   * @param privateTemplate attributes to create private key
   * @param privateValues bytes buffers for Attribute values to put into private key template
   * @param privateAttrCount attributes count in private key template
   * @param keyHandles array to receive public and private key handles {public-key, private-key}
   * @return error code (CKR)
   */
  protected native int generateKeyPair(int session, int mechanism, int[] publicTemplate, byte[][] publicValues,
      int publicAttrCount, int[] privateTemplate, byte[][] privateValues, int privateAttrCount, int[] keyHandles);

  /**
   * Generate random data
   * @param session open session handle
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return error code (CKR)
   */
  protected native int generateRandom(int session, byte[] out, int outOffset, int outLength);

  /**
   * Get attributes values to provided buffer
   * @param session open session handle
   * @param object handle to get attributes from
   * @param template attribute template to fill
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return attributes processed. Error code if negative (CKR)
   */
  protected native int getAttributeValue(int session, int object, int[] template, byte[][] values, int attrCount);

  /**
   * Get Cryptoki info
   * @param info bytes buffer to receive info strings
   * @param infoLength info buffer length
   * @param ints integer array to receive flags and version numbers
   * @param intsCount length of ints array
   * @return error code (CKR)
   */
  protected native int getInfo(byte[] info, int infoLength, int[] ints, int intsCount);

  /**
   * Get mechanism info
   * @param slotId slot ID
   * @param mechanism mechanism to get info for
   * @param info mechanism name
   * @param infoLength length of name buffer
   * @param ints int array: minsize, maxsize, flags
   * @param intsCount number of ints returned
   * @return error code (CKR)
   */
  protected native int getMechanismInfo(int slotId, int mechanism, byte[] info, int infoLength, int[] ints, int intsCount);

  /**
   * Get list of mechanisms supported by the token
   * @param slotId slot ID
   * @param list int array to receive list of mechanisms
   * @param listLength length of mechanisms array
   * @return mechanisms written into array if positive (or required length for non-populated output buffer if output length is 0).
   * Negative on error.
   */
  protected native int getMechanismList(int slotId, int[] list, int listLength);

  /**
   * Get list of mechanisms supported by the token
   * @param slotId slot ID
   * @return mechanisms array
   * @throws Pkcs11Exception if operation failed
   */
  public int[] getMechanisms(final int slotId) throws Pkcs11Exception {
    int[] list = null;
    // Reset first so error() reflects only the two calls below.
    clearError();
    // Size query: a null buffer with length 0 asks only for the count.
    int i = getMechanismList(slotId, null, 0);
    if (i >= 0) {
      // The array keeps the count from the first call; the second call's return is checked only
      // for sign, not compared with list.length. A count of 0 yields an empty array.
      list = new int[i];
      i = getMechanismList(slotId, list, list.length);
    }
    if (i < 0) {
      // The code comes from error(), not from the negative i.
      throw new Pkcs11Exception(error(), "getMechanismList");
    }

    return list;
  }

  /**
   * Get session operation state
   * @param session open session handle
   * @param state output buffer to receive state
   * @param stateLength state buffer length
   * @return state buffer length on success, error code otherwise
   */
  protected native int getOperationState(int session, byte[] state, int stateLength);

  /** Get open session info
   * @param session open session handle
   * @param data output buffer to receive session info
   * @param dataLength length of session info buffer
   * @param ints integer array: int slotId; int state; int flags; int device-error;
   * @param intsCount must be 4
   * @return error code (CKR)
   */
  protected native int getSessionInfo(int session, byte[] data, int dataLength, int[] ints, int intsCount);

  /**
   * Get slot info
   * @param slotId slot ID
   * @param data output buffer to receive slot info
   * @param dataLength length of slot info buffer
   * @param ints integer array to receive flags and version numbers
   * @param intsCount length of ints array
   * @return error code (CKR)
   */
  protected native int getSlotInfo(int slotId, byte[] data, int dataLength, int[] ints, int intsCount);

  /**
   * Get list of slots visible by current session
   * @param tokenPresent whether a token must exist in a slot for it to be in the list
   * @param list int array to receive slot IDs
   * @param listLength output array length
   * @return .
   *         slot IDs written into array if positive (or required length for non-populated output buffer if output length is 0).
   *         Negative on error.
   */
  protected native int getSlotList(boolean tokenPresent, int[] list, int listLength);

  /**
   * Get list of slots visible by current session
   * @param tokenPresent whether a token must exist in a slot for it to be in the list
   * @return slot IDs
   * @throws Pkcs11Exception if operation failed
   */
  public int[] getSlots(final boolean tokenPresent) throws Pkcs11Exception {
    int[] list = null;
    clearError();
    // Same two-call sizing as getMechanisms: count with a null buffer, then fill an array of
    // exactly that size.
    int i = getSlotList(tokenPresent, null, 0);
    if (i >= 0) {
      list = new int[i];
      i = getSlotList(tokenPresent, list, list.length);
    }
    if (i < 0) {
      // As in getMechanisms, the exception code comes from error(), not from i.
      throw new Pkcs11Exception(error(), "getSlotList");
    }
    return list;
  }

  /**
   * Get token info
   * @param slotId slot ID
   * @param data output buffer to receive data (includes strings for label, manufacturer ID, model, serial number)
   * @param dataLength length of data output buffer
   * @param ints integer array to receive numeric token data
   * @param intsCount length of ints output buffer
   * @return error code (CKR)
   */
  protected native int getTokenInfo(int slotId, byte[] data, int dataLength, int[] ints, int intsCount);

  /**
   * Init all int constant string names with given prefix
   * @param cls class to init from
   * @param namePrefix name prefix, for extraction
   * @return name(int key)->CK_* (string value)
   */
  static Map<Integer, String> initIntConstantStrings(final Class<?> cls, final String namePrefix) {
    // Also used by SessionInfo for its CKF_ and CKS_ names. Keys are the constant values; values
    // are the field names.
    final Map<Integer, String> map = new HashMap<>();
    // getFields returns only public fields, inherited ones included, in no guaranteed order.
    final Field[] fields = cls.getFields();

    for (final Field f: fields) {
      final int m = f.getModifiers();
      final String name = f.getName();

      // Integer.TYPE matches primitive int only, so long, Integer or String fields with the prefix
      // are skipped.
      if (Modifier.isPublic(m) && Modifier.isStatic(m) && Modifier.isFinal(m) && (Integer.TYPE == f.getType()) && name.startsWith(namePrefix)) {
        try {
          // A static field is read with null as the instance. For theCkrNames this runs inside
          // Pkcs11's own static initialization, which works because compile-time constant fields
          // are set before any static initializer runs.
          final Integer v = (Integer) f.get(null);
          // A later field with an equal value replaces the earlier name, and field order is not
          // guaranteed.
          map.put(v, name);
        } catch (final Exception e) {
          // Ignore all errors.
        }
      }
    }

    return map;
  }

  /**
   * PKCS#11 C_Initialize
   * @return error code (CKR)
   */
  protected native int initialize();

  /**
   * PKCS#11 C_InitializeRpc
   * @param server server string
   * @param serverLength server string length
   * @param version output array to receive Nexus version
   * @param versionLength length of version array
   * @return version length on success, -1 on error
   */
  protected native int initializeRpc(byte[] server, int serverLength, byte[] version, int versionLength);

  /**
   * PKCS#11 C_InitializeRpc (vendor-specific)
   * @param libname PKCS#11 library
   * @param server server
   * @return Nexus version that we are connected to, stripped of trailing spaces and 0-bytes
   * @throws Pkcs11Exception if initialization failed
   */
  public String initializeRpc(final String libname, final String server) throws Pkcs11Exception {
    try {
      clearError();
      int i = 0;
      // Loads only when a name is given and differs from the current one; a null libname keeps
      // whatever library is already loaded. Unlike loadInitialize, initialize() is not called
      // here.
      if ((null != libname) && ((null == myLibName) || !myLibName.equals(libname))) {
        i = loadLibrary(libname.getBytes(), libname.getBytes().length);
        if (0 != i) {
          throw new Pkcs11Exception(i, "library " + libname);
        }
        myLibName = libname;
      }
      // A null server throws NullPointerException, which the catch clauses below do not convert.
      final byte[] bserv = server.getBytes();
      // bvers.length tells the native side how large the version buffer is.
      final byte[] bvers = new byte[100];
      i = initializeRpc(bserv, bserv.length, bvers, bvers.length);
      // Only -1 signals failure; the exception code is taken from error().
      if (-1 == i) {
        throw new Pkcs11Exception(error(), "initializeRpc");
      }
      // Strip trailing 0 bytes and spaces but keep at least one byte. Example: i = 7 for "5.1"
      // plus two spaces and two 0 bytes trims to 3, giving "5.1".
      while ((i > 1) && ((0 == bvers[i - 1]) || (' ' == bvers[i - 1]))) {
        --i;
      }
      // Decodes with the platform default charset; an i above 100 makes this throw
      // IndexOutOfBoundsException.
      return new String(bvers, 0, i);
    } catch (final UnsatisfiedLinkError e) {
      // Native link and permission failures become a checked exception with code 0.
      throw new Pkcs11Exception("UnsatisfiedLinkError: " + e.getMessage());
    } catch (final SecurityException e) {
      throw new Pkcs11Exception("SecurityException: " + e.getMessage());
    }
  }

  /**
   * PKCS#11 C_InitPIN
   * @param session open session handle
   * @param pin new PIN to set
   * @param pinLength PIN length
   * @return error code (CKR)
   */
  protected native int initPin(int session, byte[] pin, int pinLength);

  /**
   * PKCS#11 C_InitToken
   * @param slotId slot ID
   * @param pin new PIN
   * @param pinLength PIN length
   * @param label new token label
   * @param labelLength new token label length
   * @return error code (CKR)
   */
  protected native int initToken(int slotId, byte[] pin, int pinLength, byte[] label, int labelLength);

  /**
   * PKCS#11 C_InitToken with default UTF8 PIN encoding and UTF8 label encoding
   * @param slotId slot ID
   * @param pin new PIN
   * @param label new token label
   * @return error code (CKR)
   */
  public int initToken(final int slotId, final String pin, final String label) {
    // PIN bytes follow getPinEncoding, while the label is always UTF-8. A null pin or label throws
    // NullPointerException.
    Charset encoding = getPinEncoding();
    final byte[] pinBytes = pin.getBytes(encoding);
    final byte[] labelBytes = label.getBytes(StandardCharsets.UTF_8);
    return initToken(slotId, pinBytes, pinBytes.length, labelBytes, labelBytes.length);
  }

  /**
   * Get PIN encoding (UTF8 by default, latin1 if dontUtf8EncodePin=true).
   * @return Charset
   */
  protected static Charset getPinEncoding() {
    // Read on every call, so changing the property affects later PIN conversions. Only the exact
    // lower-case "true" selects Latin-1. Example: "é" is two bytes (0xC3 0xA9) in UTF-8 but one
    // byte (0xE9) in Latin-1; characters above U+00FF become '?' in Latin-1.
    return "true".equals(System.getProperty("dontUtf8EncodePin")) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8;
  }

  /** Get PKCS#11 library name
   * @return name
   */
  public String library() {
    return myLibName;
  }

  /**
   * Load PKCS#11 library, initialize it, initialize JNI functions.
   * @param libname name or path or null to init again
   * @throws Pkcs11Exception if JNI is not initialized or loading/init failed
   */
  public final void loadInitialize(final String libname) throws Pkcs11Exception {
    // Being final, no subclass override can run when the constructor calls this.
    try {
      // Only the description is reset; the message below includes it only when loadLibrary left it
      // non-null.
      myErrorString = null;
      int i = 0;
      if (null != libname) {
        i = loadLibrary(libname.getBytes(), libname.getBytes().length);
        if (0 != i) {
          final String msg = "library: " + libname + ((null != myErrorString) ? (". Error: " + myErrorString) : "");
          throw new Pkcs11Exception(i, msg);
        }
        // The name is recorded before initialize(), so it stays set even if initialize fails, and
        // a later call with null retries the same library.
        myLibName = libname;
      } else {
        // null means re-initialize the library already loaded; without one there is nothing to
        // re-initialize.
        if (null == myLibName) {
          throw new Pkcs11Exception(CKR_ARGUMENTS_BAD, "Pkcs11 library name must be specified!");
        }
      }
      i = initialize();
      // CKR_CRYPTOKI_ALREADY_INITIALIZED counts as success, so repeat calls and several Pkcs11
      // objects on one library do not fail here.
      if ((CKR_OK != i) && (CKR_CRYPTOKI_ALREADY_INITIALIZED != i)) {
        throw new Pkcs11Exception(i, "initialize");
      }
    } catch (final UnsatisfiedLinkError e) {
      throw new Pkcs11Exception("UnsatisfiedLinkError: " + e.getMessage());
    } catch (final SecurityException e) {
      throw new Pkcs11Exception("SecurityException: " + e.getMessage());
    }
  }

  /** Load JNI library. Called from constructors.
   * @param jniName name of JNI library
   * @throws Pkcs11Exception if initialization failed
   */
  private static synchronized void loadJni(final String jniName) throws Pkcs11Exception {
    // Re-check under the class lock; constructors test the flag without locking.
    if (theJniInitialized) {
      return;
    }
    // On a non-64-bit JVM the _x32 library is tried first with the plain name as fallback; on
    // 64-bit only the plain name is loaded.
    if (!Mechanism.is64BitArchitecture()) {
      // on a 32-bit system try the 32-bit library first
      final String jniName32 = jniName.concat("_x32");
      try {
        // System.loadLibrary maps the name to the platform file name, such as libjpkcs11_x32.so or
        // jpkcs11_x32.dll, searched on java.library.path.
        System.loadLibrary(jniName32);
        theJniInitialized = true;
      } catch (final Exception | UnsatisfiedLinkError e) {
        // Logged but not thrown, so the plain-name attempt below still runs.
        LOG.log(Level.SEVERE, "PKCS11: Failed to load jpkcs11 lib: " + jniName32, e);
      }
    }
    // Reached on 64-bit, or on 32-bit when the _x32 load failed.
    if (!theJniInitialized) {
      try {
        System.loadLibrary(jniName);
        theJniInitialized = true;
      } catch (final Exception | UnsatisfiedLinkError e) {
        LOG.log(Level.SEVERE, "PKCS11: Failed to load jpkcs11 lib: " + jniName, e);
        // Only this second failure is fatal; the exception carries code 0 and the original error
        // as cause. Errors other than UnsatisfiedLinkError are not caught.
        throw new Pkcs11Exception(e);
      }
    }
  }

  /**
   * Load PKCS#11 library and initialize access to its functions
   * @param libname PKCS#11 library file name
   * @param libnameLength length of library name
   * @return 0 if loading is successful, error description in errorString() if error occurs
   */
  protected native int loadLibrary(byte[] libname, int libnameLength);

  /**
   * PKCS#11 C_Login
   * @param session open session handle
   * @param userType CK_USER_TYPE: CKU_SO = 0, CKU_USER = 1, CKU_CONTEXT_SPECIFIC = 2
   * @param pin user PIN
   * @param pinLength PIN length
   * @return error code (CKR)
   */
  protected native int login(int session, int userType, byte[] pin, int pinLength);

  /**
   * PKCS#11 C_Logout
   * @param session open session handle
   * @return error code (CKR)
   */
  protected native int logout(int session);

  /**
   * Opens a session on a given slot
   * @param slotId slot ID
   * @param flags CK_SESSION_FLAGS:  CKF_RW_SESSION = 2; CKF_SERIAL_SESSION = 4
   * @return session handle or error code (CKR)
   */
  protected native int openSession(int slotId, int flags);

  /**
   * PKCS#11 C_SeedRandom
   * @param session open session handle
   * @param seed bytes to mix into device's entropy
   * @param seedLength length of seed bytes
   * @return error code (CKR)
   */
  protected native int seedRandom(int session, byte[] seed, int seedLength);

  /**
   * Set values to attributes
   * @param session open session handle
   * @param object object to set attributes for
   * @param template attribute template to set values
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return .
   *         attributes processed. Error code if negative (CKR))
   */
  protected native int setAttributeValue(int session, int object, int[] template, byte[][] values, int attrCount);

  /**
   * Set session operation state
   * @param session open session handle
   * @param state bytes buffers for saved state
   * @param stateLength saved state length
   * @param encryptionKey encryption key handle, if saved op state was under encryption, otherwise 0
   * @param authenticationKey authentication key handle, if saved op state was under authentication (MAC-ing), otherwise 0
   * @return error code (CKR)
   */
  protected native int setOperationState(int session, byte[] state, int stateLength, int encryptionKey, int authenticationKey);

  /**
   * Change or set a PIN
   * @param session open session handle
   * @param oldPin old PIN
   * @param oldPinLength PIN length
   * @param newPin new PIN
   * @param newPinLength new PIN length
   * @return error code (CKR)
   */
  protected native int setPin(int session, byte[] oldPin, int oldPinLength, byte[] newPin, int newPinLength);

  /**
   * Change or set a PIN with default UTF8 encoding or latin encoding if dontUtf8EncodePin=true
   * @param session open session handle
   * @param oldPin old PIN
   * @param newPin new PIN
   * @return error code (CKR)
   */
  public int setPin(final int session, final String oldPin, final String newPin) {
    // Both PINs use the same charset, and the lengths passed are byte counts, which differ from
    // char counts for non-ASCII PINs in UTF-8.
    final Charset encoding = getPinEncoding();
    final byte[] opin = oldPin.getBytes(encoding);
    final byte[] npin = newPin.getBytes(encoding);
    return setPin(session, opin, opin.length, npin, npin.length);
  }

  /**
   * Sign-in buffer into output buffer
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0.
   *         Error code if negative (CKR).
   */
  protected native int sign(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Continue a multiple-part signing and encryption operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR).
   */
  protected native int signEncryptUpdate(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset,
      int outLength);

  /**
   * Finish a multiple-part signing
   * @param session open session handle
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0. Error code if negative (CKR).
   */
  protected native int signFinal(int session, byte[] out, int outOffset, int outLength);

  /**
   * Initialize signing.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param key signing key
   * @param keyOffset offset in key buffer
   * @param keyLength key length
   * @return error code (CKR)
   */
  protected native int signInit(int session, int mechanism, byte[] key, int keyOffset, int keyLength);

  /**
   * Sign-in buffer into output buffer with recovery
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return bytes copied into output buffer or required length if outLength == 0.
   *         Error code if negative (CKR).
   */
  protected native int signRecover(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Initialize signing with recover.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param key signing key
   * @param keyOffset offset in key buffer
   * @param keyLength key length
   * @return error code (CKR)
   */
  protected native int signRecoverInit(int session, int mechanism, byte[] key, int keyOffset, int keyLength);

  /**
   * Continue a multiple-part signing operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @return error code (CKR).
   */
  protected native int signUpdate(int session, byte[] in, int inOffset, int inLength);

  /**
   * Get object description
   * @return object description
   */
  @Override
  public String toString() {
    // A null library name prints as "null".
    String s = "Library: " + myLibName;
    // The error part appears only for a non-zero code, for example ", error: 160 (0xa0)
    // CKR_PIN_INCORRECT".
    if (0 != myError) {
      s += (", error: " + ckr2string(myError));
    }
    return s;
  }

  /**
   * Put in service locked PIN
   * @param session open session handle
   * @param pin SO PIN
   * @param pinLength PIN length
   * @param newPin new user PIN
   * @param newPinLength new user PIN length
   * @return error code (CKR).
   */
  protected native int unblockPin(int session, byte[] pin, int pinLength, byte[] newPin, int newPinLength);

  /**
   * Unwrap a key
   * @param session open session handle
   * @param unwrappingKey unwrapping key handle
   * @param mechanism mechanism parameters to use
   * @param mechanismOffset offset in mechanism parameters
   * @param mechanismLength mechanism parameters length
   * @param wrappedKey wrappedKey bytes
   * @param wrappedKeyOffset wrappedKey offset
   * @param wrappedKeyLength wrappedKey length
   * @param template attribute template to create
   * @param values bytes buffers for Attribute values to put into template
   * @param attrCount attributes count in template
   * @return new key handle or error code (CKR).
   */
  protected native int unwrapKey(int session, int unwrappingKey, byte[] mechanism, int mechanismOffset, int mechanismLength,
      byte[] wrappedKey, int wrappedKeyOffset, int wrappedKeyLength, int[] template, byte[][] values, int attrCount);

  /** Wait or poll for a slot event
   * @param flags int flags
   * @param slotId array for slot ID as output
   * @return error code (CKR)
   */
  protected native int waitForSlotEvent(int flags, int[] slotId);

  /**
   * Wait or poll for a slot event
   * @param dontBlock set function to block or return immediately
   * @return slot ID
   * @exception Pkcs11Exception if operation failed
   */
  public int waitSlotEvent(final boolean dontBlock) throws Pkcs11Exception {
    // One-element array receives the slot ID from the native call.
    final int[] slotId = new int[1];
    // In PKCS#11 a non-blocking wait with no pending event returns CKR_NO_EVENT; here that is
    // thrown like any other non-OK code, so pollers must catch it and check getCode().
    final int i = waitForSlotEvent(dontBlock ? CKF_DONT_BLOCK : 0, slotId);
    if (CKR_OK != i) {
      throw new Pkcs11Exception(i, "waitForSlotEvent");
    }
    // Meaningful only after CKR_OK, which is the only way to reach this line.
    return slotId[0];
  }

  /**
   * PKCS#11 verify
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return 0 if signature is OK, error code otherwise (CKR).
   */
  protected native int verify(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Finish a multiple-part verification
   * @param session open session handle
   * @param out signature bytes
   * @param outOffset offset in signature buffer
   * @param outLength length of signature buffer
   * @return 0 if verification OK, error code otherwise (CKR).
   */
  protected native int verifyFinal(int session, byte[] out, int outOffset, int outLength);

  /**
   * Initialize verification.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param key signature verification key
   * @param keyOffset offset in key buffer
   * @param keyLength key length
   * @return error code (CKR)
   */
  protected native int verifyInit(int session, int mechanism, byte[] key, int keyOffset, int keyLength);

  /**
   * Verify signature and recover data
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @param out output buffer to receive recovered data
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return length of recovered data. Error code if negative (CKR).
   */
  protected native int verifyRecover(int session, byte[] in, int inOffset, int inLength, byte[] out, int outOffset, int outLength);

  /**
   * Initialize signature verification with recovery.
   * @param session open session handle
   * @param mechanism mechanism to use
   * @param key signature verification key
   * @param keyOffset offset in key buffer
   * @param keyLength key length
   * @return error code (CKR)
   */
  protected native int verifyRecoverInit(int session, int mechanism, byte[] key, int keyOffset, int keyLength);

  /**
   * Continue a multiple-part verification operation
   * @param session open session handle
   * @param in input buffer
   * @param inOffset offset in input buffer
   * @param inLength length of input buffer
   * @return 0 else error code (CKR).
   */
  protected native int verifyUpdate(int session, byte[] in, int inOffset, int inLength);

  /**
   * Wrap a key
   * @param session open session handle
   * @param wrappingKey wrapping key handle
   * @param mechanism mechanism parameters to use
   * @param mechanismOffset offset in mechanism parameters
   * @param mechanismLength mechanism parameters length
   * @param key key handle to wrap
   * @param out output buffer to receive wrapped key
   * @param outOffset offset in output buffer
   * @param outLength length of output buffer
   * @return wrapped key length (output buffer populated if output length positive) on success, error code negative (CKR).
   */
  protected native int wrapKey(int session, int wrappingKey, byte[] mechanism, int mechanismOffset, int mechanismLength, int key,
      byte[] out, int outOffset, int outLength);
}
