/*
 * jpkcs11: JNI native side of com.ixnemex.crypto.pkcs11.Pkcs11.
 *
 * Loads a PKCS#11 module (dlopen + C_GetFunctionList) and forwards the Java calls to it.
 * Contract (from the Java side):
 *  - the loaded module is kept in Pkcs11.myLibId; Pkcs11(Pkcs11) copies it, so every call uses the
 *    module of the object it was called on;
 *  - an error sets Pkcs11.myError (CKR code) and, where there is text to give, myErrorString;
 *  - status calls return the CKR code, length calls return the byte/entry count (or the needed
 *    length when the output buffer is null or its length 0) and a negative value on error,
 *    handle calls return the new handle or 0 on error;
 *  - templates come as int triples {type, int value, length} with byte[][] values: a non-null
 *    value is a byte attribute, length -1 a CK_BBOOL, another negative length a CK_ULONG;
 *  - mechanism parameters are the byte image of the C structure (little-endian CK_ULONG words),
 *    where pointer fields hold offsets into that same buffer; RC2 parameters are 4 big-endian bytes
 *    of effective bits followed by the optional 8-byte IV.
 * Plain C, for any LP64 or ILP32 Unix (x86-64, arm64).
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <p11-kit/pkcs11.h>

typedef struct Lib {
  struct Lib *next;
  char *name;
  void *dl;
  CK_FUNCTION_LIST_PTR f;
} Lib;

static Lib *theLibs;
static pthread_mutex_t theLibsLock = PTHREAD_MUTEX_INITIALIZER;
static jfieldID theErrorId, theErrorStringId, theLibIdId;

#define JFN(name) JNICALL Java_com_ixnemex_crypto_pkcs11_Pkcs11_##name
#define UL(v) ((CK_ULONG)(uint32_t)(v))
/* the code Pkcs11.CKR_LIBRARY_LOAD_FAILED has (p11-kit's header gives 0x1c2) */
#define LOAD_FAILED ((CK_RV)0x1B7UL)

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
  JNIEnv *env;
  jclass cls;
  (void)reserved;
  if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
  cls = (*env)->FindClass(env, "com/ixnemex/crypto/pkcs11/Pkcs11");
  if (NULL == cls) return JNI_ERR;
  theErrorId = (*env)->GetFieldID(env, cls, "myError", "I");
  theErrorStringId = (*env)->GetFieldID(env, cls, "myErrorString", "Ljava/lang/String;");
  theLibIdId = (*env)->GetFieldID(env, cls, "myLibId", "J");
  if (!theErrorId || !theErrorStringId || !theLibIdId) return JNI_ERR;
  return JNI_VERSION_1_6;
}

/* Record an error on the calling object; msg may be NULL */
static void setError(JNIEnv *env, jobject self, CK_RV rv, const char *msg)
{
  (*env)->SetIntField(env, self, theErrorId, (jint)rv);
  if (NULL != msg) {
    jstring s = (*env)->NewStringUTF(env, msg);
    (*env)->SetObjectField(env, self, theErrorStringId, s);
  }
}

/* Status return: the CKR code itself */
static jint status(JNIEnv *env, jobject self, CK_RV rv)
{
  if (CKR_OK != rv) setError(env, self, rv, NULL);
  return (jint)rv;
}

/* Negative return for length calls */
static jint negative(JNIEnv *env, jobject self, CK_RV rv)
{
  jint r = (jint)rv;
  setError(env, self, rv, NULL);
  return (r > 0) ? -r : ((r < 0) ? r : -1);
}

/* Module functions of the calling object, NULL (and error set) if no module is loaded */
static CK_FUNCTION_LIST_PTR fl(JNIEnv *env, jobject self)
{
  Lib *lib = (Lib *)(intptr_t)(*env)->GetLongField(env, self, theLibIdId);
  if (NULL == lib || NULL == lib->f) {
    setError(env, self, CKR_CRYPTOKI_NOT_INITIALIZED, "PKCS#11 library not loaded");
    return NULL;
  }
  return lib->f;
}

#define FL(fail) CK_FUNCTION_LIST_PTR f = fl(env, self); if (NULL == f) return (fail)

/* Check that [off, off+len) lies in the array (a null array only with length 0) */
static int inBounds(JNIEnv *env, jbyteArray a, jint off, jint len)
{
  if (off < 0 || len < 0) return 0;
  if (NULL == a) return 0 == len;
  return (jlong)off + len <= (*env)->GetArrayLength(env, a);
}

/* Copy an input region into a new buffer (at least 1 byte); NULL on bad bounds */
static CK_BYTE_PTR inBytes(JNIEnv *env, jbyteArray a, jint off, jint len)
{
  CK_BYTE_PTR p;
  if (!inBounds(env, a, off, len)) return NULL;
  p = (CK_BYTE_PTR)malloc((size_t)len + 1);
  if (NULL != p && len > 0) (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *)p);
  return p;
}

/* Output buffer for [off, off+len); *query set when only the length is asked for */
static int outBuffer(JNIEnv *env, jbyteArray a, jint off, jint len, CK_BYTE_PTR *p, int *query)
{
  *p = NULL;
  *query = (NULL == a || 0 == len);
  if (*query) return 1;
  if (!inBounds(env, a, off, len)) return 0;
  *p = (CK_BYTE_PTR)malloc((size_t)len);
  return NULL != *p;
}

/* Finish a length call: copy the output back and return its length */
static jint outDone(JNIEnv *env, jobject self, CK_RV rv, jbyteArray a, jint off, CK_BYTE_PTR p, CK_ULONG n)
{
  if (CKR_OK != rv) {
    free(p);
    return negative(env, self, rv);
  }
  if (NULL != p) {
    (*env)->SetByteArrayRegion(env, a, off, (jsize)n, (const jbyte *)p);
    free(p);
  }
  return (jint)n;
}

/* ---------- templates ---------- */

static void freeTemplate(CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
  CK_ULONG i;
  if (NULL == t) return;
  for (i = 0; i < n; i++) free(t[i].pValue);
  free(t);
}

/* Build a CK_ATTRIBUTE array from the Java triples; *out NULL for an empty template */
static CK_RV template(JNIEnv *env, jintArray jt, jobjectArray jv, jint n, CK_ATTRIBUTE_PTR *out)
{
  jint *ints;
  jint i;
  CK_ATTRIBUTE_PTR t;
  *out = NULL;
  if (n <= 0) return CKR_OK;
  if (NULL == jt || (*env)->GetArrayLength(env, jt) < n * 3) return CKR_ARGUMENTS_BAD;
  if (NULL != jv && (*env)->GetArrayLength(env, jv) < n) return CKR_ARGUMENTS_BAD;
  t = (CK_ATTRIBUTE_PTR)calloc((size_t)n, sizeof(CK_ATTRIBUTE));
  ints = (*env)->GetIntArrayElements(env, jt, NULL);
  if (NULL == t || NULL == ints) {
    free(t);
    if (NULL != ints) (*env)->ReleaseIntArrayElements(env, jt, ints, JNI_ABORT);
    return CKR_HOST_MEMORY;
  }
  for (i = 0; i < n; i++) {
    jbyteArray v = (NULL == jv) ? NULL : (jbyteArray)(*env)->GetObjectArrayElement(env, jv, i);
    jint value = ints[i * 3 + 1], len = ints[i * 3 + 2];
    t[i].type = UL(ints[i * 3]);
    if (NULL != v) {
      jint vlen = (*env)->GetArrayLength(env, v);
      t[i].pValue = malloc((size_t)vlen + 1);
      if (vlen > 0 && NULL != t[i].pValue) (*env)->GetByteArrayRegion(env, v, 0, vlen, (jbyte *)t[i].pValue);
      t[i].ulValueLen = (CK_ULONG)vlen;
      (*env)->DeleteLocalRef(env, v);
    } else if (-1 == len) {
      t[i].pValue = malloc(sizeof(CK_BBOOL));
      if (NULL != t[i].pValue) *(CK_BBOOL *)t[i].pValue = (0 != value) ? CK_TRUE : CK_FALSE;
      t[i].ulValueLen = sizeof(CK_BBOOL);
    } else if (len < 0) {
      t[i].pValue = malloc(sizeof(CK_ULONG));
      if (NULL != t[i].pValue) *(CK_ULONG *)t[i].pValue = UL(value);
      t[i].ulValueLen = sizeof(CK_ULONG);
    } else {
      t[i].pValue = NULL;
      t[i].ulValueLen = 0;
      continue;
    }
    if (NULL == t[i].pValue) {
      (*env)->ReleaseIntArrayElements(env, jt, ints, JNI_ABORT);
      freeTemplate(t, (CK_ULONG)n);
      return CKR_HOST_MEMORY;
    }
  }
  (*env)->ReleaseIntArrayElements(env, jt, ints, JNI_ABORT);
  *out = t;
  return CKR_OK;
}

/* ---------- mechanisms ---------- */

/* Turn an offset-valued pointer field into a real pointer into the same buffer */
static void fixPointer(CK_BYTE_PTR buf, CK_ULONG len, CK_BYTE_PTR *field, CK_ULONG fieldLen)
{
  uintptr_t off = (uintptr_t)*field;
  *field = (0 != fieldLen && off < len) ? buf + off : NULL;
}

/* Build a CK_MECHANISM; *mem receives memory to free after the call */
static CK_RV mechanism(JNIEnv *env, jint type, jbyteArray params, jint len, CK_MECHANISM_PTR m, void **mem)
{
  CK_BYTE_PTR buf;
  *mem = NULL;
  m->mechanism = UL(type);
  m->pParameter = NULL;
  m->ulParameterLen = 0;
  if (NULL == params || len <= 0) return CKR_OK;
  buf = inBytes(env, params, 0, len);
  if (NULL == buf) return CKR_MECHANISM_PARAM_INVALID;
  *mem = buf;
  m->pParameter = buf;
  m->ulParameterLen = (CK_ULONG)len;
  switch (m->mechanism) {
  case CKM_ECDH1_DERIVE:
  case CKM_ECDH1_COFACTOR_DERIVE:
    if ((size_t)len >= sizeof(CK_ECDH1_DERIVE_PARAMS)) {
      CK_ECDH1_DERIVE_PARAMS *p = (CK_ECDH1_DERIVE_PARAMS *)buf;
      fixPointer(buf, (CK_ULONG)len, &p->pSharedData, p->ulSharedDataLen);
      fixPointer(buf, (CK_ULONG)len, &p->pPublicData, p->ulPublicDataLen);
      m->ulParameterLen = sizeof(CK_ECDH1_DERIVE_PARAMS);
    }
    break;
  case CKM_RSA_PKCS_OAEP:
    if ((size_t)len >= sizeof(CK_RSA_PKCS_OAEP_PARAMS)) {
      CK_RSA_PKCS_OAEP_PARAMS *p = (CK_RSA_PKCS_OAEP_PARAMS *)buf;
      CK_BYTE_PTR src = (CK_BYTE_PTR)p->pSourceData;
      fixPointer(buf, (CK_ULONG)len, &src, p->ulSourceDataLen);
      p->pSourceData = src;
      m->ulParameterLen = sizeof(CK_RSA_PKCS_OAEP_PARAMS);
    }
    break;
  case CKM_RC2_ECB:
  case CKM_RC2_MAC:
  case CKM_RC2_CBC:
  case CKM_RC2_CBC_PAD:
    if (len >= 4) {
      /* {CK_ULONG ulEffectiveBits; CK_BYTE iv[8]} from big-endian bits + optional IV */
      CK_BYTE_PTR rc2 = (CK_BYTE_PTR)calloc(1, sizeof(CK_ULONG) + 8);
      CK_ULONG bits = ((CK_ULONG)buf[0] << 24) | ((CK_ULONG)buf[1] << 16) | ((CK_ULONG)buf[2] << 8) | buf[3];
      if (NULL == rc2) return CKR_HOST_MEMORY;
      memcpy(rc2, &bits, sizeof(bits));
      if (len >= 12) memcpy(rc2 + sizeof(CK_ULONG), buf + 4, 8);
      free(buf);
      *mem = rc2;
      m->pParameter = rc2;
      m->ulParameterLen = (CKM_RC2_CBC == m->mechanism || CKM_RC2_CBC_PAD == m->mechanism) ? sizeof(CK_ULONG) + 8 : sizeof(CK_ULONG);
    }
    break;
  default:
    break;
  }
  return CKR_OK;
}

/* ---------- library ---------- */

JNIEXPORT jint JFN(loadLibrary)(JNIEnv *env, jobject self, jbyteArray jname, jint len)
{
  char *name;
  Lib *lib;
  CK_RV (*getList)(CK_FUNCTION_LIST_PTR_PTR) = NULL;
  CK_RV rv;
  if (!inBounds(env, jname, 0, len) || len <= 0) {
    setError(env, self, CKR_ARGUMENTS_BAD, "no library name");
    return (jint)CKR_ARGUMENTS_BAD;
  }
  name = (char *)calloc(1, (size_t)len + 1);
  if (NULL == name) return status(env, self, CKR_HOST_MEMORY);
  (*env)->GetByteArrayRegion(env, jname, 0, len, (jbyte *)name);
  pthread_mutex_lock(&theLibsLock);
  for (lib = theLibs; NULL != lib; lib = lib->next) {
    if (0 == strcmp(lib->name, name)) break;
  }
  if (NULL == lib) {
    void *dl = dlopen(name, RTLD_NOW | RTLD_LOCAL);
    const char *err = NULL;
    if (NULL == dl) {
      err = dlerror();
    } else {
      *(void **)&getList = dlsym(dl, "C_GetFunctionList");
      if (NULL == getList) err = "C_GetFunctionList not found";
    }
    lib = (NULL == err) ? (Lib *)calloc(1, sizeof(Lib)) : NULL;
    if (NULL != lib) {
      rv = getList(&lib->f);
      if (CKR_OK != rv || NULL == lib->f) {
        free(lib);
        lib = NULL;
        err = "C_GetFunctionList failed";
      }
    }
    if (NULL == lib) {
      setError(env, self, LOAD_FAILED, NULL != err ? err : "out of memory");
      if (NULL != dl) dlclose(dl);
      pthread_mutex_unlock(&theLibsLock);
      free(name);
      return (jint)LOAD_FAILED;
    }
    lib->dl = dl;
    lib->name = name;
    name = NULL;
    lib->next = theLibs;
    theLibs = lib;
  }
  pthread_mutex_unlock(&theLibsLock);
  free(name);
  (*env)->SetLongField(env, self, theLibIdId, (jlong)(intptr_t)lib);
  return 0;
}

JNIEXPORT jint JFN(initialize)(JNIEnv *env, jobject self)
{
  CK_C_INITIALIZE_ARGS args;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  memset(&args, 0, sizeof(args));
  args.flags = CKF_OS_LOCKING_OK;
  return status(env, self, f->C_Initialize(&args));
}

JNIEXPORT jint JFN(cFinalize)(JNIEnv *env, jobject self)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_Finalize(NULL));
}

JNIEXPORT jint JFN(initializeRpc)(JNIEnv *env, jobject self, jbyteArray server, jint serverLen, jbyteArray version, jint versionLen)
{
  (void)server; (void)serverLen; (void)version; (void)versionLen;
  setError(env, self, CKR_FUNCTION_NOT_SUPPORTED, "C_InitializeRpc is not available in this library");
  return -1;
}

/* Copy a blank-padded field into the Java byte buffer at *pos, bounded by the buffer */
static void putBytes(jbyte *dst, jint dstLen, jint *pos, const void *src, jint n)
{
  if (NULL != dst && *pos < dstLen) memcpy(dst + *pos, src, (size_t)((*pos + n <= dstLen) ? n : dstLen - *pos));
  *pos += n;
}

static void putVersion(jbyte *dst, jint dstLen, jint *pos, CK_VERSION v)
{
  CK_BYTE b[2];
  b[0] = v.major;
  b[1] = v.minor;
  putBytes(dst, dstLen, pos, b, 2);
}

/* Write out byte and int results of the info calls */
static void putInfo(JNIEnv *env, jbyteArray jb, jint bLen, const jbyte *b, jint bUsed, jintArray ji, jint iLen, const CK_ULONG *v, jint vCount)
{
  jint i, n;
  if (NULL != jb && bLen > 0) {
    n = (*env)->GetArrayLength(env, jb);
    if (n > bLen) n = bLen;
    if (n > bUsed) n = bUsed;
    (*env)->SetByteArrayRegion(env, jb, 0, n, b);
  }
  if (NULL != ji && iLen > 0) {
    n = (*env)->GetArrayLength(env, ji);
    if (n > iLen) n = iLen;
    if (n > vCount) n = vCount;
    for (i = 0; i < n; i++) {
      jint x = (jint)v[i];
      (*env)->SetIntArrayRegion(env, ji, i, 1, &x);
    }
  }
}

JNIEXPORT jint JFN(getInfo)(JNIEnv *env, jobject self, jbyteArray jb, jint bLen, jintArray ji, jint iLen)
{
  CK_INFO info;
  jbyte b[2 + 32 + 32 + 2];
  jint pos = 0;
  CK_ULONG v[1];
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = f->C_GetInfo(&info);
  if (CKR_OK != rv) return status(env, self, rv);
  putVersion(b, sizeof(b), &pos, info.cryptokiVersion);
  putBytes(b, sizeof(b), &pos, info.manufacturerID, 32);
  putBytes(b, sizeof(b), &pos, info.libraryDescription, 32);
  putVersion(b, sizeof(b), &pos, info.libraryVersion);
  v[0] = info.flags;
  putInfo(env, jb, bLen, b, pos, ji, iLen, v, 1);
  return 0;
}

JNIEXPORT jint JFN(getSlotInfo)(JNIEnv *env, jobject self, jint slot, jbyteArray jb, jint bLen, jintArray ji, jint iLen)
{
  CK_SLOT_INFO info;
  jbyte b[64 + 32 + 2 + 2];
  jint pos = 0;
  CK_ULONG v[1];
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = f->C_GetSlotInfo(UL(slot), &info);
  if (CKR_OK != rv) return status(env, self, rv);
  putBytes(b, sizeof(b), &pos, info.slotDescription, 64);
  putBytes(b, sizeof(b), &pos, info.manufacturerID, 32);
  putVersion(b, sizeof(b), &pos, info.hardwareVersion);
  putVersion(b, sizeof(b), &pos, info.firmwareVersion);
  v[0] = info.flags;
  putInfo(env, jb, bLen, b, pos, ji, iLen, v, 1);
  return 0;
}

JNIEXPORT jint JFN(getTokenInfo)(JNIEnv *env, jobject self, jint slot, jbyteArray jb, jint bLen, jintArray ji, jint iLen)
{
  CK_TOKEN_INFO info;
  jbyte b[32 + 32 + 16 + 16 + 2 + 2 + 16];
  jint pos = 0;
  CK_ULONG v[11];
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = f->C_GetTokenInfo(UL(slot), &info);
  if (CKR_OK != rv) return status(env, self, rv);
  putBytes(b, sizeof(b), &pos, info.label, 32);
  putBytes(b, sizeof(b), &pos, info.manufacturerID, 32);
  putBytes(b, sizeof(b), &pos, info.model, 16);
  putBytes(b, sizeof(b), &pos, info.serialNumber, 16);
  putVersion(b, sizeof(b), &pos, info.hardwareVersion);
  putVersion(b, sizeof(b), &pos, info.firmwareVersion);
  putBytes(b, sizeof(b), &pos, info.utcTime, 16);
  v[0] = info.flags;
  v[1] = info.ulMaxSessionCount;
  v[2] = info.ulSessionCount;
  v[3] = info.ulMaxRwSessionCount;
  v[4] = info.ulRwSessionCount;
  v[5] = info.ulMaxPinLen;
  v[6] = info.ulMinPinLen;
  v[7] = info.ulTotalPublicMemory;
  v[8] = info.ulFreePublicMemory;
  v[9] = info.ulTotalPrivateMemory;
  v[10] = info.ulFreePrivateMemory;
  putInfo(env, jb, bLen, b, pos, ji, iLen, v, 11);
  return 0;
}

JNIEXPORT jint JFN(getSessionInfo)(JNIEnv *env, jobject self, jint session, jbyteArray jb, jint bLen, jintArray ji, jint iLen)
{
  CK_SESSION_INFO info;
  CK_ULONG v[4];
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = f->C_GetSessionInfo(UL(session), &info);
  if (CKR_OK != rv) return status(env, self, rv);
  v[0] = info.slotID;
  v[1] = info.state;
  v[2] = info.flags;
  v[3] = info.ulDeviceError;
  putInfo(env, jb, bLen, NULL, 0, ji, iLen, v, 4);
  return 0;
}

JNIEXPORT jint JFN(getMechanismInfo)(JNIEnv *env, jobject self, jint slot, jint mech, jbyteArray jb, jint bLen, jintArray ji, jint iLen)
{
  CK_MECHANISM_INFO info;
  CK_ULONG v[3];
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = f->C_GetMechanismInfo(UL(slot), UL(mech), &info);
  if (CKR_OK != rv) return status(env, self, rv);
  v[0] = info.ulMinKeySize;
  v[1] = info.ulMaxKeySize;
  v[2] = info.flags;
  putInfo(env, jb, bLen, NULL, 0, ji, iLen, v, 3);
  return 0;
}

/* Copy a CK_ULONG list into a Java int array */
static void putList(JNIEnv *env, jintArray list, const CK_ULONG *v, CK_ULONG n)
{
  CK_ULONG i;
  for (i = 0; i < n; i++) {
    jint x = (jint)v[i];
    (*env)->SetIntArrayRegion(env, list, (jsize)i, 1, &x);
  }
}

JNIEXPORT jint JFN(getSlotList)(JNIEnv *env, jobject self, jboolean present, jintArray list, jint len)
{
  CK_ULONG n = 0;
  CK_SLOT_ID_PTR ids;
  CK_RV rv;
  FL(-1);
  if (NULL == list || len <= 0) {
    rv = f->C_GetSlotList(present ? CK_TRUE : CK_FALSE, NULL, &n);
    return (CKR_OK == rv) ? (jint)n : negative(env, self, rv);
  }
  if (len > (*env)->GetArrayLength(env, list)) return negative(env, self, CKR_ARGUMENTS_BAD);
  n = (CK_ULONG)len;
  ids = (CK_SLOT_ID_PTR)malloc(n * sizeof(CK_SLOT_ID));
  if (NULL == ids) return negative(env, self, CKR_HOST_MEMORY);
  rv = f->C_GetSlotList(present ? CK_TRUE : CK_FALSE, ids, &n);
  if (CKR_OK == rv) putList(env, list, ids, n);
  free(ids);
  return (CKR_OK == rv) ? (jint)n : negative(env, self, rv);
}

JNIEXPORT jint JFN(getMechanismList)(JNIEnv *env, jobject self, jint slot, jintArray list, jint len)
{
  CK_ULONG n = 0;
  CK_MECHANISM_TYPE_PTR ids;
  CK_RV rv;
  FL(-1);
  if (NULL == list || len <= 0) {
    rv = f->C_GetMechanismList(UL(slot), NULL, &n);
    return (CKR_OK == rv) ? (jint)n : negative(env, self, rv);
  }
  if (len > (*env)->GetArrayLength(env, list)) return negative(env, self, CKR_ARGUMENTS_BAD);
  n = (CK_ULONG)len;
  ids = (CK_MECHANISM_TYPE_PTR)malloc(n * sizeof(CK_MECHANISM_TYPE));
  if (NULL == ids) return negative(env, self, CKR_HOST_MEMORY);
  rv = f->C_GetMechanismList(UL(slot), ids, &n);
  if (CKR_OK == rv) putList(env, list, ids, n);
  free(ids);
  return (CKR_OK == rv) ? (jint)n : negative(env, self, rv);
}

JNIEXPORT jint JFN(waitForSlotEvent)(JNIEnv *env, jobject self, jint flags, jintArray slot)
{
  CK_SLOT_ID id = 0;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = f->C_WaitForSlotEvent(UL(flags), &id, NULL);
  if (CKR_OK == rv && NULL != slot && (*env)->GetArrayLength(env, slot) > 0) putList(env, slot, &id, 1);
  return status(env, self, rv);
}

/* ---------- token and sessions ---------- */

JNIEXPORT jint JFN(initToken)(JNIEnv *env, jobject self, jint slot, jbyteArray jpin, jint pinLen, jbyteArray jlabel, jint labelLen)
{
  CK_UTF8CHAR label[32];
  CK_BYTE_PTR pin;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  if (!inBounds(env, jlabel, 0, labelLen)) return status(env, self, CKR_ARGUMENTS_BAD);
  pin = inBytes(env, jpin, 0, pinLen);
  if (NULL == pin) return status(env, self, CKR_ARGUMENTS_BAD);
  memset(label, ' ', sizeof(label));
  if (labelLen > 0) (*env)->GetByteArrayRegion(env, jlabel, 0, labelLen > 32 ? 32 : labelLen, (jbyte *)label);
  rv = f->C_InitToken(UL(slot), NULL == jpin ? NULL : pin, (CK_ULONG)pinLen, label);
  free(pin);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(openSession)(JNIEnv *env, jobject self, jint slot, jint flags)
{
  CK_SESSION_HANDLE h = 0;
  CK_RV rv;
  FL(0);
  rv = f->C_OpenSession(UL(slot), UL(flags), NULL, NULL, &h);
  if (CKR_OK != rv) {
    setError(env, self, rv, NULL);
    return 0;
  }
  return (jint)h;
}

JNIEXPORT jint JFN(closeSession)(JNIEnv *env, jobject self, jint session)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_CloseSession(UL(session)));
}

JNIEXPORT jint JFN(closeAllSessions)(JNIEnv *env, jobject self, jint slot)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_CloseAllSessions(UL(slot)));
}

JNIEXPORT jint JFN(getOperationState)(JNIEnv *env, jobject self, jint session, jbyteArray out, jint outLen)
{
  CK_BYTE_PTR p;
  CK_ULONG n;
  int query;
  FL(-1);
  if (!outBuffer(env, out, 0, outLen, &p, &query)) return negative(env, self, CKR_ARGUMENTS_BAD);
  n = (CK_ULONG)outLen;
  return outDone(env, self, f->C_GetOperationState(UL(session), p, &n), out, 0, p, n);
}

JNIEXPORT jint JFN(setOperationState)(JNIEnv *env, jobject self, jint session, jbyteArray state, jint len, jint encKey, jint authKey)
{
  CK_BYTE_PTR p;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  p = inBytes(env, state, 0, len);
  if (NULL == p) return status(env, self, CKR_ARGUMENTS_BAD);
  rv = f->C_SetOperationState(UL(session), p, (CK_ULONG)len, UL(encKey), UL(authKey));
  free(p);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(login)(JNIEnv *env, jobject self, jint session, jint userType, jbyteArray jpin, jint pinLen)
{
  CK_BYTE_PTR pin;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  pin = inBytes(env, jpin, 0, pinLen);
  if (NULL == pin) return status(env, self, CKR_ARGUMENTS_BAD);
  rv = f->C_Login(UL(session), UL(userType), NULL == jpin ? NULL : pin, (CK_ULONG)pinLen);
  free(pin);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(logout)(JNIEnv *env, jobject self, jint session)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_Logout(UL(session)));
}

JNIEXPORT jint JFN(initPin)(JNIEnv *env, jobject self, jint session, jbyteArray jpin, jint pinLen)
{
  CK_BYTE_PTR pin;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  pin = inBytes(env, jpin, 0, pinLen);
  if (NULL == pin) return status(env, self, CKR_ARGUMENTS_BAD);
  rv = f->C_InitPIN(UL(session), NULL == jpin ? NULL : pin, (CK_ULONG)pinLen);
  free(pin);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(setPin)(JNIEnv *env, jobject self, jint session, jbyteArray jold, jint oldLen, jbyteArray jnew, jint newLen)
{
  CK_BYTE_PTR o, n;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  o = inBytes(env, jold, 0, oldLen);
  n = inBytes(env, jnew, 0, newLen);
  if (NULL == o || NULL == n) {
    free(o);
    free(n);
    return status(env, self, CKR_ARGUMENTS_BAD);
  }
  rv = f->C_SetPIN(UL(session), o, (CK_ULONG)oldLen, n, (CK_ULONG)newLen);
  free(o);
  free(n);
  return status(env, self, rv);
}

/* Unblock: log in as SO with pin, set the user PIN to newPin, log out */
JNIEXPORT jint JFN(unblockPin)(JNIEnv *env, jobject self, jint session, jbyteArray jpin, jint pinLen, jbyteArray jnew, jint newLen)
{
  CK_BYTE_PTR so, n;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  so = inBytes(env, jpin, 0, pinLen);
  n = inBytes(env, jnew, 0, newLen);
  if (NULL == so || NULL == n) {
    free(so);
    free(n);
    return status(env, self, CKR_ARGUMENTS_BAD);
  }
  rv = f->C_Login(UL(session), CKU_SO, so, (CK_ULONG)pinLen);
  if (CKR_OK == rv) {
    rv = f->C_InitPIN(UL(session), n, (CK_ULONG)newLen);
    f->C_Logout(UL(session));
  }
  free(so);
  free(n);
  return status(env, self, rv);
}

/* ---------- objects ---------- */

/* Handle calls taking a template: create, copy, generate key */
JNIEXPORT jint JFN(createObject)(JNIEnv *env, jobject self, jint session, jintArray jt, jobjectArray jv, jint n)
{
  CK_ATTRIBUTE_PTR t;
  CK_OBJECT_HANDLE h = 0;
  CK_RV rv;
  FL(0);
  rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_CreateObject(UL(session), t, (CK_ULONG)(n > 0 ? n : 0), &h);
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  if (CKR_OK != rv) {
    setError(env, self, rv, NULL);
    return 0;
  }
  return (jint)h;
}

JNIEXPORT jint JFN(copyObject)(JNIEnv *env, jobject self, jint session, jint object, jintArray jt, jobjectArray jv, jint n)
{
  CK_ATTRIBUTE_PTR t;
  CK_OBJECT_HANDLE h = 0;
  CK_RV rv;
  FL(0);
  rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_CopyObject(UL(session), UL(object), t, (CK_ULONG)(n > 0 ? n : 0), &h);
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  if (CKR_OK != rv) {
    setError(env, self, rv, NULL);
    return 0;
  }
  return (jint)h;
}

JNIEXPORT jint JFN(destroyObject)(JNIEnv *env, jobject self, jint session, jint object)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_DestroyObject(UL(session), UL(object)));
}

JNIEXPORT jint JFN(setAttributeValue)(JNIEnv *env, jobject self, jint session, jint object, jintArray jt, jobjectArray jv, jint n)
{
  CK_ATTRIBUTE_PTR t;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_SetAttributeValue(UL(session), UL(object), t, (CK_ULONG)(n > 0 ? n : 0));
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  return status(env, self, rv);
}

/*
 * Read attributes. A negative length in a triple asks for an int (CK_BBOOL or CK_ULONG) value,
 * returned in the middle slot; otherwise a null or empty value buffer asks for the length, returned
 * in the length slot, and a buffer receives the bytes. Returns the CKR code (sensitive or invalid
 * attributes give their code while the others are still filled in, length 0 for those).
 */
JNIEXPORT jint JFN(getAttributeValue)(JNIEnv *env, jobject self, jint session, jint object, jintArray jt, jobjectArray jv, jint n)
{
  CK_ATTRIBUTE_PTR t;
  CK_ULONG *ints;
  jint *triples;
  jbyteArray *bufs;
  jint i;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  if (n <= 0) return 0;
  if (NULL == jt || (*env)->GetArrayLength(env, jt) < n * 3 || (NULL != jv && (*env)->GetArrayLength(env, jv) < n)) {
    return status(env, self, CKR_ARGUMENTS_BAD);
  }
  t = (CK_ATTRIBUTE_PTR)calloc((size_t)n, sizeof(CK_ATTRIBUTE));
  ints = (CK_ULONG *)calloc((size_t)n, sizeof(CK_ULONG));
  bufs = (jbyteArray *)calloc((size_t)n, sizeof(jbyteArray));
  triples = (jint *)malloc((size_t)n * 3 * sizeof(jint));
  if (NULL == t || NULL == ints || NULL == bufs || NULL == triples) {
    free(t);
    free(ints);
    free(bufs);
    free(triples);
    return status(env, self, CKR_HOST_MEMORY);
  }
  (*env)->GetIntArrayRegion(env, jt, 0, n * 3, triples);
  rv = CKR_OK;
  for (i = 0; i < n; i++) {
    jint len = triples[i * 3 + 2];
    t[i].type = UL(triples[i * 3]);
    if (len < 0) {
      t[i].pValue = &ints[i];
      t[i].ulValueLen = sizeof(CK_ULONG);
    } else {
      bufs[i] = (NULL == jv) ? NULL : (jbyteArray)(*env)->GetObjectArrayElement(env, jv, i);
      if (NULL != bufs[i] && len > 0) {
        if (len > (*env)->GetArrayLength(env, bufs[i])) len = (*env)->GetArrayLength(env, bufs[i]);
        t[i].pValue = malloc((size_t)len);
        if (NULL == t[i].pValue) rv = CKR_HOST_MEMORY;
        t[i].ulValueLen = (CK_ULONG)len;
      }
    }
  }
  if (CKR_OK == rv) rv = f->C_GetAttributeValue(UL(session), UL(object), t, (CK_ULONG)n);
  if (CKR_OK == rv || CKR_ATTRIBUTE_SENSITIVE == rv || CKR_ATTRIBUTE_TYPE_INVALID == rv || CKR_BUFFER_TOO_SMALL == rv) {
    for (i = 0; i < n; i++) {
      int unavailable = (CK_UNAVAILABLE_INFORMATION == t[i].ulValueLen);
      if (triples[i * 3 + 2] < 0) {
        CK_ULONG v = 0;
        if (unavailable) {
          v = 0;
        } else if (1 == t[i].ulValueLen) {
          v = *(CK_BYTE *)&ints[i];
        } else {
          v = ints[i];
        }
        triples[i * 3 + 1] = (jint)v;
      } else {
        triples[i * 3 + 2] = unavailable ? 0 : (jint)t[i].ulValueLen;
        if (NULL != t[i].pValue && !unavailable) {
          (*env)->SetByteArrayRegion(env, bufs[i], 0, (jsize)t[i].ulValueLen, (const jbyte *)t[i].pValue);
        }
      }
    }
    (*env)->SetIntArrayRegion(env, jt, 0, n * 3, triples);
  }
  for (i = 0; i < n; i++) {
    if (t[i].pValue != &ints[i]) free(t[i].pValue);
    if (NULL != bufs[i]) (*env)->DeleteLocalRef(env, bufs[i]);
  }
  free(t);
  free(ints);
  free(bufs);
  free(triples);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(findObjectsInit)(JNIEnv *env, jobject self, jint session, jintArray jt, jobjectArray jv, jint n)
{
  CK_ATTRIBUTE_PTR t;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_FindObjectsInit(UL(session), t, (CK_ULONG)(n > 0 ? n : 0));
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  return status(env, self, rv);
}

JNIEXPORT jint JFN(findObjects)(JNIEnv *env, jobject self, jint session, jintArray handles, jint max)
{
  CK_OBJECT_HANDLE_PTR h;
  CK_ULONG n = 0;
  CK_RV rv;
  FL(-1);
  if (NULL == handles || max <= 0 || max > (*env)->GetArrayLength(env, handles)) return negative(env, self, CKR_ARGUMENTS_BAD);
  h = (CK_OBJECT_HANDLE_PTR)malloc((size_t)max * sizeof(CK_OBJECT_HANDLE));
  if (NULL == h) return negative(env, self, CKR_HOST_MEMORY);
  rv = f->C_FindObjects(UL(session), h, (CK_ULONG)max, &n);
  if (CKR_OK == rv) putList(env, handles, h, n);
  free(h);
  return (CKR_OK == rv) ? (jint)n : negative(env, self, rv);
}

JNIEXPORT jint JFN(findObjectsFinal)(JNIEnv *env, jobject self, jint session)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_FindObjectsFinal(UL(session)));
}

/* ---------- keys ---------- */

JNIEXPORT jint JFN(generateKey)(JNIEnv *env, jobject self, jint session, jint mech, jintArray jt, jobjectArray jv, jint n)
{
  CK_MECHANISM m;
  CK_ATTRIBUTE_PTR t;
  CK_OBJECT_HANDLE h = 0;
  CK_RV rv;
  FL(0);
  m.mechanism = UL(mech);
  m.pParameter = NULL;
  m.ulParameterLen = 0;
  rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_GenerateKey(UL(session), &m, t, (CK_ULONG)(n > 0 ? n : 0), &h);
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  if (CKR_OK != rv) {
    setError(env, self, rv, NULL);
    return 0;
  }
  return (jint)h;
}

JNIEXPORT jint JFN(generateKeyPair)(JNIEnv *env, jobject self, jint session, jint mech, jintArray jpubT, jobjectArray jpubV, jint pubN,
    jintArray jprivT, jobjectArray jprivV, jint privN, jintArray handles)
{
  CK_MECHANISM m;
  CK_ATTRIBUTE_PTR pub = NULL, priv = NULL;
  CK_OBJECT_HANDLE h[2] = { 0, 0 };
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  m.mechanism = UL(mech);
  m.pParameter = NULL;
  m.ulParameterLen = 0;
  rv = template(env, jpubT, jpubV, pubN, &pub);
  if (CKR_OK == rv) rv = template(env, jprivT, jprivV, privN, &priv);
  if (CKR_OK == rv) {
    rv = f->C_GenerateKeyPair(UL(session), &m, pub, (CK_ULONG)(pubN > 0 ? pubN : 0), priv, (CK_ULONG)(privN > 0 ? privN : 0), &h[0], &h[1]);
  }
  freeTemplate(pub, (CK_ULONG)(pubN > 0 ? pubN : 0));
  freeTemplate(priv, (CK_ULONG)(privN > 0 ? privN : 0));
  if (CKR_OK == rv && NULL != handles && (*env)->GetArrayLength(env, handles) >= 2) putList(env, handles, h, 2);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(deriveKey)(JNIEnv *env, jobject self, jint session, jint mech, jbyteArray params, jint paramsLen, jint baseKey,
    jintArray jt, jobjectArray jv, jint n)
{
  CK_MECHANISM m;
  void *mem;
  CK_ATTRIBUTE_PTR t = NULL;
  CK_OBJECT_HANDLE h = 0;
  CK_RV rv;
  FL(0);
  rv = mechanism(env, mech, params, paramsLen, &m, &mem);
  if (CKR_OK == rv) rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_DeriveKey(UL(session), &m, UL(baseKey), t, (CK_ULONG)(n > 0 ? n : 0), &h);
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  free(mem);
  if (CKR_OK != rv) {
    setError(env, self, rv, NULL);
    return 0;
  }
  return (jint)h;
}

JNIEXPORT jint JFN(wrapKey)(JNIEnv *env, jobject self, jint session, jint mech, jbyteArray params, jint paramsLen, jint wrappingKey,
    jint key, jbyteArray out, jint outOff, jint outLen)
{
  CK_MECHANISM m;
  void *mem;
  CK_BYTE_PTR p;
  CK_ULONG n = (CK_ULONG)outLen;
  int query;
  CK_RV rv;
  FL(-1);
  if (!outBuffer(env, out, outOff, outLen, &p, &query)) return negative(env, self, CKR_ARGUMENTS_BAD);
  rv = mechanism(env, mech, params, paramsLen, &m, &mem);
  if (query) n = 0;
  if (CKR_OK == rv) rv = f->C_WrapKey(UL(session), &m, UL(wrappingKey), UL(key), p, &n);
  free(mem);
  return outDone(env, self, rv, out, outOff, p, n);
}

JNIEXPORT jint JFN(unwrapKey)(JNIEnv *env, jobject self, jint session, jint mech, jbyteArray params, jint paramsLen, jint unwrappingKey,
    jbyteArray wrapped, jint wrappedOff, jint wrappedLen, jintArray jt, jobjectArray jv, jint n)
{
  CK_MECHANISM m;
  void *mem;
  CK_ATTRIBUTE_PTR t = NULL;
  CK_BYTE_PTR w;
  CK_OBJECT_HANDLE h = 0;
  CK_RV rv;
  FL(0);
  w = inBytes(env, wrapped, wrappedOff, wrappedLen);
  if (NULL == w) {
    setError(env, self, CKR_ARGUMENTS_BAD, NULL);
    return 0;
  }
  rv = mechanism(env, mech, params, paramsLen, &m, &mem);
  if (CKR_OK == rv) rv = template(env, jt, jv, n, &t);
  if (CKR_OK == rv) rv = f->C_UnwrapKey(UL(session), &m, UL(unwrappingKey), w, (CK_ULONG)wrappedLen, t, (CK_ULONG)(n > 0 ? n : 0), &h);
  freeTemplate(t, (CK_ULONG)(n > 0 ? n : 0));
  free(mem);
  free(w);
  if (CKR_OK != rv) {
    setError(env, self, rv, NULL);
    return 0;
  }
  return (jint)h;
}

JNIEXPORT jint JFN(generateRandom)(JNIEnv *env, jobject self, jint session, jbyteArray out, jint off, jint len)
{
  CK_BYTE_PTR p;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  if (!inBounds(env, out, off, len)) return status(env, self, CKR_ARGUMENTS_BAD);
  p = (CK_BYTE_PTR)malloc((size_t)len + 1);
  if (NULL == p) return status(env, self, CKR_HOST_MEMORY);
  rv = f->C_GenerateRandom(UL(session), p, (CK_ULONG)len);
  if (CKR_OK == rv && len > 0) (*env)->SetByteArrayRegion(env, out, off, len, (const jbyte *)p);
  free(p);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(seedRandom)(JNIEnv *env, jobject self, jint session, jbyteArray seed, jint len)
{
  CK_BYTE_PTR p;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  p = inBytes(env, seed, 0, len);
  if (NULL == p) return status(env, self, CKR_ARGUMENTS_BAD);
  rv = f->C_SeedRandom(UL(session), p, (CK_ULONG)len);
  free(p);
  return status(env, self, rv);
}

/* ---------- crypto operations ---------- */

typedef CK_RV (*InitFn)(CK_SESSION_HANDLE, CK_MECHANISM_PTR, CK_OBJECT_HANDLE);
typedef CK_RV (*InOutFn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*OutFn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG_PTR);
typedef CK_RV (*InFn)(CK_SESSION_HANDLE, CK_BYTE_PTR, CK_ULONG);

/* Init call: (session, mechanism, parameter bytes, parameter length, key handle) */
static jint doInit(JNIEnv *env, jobject self, InitFn fn, jint session, jint mech, jbyteArray params, jint paramsLen, jint key)
{
  CK_MECHANISM m;
  void *mem;
  CK_RV rv = mechanism(env, mech, params, paramsLen, &m, &mem);
  if (CKR_OK == rv) rv = fn(UL(session), &m, UL(key));
  free(mem);
  return status(env, self, rv);
}

/* Single-part or update call with input and output */
static jint doInOut(JNIEnv *env, jobject self, InOutFn fn, jint session, jbyteArray in, jint inOff, jint inLen, jbyteArray out,
    jint outOff, jint outLen)
{
  CK_BYTE_PTR i, p;
  CK_ULONG n;
  int query;
  CK_RV rv;
  i = inBytes(env, in, inOff, inLen);
  if (NULL == i) return negative(env, self, CKR_ARGUMENTS_BAD);
  if (!outBuffer(env, out, outOff, outLen, &p, &query)) {
    free(i);
    return negative(env, self, CKR_ARGUMENTS_BAD);
  }
  n = query ? 0 : (CK_ULONG)outLen;
  rv = fn(UL(session), i, (CK_ULONG)inLen, p, &n);
  free(i);
  return outDone(env, self, rv, out, outOff, p, n);
}

/* Final call with output only */
static jint doOut(JNIEnv *env, jobject self, OutFn fn, jint session, jbyteArray out, jint outOff, jint outLen)
{
  CK_BYTE_PTR p;
  CK_ULONG n;
  int query;
  if (!outBuffer(env, out, outOff, outLen, &p, &query)) return negative(env, self, CKR_ARGUMENTS_BAD);
  n = query ? 0 : (CK_ULONG)outLen;
  return outDone(env, self, fn(UL(session), p, &n), out, outOff, p, n);
}

/* Update call with input only, returns the CKR code */
static jint doIn(JNIEnv *env, jobject self, InFn fn, jint session, jbyteArray in, jint inOff, jint inLen)
{
  CK_BYTE_PTR i = inBytes(env, in, inOff, inLen);
  CK_RV rv;
  if (NULL == i) return status(env, self, CKR_ARGUMENTS_BAD);
  rv = fn(UL(session), i, (CK_ULONG)inLen);
  free(i);
  return status(env, self, rv);
}

#define INIT(name, fn) \
  JNIEXPORT jint JFN(name)(JNIEnv *env, jobject self, jint session, jint mech, jbyteArray params, jint paramsLen, jint key) \
  { FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED); return doInit(env, self, f->fn, session, mech, params, paramsLen, key); }
#define INOUT(name, fn) \
  JNIEXPORT jint JFN(name)(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOff, jint inLen, jbyteArray out, jint outOff, jint outLen) \
  { FL(-1); return doInOut(env, self, f->fn, session, in, inOff, inLen, out, outOff, outLen); }
#define OUT(name, fn) \
  JNIEXPORT jint JFN(name)(JNIEnv *env, jobject self, jint session, jbyteArray out, jint outOff, jint outLen) \
  { FL(-1); return doOut(env, self, f->fn, session, out, outOff, outLen); }
#define IN(name, fn) \
  JNIEXPORT jint JFN(name)(JNIEnv *env, jobject self, jint session, jbyteArray in, jint inOff, jint inLen) \
  { FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED); return doIn(env, self, f->fn, session, in, inOff, inLen); }

INIT(encryptInit, C_EncryptInit)
INOUT(encrypt, C_Encrypt)
INOUT(encryptUpdate, C_EncryptUpdate)
OUT(encryptFinal, C_EncryptFinal)

INIT(decryptInit, C_DecryptInit)
INOUT(decrypt, C_Decrypt)
INOUT(decryptUpdate, C_DecryptUpdate)
OUT(decryptFinal, C_DecryptFinal)

INOUT(digest, C_Digest)
IN(digestUpdate, C_DigestUpdate)
OUT(digestFinal, C_DigestFinal)

INIT(signInit, C_SignInit)
INOUT(sign, C_Sign)
IN(signUpdate, C_SignUpdate)
OUT(signFinal, C_SignFinal)
INIT(signRecoverInit, C_SignRecoverInit)
INOUT(signRecover, C_SignRecover)

INIT(verifyInit, C_VerifyInit)
IN(verifyUpdate, C_VerifyUpdate)
INIT(verifyRecoverInit, C_VerifyRecoverInit)
INOUT(verifyRecover, C_VerifyRecover)

INOUT(digestEncryptUpdate, C_DigestEncryptUpdate)
INOUT(decryptDigestUpdate, C_DecryptDigestUpdate)
INOUT(signEncryptUpdate, C_SignEncryptUpdate)
INOUT(decryptVerifyUpdate, C_DecryptVerifyUpdate)

JNIEXPORT jint JFN(digestInit)(JNIEnv *env, jobject self, jint session, jint mech)
{
  CK_MECHANISM m;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  m.mechanism = UL(mech);
  m.pParameter = NULL;
  m.ulParameterLen = 0;
  return status(env, self, f->C_DigestInit(UL(session), &m));
}

JNIEXPORT jint JFN(digestKey)(JNIEnv *env, jobject self, jint session, jint key)
{
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  return status(env, self, f->C_DigestKey(UL(session), UL(key)));
}

/* verify(session, data, off, len, signature, off, len): 0 if the signature verifies, else the CKR code */
JNIEXPORT jint JFN(verify)(JNIEnv *env, jobject self, jint session, jbyteArray data, jint dataOff, jint dataLen, jbyteArray sig,
    jint sigOff, jint sigLen)
{
  CK_BYTE_PTR d, s;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  d = inBytes(env, data, dataOff, dataLen);
  s = inBytes(env, sig, sigOff, sigLen);
  if (NULL == d || NULL == s) {
    free(d);
    free(s);
    return status(env, self, CKR_ARGUMENTS_BAD);
  }
  rv = f->C_Verify(UL(session), d, (CK_ULONG)dataLen, s, (CK_ULONG)sigLen);
  free(d);
  free(s);
  return status(env, self, rv);
}

JNIEXPORT jint JFN(verifyFinal)(JNIEnv *env, jobject self, jint session, jbyteArray sig, jint sigOff, jint sigLen)
{
  CK_BYTE_PTR s;
  CK_RV rv;
  FL((jint)CKR_CRYPTOKI_NOT_INITIALIZED);
  s = inBytes(env, sig, sigOff, sigLen);
  if (NULL == s) return status(env, self, CKR_ARGUMENTS_BAD);
  rv = f->C_VerifyFinal(UL(session), s, (CK_ULONG)sigLen);
  free(s);
  return status(env, self, rv);
}
