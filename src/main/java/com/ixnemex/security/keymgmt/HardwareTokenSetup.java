/*
 * Runs one maintenance action against a PKCS #11 token from the command line: listing slots or
 * objects, generating RSA, DSA, EC, DES3 or AES keys, self-signed certificates and PKCS #10
 * requests, importing PKCS #12 files, storing or exporting certificates, deleting objects and
 * pairing RSA keys that lack an id. The run method turns the switches into instance fields, opens
 * one session through getSession and initSession, and then an else-if chain runs only the first
 * action that matches. The template builders all read the shared fields myId, myLabel,
 * myIsExtractable and the key-operation flags, so those fields must be set before any template is
 * built. Any failure is reported against the step named in failedToWhat, and run returns 1 for it.
 */
package com.ixnemex.security.keymgmt;

import com.ixnemex.crypto.pkcs11.Attribute;
import com.ixnemex.crypto.pkcs11.AttributeBoolean;
import com.ixnemex.crypto.pkcs11.AttributeInteger;
import com.ixnemex.crypto.pkcs11.AttributeString;
import com.ixnemex.crypto.pkcs11.Mechanism;
import com.ixnemex.crypto.pkcs11.ObjectHandle;
import com.ixnemex.crypto.pkcs11.Pkcs11;
import com.ixnemex.crypto.pkcs11.Pkcs11Exception;
import com.ixnemex.crypto.pkcs11.Session;
import com.ixnemex.crypto.pkcs11.SlotManager;
import com.ixnemex.security.pkcs.Pkcs10;
import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.provider.ID2;
import com.ixnemex.security.provider.NexusProvider;
import com.ixnemex.security.provider.PrivateKeyImpl;
import com.ixnemex.security.store.ID2Store;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.security.x509.DsaPublicKeyX509;
import com.ixnemex.security.x509.EccPublicKeyX509;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.KeyUsage;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Rfc1779;
import com.ixnemex.security.x509.RsaPublicKeyX509;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;
import com.ixnemex.util.app.CommandLine;
import com.ixnemex.util.app.SwitchUnknownException;
import com.ixnemex.util.conv.ByteArrayUtil;
import com.ixnemex.util.conv.HexConv;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
* Initialization and setup tool of PKCS #11 hardware security tokens.
*
*/
public class HardwareTokenSetup
{

    /**
     * Parsed switches, set by run before any action starts; helpers such as generatePkcs10,
     * makeCertificate and printSlotContents read -signalg, -keyusage, -keyalg and -all from it
     * directly.
     */
    private CommandLine myCommandLine;
    /**
     * CKA_ID bytes given to new objects and used as a filter in lookups; null means templates get
     * no CKA_ID and getAllObjects does not filter by id. It is set from -id, generated by newId,
     * or taken from an existing key in storeCertificate and importRsaKeyPair.
     */
    private byte[] myId;
    /**
     * Once this is set, from -label or from the first default label that addLabelAttribute
     * formats, every later template in the same run gets the same label, so a private key, its
     * public key and a certificate created together share it.
     */
    private String myLabel;
    private String myPin;
    /**
     * Passed to Session.login; true only for "-login so".
     */
    private boolean myLoginAsSo;
    private boolean myIgnorePinPad;
    /**
     * Cleared by -rwonly; initSession ANDs the requested read-only mode with this, so false makes
     * even listing sessions read-write.
     */
    private boolean myCanLoginReadOnly;
    /**
     * Bit length: modulus bits for RSA, prime bits for DSA; set by setKeyLength.
     */
    private int myKeyLength;
    /**
     * Zero means newPublicDsaKeyTemplate asks getDefaultSubPrimeLength for a value.
     */
    private int mySubPrimeLength;
    private String myNamedCurve;
    /**
     * Big-endian bytes 0x01 0x00 0x01, i.e. 65537; -exponent replaces them with
     * BigInteger.toByteArray of the given decimal value, so "3" becomes the single byte 0x03.
     */
    private byte[] myPublicExp =
    {
        0x1, 0x0, 0x1
    };
    /**
     * Each flag sets a matching pair in the templates: crypt gives decrypt/encrypt, sign gives
     * sign/verify, wrap gives unwrap/wrap; derive is used only by the EC templates.
     */
    private boolean myKeyCrypt;
    private boolean myKeyDerive;
    private boolean myKeySign;
    private boolean myKeyWrap;
    /**
     * -1 means no slot was chosen; initSession then falls back to the first slot the library
     * reports, and printSlotInfo overwrites it while it walks all the slots.
     */
    private int mySlot = -1;
    private String myPkcs11Lib;
    /**
     * Created lazily by getPkcs11 unless setPkcs11 injects an instance first.
     */
    private Pkcs11 myPkcs11;
    /**
     * Cached by getSession and reused by every action; run closes it in its finally block.
     */
    private Session mySession;
    /**
     * Sets CKA_EXTRACTABLE on private objects and the opposite value for CKA_SENSITIVE.
     */
    private boolean myIsExtractable;
    /**
     * Only affects the listing of private RSA keys, which then shows their truncated modulus.
     */
    private boolean showModulus;
    /**
     * Value of -provider, handed to the signing calls; null when the switch is absent.
     */
    private String myProviderName;
    /**
     * Default label formats; addLabelAttribute replaces %s with the current local time through
     * formatLabelPlaceholders.
     */
    private static final String DEFAULT_DSA_LABEL = "hwsetup %s DSA key";
    private static final String DEFAULT_EC_LABEL = "hwsetup %s EC key";
    private static final String DEFAULT_RSA_LABEL = "hwsetup %s RSA key";
    private static final String DEFAULT_CERT_LABEL = "hwsetup %s certificate";
    private static final String DEFAULT_KEY_LABEL = "hwsetup %s secret key";
    private static final String EXPONENT = "exponent";
    private static final String EXPORT = "export";
    private static final String GENCERT = "gencert";
    private static final String GENDSA = "gendsa";
    private static final String GENEC = "genec";
    private static final String GENKEY = "genkey";
    private static final String GENREQ = "genreq";
    private static final String GENRSA = "genrsa";
    private static final String ID = "id";
    private static final String IMPORT = "import";
    private static final String KEYUSAGE = "keyusage";
    private static final String LABEL = "label";
    private static final String LIST = "list";
    private static final String PAIRKEYS = "pairkeys";
    private static final String REMOVE = "remove";
    private static final String REMOVEALL = "removeall";
    private static final String REMOVECERTS = "removecerts";
    private static final String SETCERT = "setcert";
    private static final String SIGN = "sign";
    private static final String SIGNALG = "signalg";
    private static final String VERIFY = "verify";
    /**
     * If none of these switches is present, run treats the call as a list action.
     */
    private static final List<String> theActionCommmands = Arrays.asList(
            new String[] { EXPORT, GENDSA, GENEC, GENRSA, GENKEY, GENREQ, GENCERT, SETCERT, IMPORT, LIST, PAIRKEYS, REMOVE, REMOVEALL, REMOVECERTS });
    /**
     * Switches that create new key objects; without -id, run generates an id for them unless -noid
     * is given.
     */
    private static final List<String> theGenerateIdCommmands = Arrays.asList(
            new String[] { GENDSA, GENEC, GENRSA, GENKEY });
    /**
     * Any switch missing from this list makes the CommandLine constructor throw
     * SwitchUnknownException, and run then returns 1.
     */
    private static final String ALLOWED_SWITCHES = String.join(" ",
    "all", "decrypt", "derive", "encrypt", EXPONENT, EXPORT, "extractable", "file", "force", GENDSA, GENCERT,
    GENEC, GENKEY, GENREQ, GENRSA, ID, IMPORT, "h", "help", "keyalg", KEYUSAGE, LABEL, "libname", LIST, "login",
    "noid", "nopinpad", PAIRKEYS, "password", "pin", "provider", REMOVE, REMOVEALL, REMOVECERTS, "replace",
    "rwonly", SETCERT, "showmod", SIGN, SIGNALG, "slot", "unwrap", VERIFY, "wrap");
    private static final String SHA_1 = "SHA-1";
    private static final String DONE = "Done.";
    private static final String COULD_NOT_RETRIEVE_KEY = "\tCould not retrieve key: ";
    /**
     * Sentinel for getAllObjects meaning no CKA_CLASS in the search template, so objects of every
     * class are returned.
     */
    private static final int ANY_OBJECT = -1;

    /**
     * The string "true" counts as empty here, so callers fall back to their defaults for it just
     * as for null or "".
     */
    static private boolean isEmpty(String arg)
    {
        return arg == null || arg.isEmpty() || arg.equals("true");
    }

    /**
     * With an id set, deleteAll is forced to false, so -removeall still removes only that id's
     * group; objectClass narrows the removal to certificates for -removecerts. It throws when the
     * slot holds no matching class at all or when the id group is missing. Handles are collected
     * first and destroyed afterwards.
     */
    private void deleteObjects(Session s, int objectClass, boolean deleteAll) throws Pkcs11Exception
    {
        deleteAll = deleteAll && myId == null;
        // Objects will be sorted by id in the map.
        Map<String, List<ObjectHandle>> sorter = getAllObjects(s, objectClass);
        if (sorter == null)
        {
            throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "No objects in slot " + s.getSlotId());
        }

        String id = ByteArrayUtil.getByteArrayAsString(myId);
        if (!deleteAll && sorter.get(id) == null)
        {
            throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "No objects found with id=" + id);
        }
        // Get just the id group specified.
        Iterator<List<ObjectHandle>> i = (deleteAll ? sorter.values() : Collections.nCopies(1, sorter.get(id))).iterator();

        // First gather all objects that we are going to nuke...
        List<ObjectHandle> objectsToDestroy = new ArrayList<>();
        while (i.hasNext())
        {
            objectsToDestroy.addAll(i.next());
        }
        // ...and start zapping.
        System.out.println("Destroying " + objectsToDestroy.size() + " objects...");
        for(ObjectHandle oh : objectsToDestroy)
        {
            oh.destroy();
        }
    }

    /**
     * Writes the raw CKA_VALUE of every certificate that passes the id and label filters of
     * getAllObjects. The file name comes from the -export value, or from the certificate's label
     * when that value is empty. For example, the label "mycert" with two certificates under one id
     * gives "mycert.cer" and "mycert-2.cer".
     */
    private void exportCertificate(Session s) throws IOException, Pkcs11Exception
    {
        // Objects will be sorted by id in the map.
        Map<String, List<ObjectHandle>> sorter = getAllObjects(s, Attribute.CKO_CERTIFICATE);
        if (sorter == null)
        {
            throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "No certificates in slot " + s.getSlotId());
        }
        // Certificates exist but none pass the -id/-label filter, which getAllObjects signals with
        // an empty map rather than null.
        if (sorter.isEmpty())
        {
            throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "Certificate not found");
        }

        String defaultFileName = myCommandLine.get(EXPORT);
        for (List<ObjectHandle> certs : sorter.values())
        {
            for (int i = 0; i < certs.size(); i++)
            {
                AttributeString label = new AttributeString(Attribute.CKA_LABEL);
                Attribute value = new Attribute(Attribute.CKA_VALUE);
                certs.get(i).getAttributeValue(new Attribute[] { label, value });
                String fileName = defaultFileName;
                if (isEmpty(fileName))
                {
                    fileName = label.getString();
                }
                if (i != 0)
                {
                    // If the same ID and label is used for multiple certificates, save to different files
                    fileName += "-" + (i + 1);
                }
                // The extension check ignores case, so "out.CER" is kept unchanged while "out"
                // becomes "out.cer".
                if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".cer"))
                {
                    fileName += ".cer";
                }
                System.out.println("Exports certificate to file: " + fileName);
                writeFile(value.getValue(), fileName);
            }
        }
    }

    /**
     * isUnique runs first, so an object already holding this id either aborts the call or, with
     * -force, is destroyed. The template comes from getSymmetricKeyTemplate, and the mechanism
     * fixes the key type and length.
     */
    private void generate3DesKey(Session s, boolean overWriteOldInfo) throws Pkcs11Exception
    {
        isUnique(s, overWriteOldInfo);

        List<Attribute> keyTemplate = getSymmetricKeyTemplate();

        Attribute[] arr = keyTemplate.toArray(new Attribute[keyTemplate.size()]);
        s.generateKey(Mechanism.CKM_DES3_KEY_GEN, arr);
    }

    /**
     * isUnique is checked only when an id is set, because a key pair generated with -noid carries
     * no CKA_ID to clash on. The mechanism picks the pair of template builders. For DSA, the
     * public template is built first because building it generates the domain parameters on the
     * token through the same session.
     */
    private void generateKeyPair(Session s, int keyPairGenerationMechanism, boolean overWriteOldInfo) throws Pkcs11Exception, AsnException
    {
        if (myId != null)
        {
            isUnique(s, overWriteOldInfo);
        }

        Attribute[] publicKeyTemplate = null;
        Attribute[] privateKeyTemplate = null;

        if (keyPairGenerationMechanism == Mechanism.CKM_DSA_KEY_PAIR_GEN)
        {
            publicKeyTemplate = newPublicDsaKeyTemplate(s);
            privateKeyTemplate = newPrivateDsaKeyTemplate();
        }
        else if (keyPairGenerationMechanism == Mechanism.CKM_RSA_PKCS_KEY_PAIR_GEN)
        {
            publicKeyTemplate = newPublicRsaKeyTemplate();
            privateKeyTemplate = newPrivateRsaKeyTemplate();
        }
        else if (keyPairGenerationMechanism == Mechanism.CKM_EC_KEY_PAIR_GEN)
        {
            publicKeyTemplate = newPublicEccKeyTemplate();
            privateKeyTemplate = newPrivateEccKeyTemplate();
        }
        try
        {
            s.generateKeyPair(keyPairGenerationMechanism, publicKeyTemplate, privateKeyTemplate);
        }
        catch (Pkcs11Exception e)
        {
            // A token that refuses extractable private keys reports an inconsistent template; this
            // prints a hint for that case and still rethrows the original exception.
            if (myIsExtractable && Pkcs11.CKR_TEMPLATE_INCONSISTENT == e.getCode())
            {
                System.out.println(" -extractable not possible if HSM in FIPS mode (FIPS 140-2 level 3).");
            }
            throw e;
        }
    }

    /**
     * All objects built here are token objects. priv sets CKA_PRIVATE, so those objects need a
     * login to be seen. Only private objects get the extractable flag and its inverse as
     * CKA_SENSITIVE; for example, -extractable gives extractable=true and sensitive=false. Public
     * keys and certificates get neither.
     */
    private void addCommonAttributes(boolean priv, List<Attribute> list)
    {
        list.add(new AttributeBoolean(Attribute.CKA_TOKEN, true));
        list.add(new AttributeBoolean(Attribute.CKA_PRIVATE, priv));

        if (myId != null)
        {
            list.add(new Attribute(Attribute.CKA_ID, myId));
        }
        if (priv)
        {
            list.add(new AttributeBoolean(Attribute.CKA_EXTRACTABLE, myIsExtractable));
            list.add(new AttributeBoolean(Attribute.CKA_SENSITIVE, !myIsExtractable));
        }
    }

    /**
     * The label is resolved only once: if myLabel is still null, the given default is formatted
     * when it contains '%' and then stored in myLabel. Later calls with a different default reuse
     * the stored label, which is why both halves of a key pair get identical time stamps. An empty
     * label adds no CKA_LABEL.
     */
    private void addLabelAttribute(String label, List<Attribute> list)
    {
        if (myLabel == null)
        {
            if (label != null && !label.isEmpty())
            {
                if (label.indexOf('%') != -1)
                {
                    label = formatLabelPlaceholders(label);
                }
                myLabel = label;
            }
        }

        if (myLabel != null && !myLabel.isEmpty())
        {
            list.add(new AttributeString(Attribute.CKA_LABEL, myLabel));
        }
    }

    /**
     * Uses the label as a format string with one argument, the current local time truncated to
     * seconds, so "%s" becomes that time's text form. A '%' that is not a valid format specifier
     * makes String.format throw.
     */
    protected String formatLabelPlaceholders(String label)
    {
        return String.format(Locale.ENGLISH, label, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * Private-side operations: decrypt, sign and unwrap follow the three shared flags; the
     * public-side counterparts are set in addPublicOperations.
     */
    private void addPrivateOperations(List<Attribute> tpl)
    {
        tpl.add(new AttributeBoolean(Attribute.CKA_DECRYPT, myKeyCrypt));
        tpl.add(new AttributeBoolean(Attribute.CKA_SIGN, myKeySign));
        tpl.add(new AttributeBoolean(Attribute.CKA_UNWRAP, myKeyWrap));
    }

    private void addPublicOperations(List<Attribute> tpl)
    {
        tpl.add(new AttributeBoolean(Attribute.CKA_ENCRYPT, myKeyCrypt));
        tpl.add(new AttributeBoolean(Attribute.CKA_VERIFY, myKeySign));
        tpl.add(new AttributeBoolean(Attribute.CKA_WRAP, myKeyWrap));
    }

    /**
     * A DSA private key always gets CKA_SIGN true, whatever myKeySign holds, and no other
     * operation flags.
     */
    private Attribute[] newPrivateDsaKeyTemplate()
    {
        List<Attribute> tpl = new ArrayList<>();
        addCommonAttributes(true, tpl);
        addLabelAttribute(DEFAULT_DSA_LABEL, tpl);
        tpl.add(new AttributeBoolean(Attribute.CKA_SIGN, true));

        return tpl.toArray(new Attribute[tpl.size()]);
    }

    /**
     * Examples: 1024 gives 160 and 2048 or 3072 give 256; any other length, such as 4096, throws
     * unless a subprime length was given as "4096:256".
     */
    private int getDefaultSubPrimeLength(int keyLength) throws Pkcs11Exception
    {
        if (keyLength == 1024)
        {
            return 160;
        }
        else if (keyLength == 2048 || keyLength == 3072)
        {
            return 256;
        }
        throw new Pkcs11Exception("Specified key length " + keyLength + " is not supported with default length on subprime.");
    }

    /**
     * Asks the token for DSA domain parameters of the requested prime and subprime sizes, reads
     * the prime, subprime and base back, and copies them into the public key template so that the
     * key pair uses those parameters.
     */
    private Attribute[] newPublicDsaKeyTemplate(Session session) throws Pkcs11Exception
    {
        Attribute[] domainParameterTemplate =
        {
            new AttributeInteger(Attribute.CKA_PRIME_BITS, myKeyLength),
            new AttributeInteger(Attribute.CKA_SUBPRIME_BITS, mySubPrimeLength != 0 ? mySubPrimeLength : getDefaultSubPrimeLength(myKeyLength))
        };

        // Prime, subprime and base of the generated domain parameters
        Attribute[] domainData =
        {
            new Attribute(Attribute.CKA_PRIME), new Attribute(Attribute.CKA_SUBPRIME), new Attribute(Attribute.CKA_BASE)
        };
        // The parameter object is created with the CKM_DSA_PARAMETER_GEN mechanism; domainData is
        // filled in place by the getAttributeValue call that follows.
        ObjectHandle domainParameters = session.generateKey(Mechanism.CKM_DSA_PARAMETER_GEN, domainParameterTemplate);
        domainParameters.getAttributeValue(domainData);

        List<Attribute> tpl = new ArrayList<>();
        addCommonAttributes(false, tpl);
        addLabelAttribute(DEFAULT_DSA_LABEL, tpl);

        Collections.addAll(tpl, domainData);
        tpl.add(new AttributeBoolean(Attribute.CKA_VERIFY, true));

        return tpl.toArray(new Attribute[tpl.size()]);
    }

    /**
     * The curve string must pass Oid.verifyOidString; the resolved OID's encoded bytes become
     * CKA_EC_PARAMS. An unaccepted curve throws IllegalArgumentException, which run reports as a
     * failed EC generation.
     */
    private Attribute[] newPublicEccKeyTemplate() throws AsnException
    {
        if (!Oid.verifyOidString(myNamedCurve))
        {
            throw new IllegalArgumentException("No known OID for named curve: " + myNamedCurve);
        }
        AsnObjectIdentifier namedCurveOid = Oid.getOid(myNamedCurve);
        byte[] namedCurveBytes = namedCurveOid.toByteArray();
        // Prints the dotted OID, plus the OID object's own text when Oid.knownOid accepts it,
        // otherwise "unknown OID".
        System.out.println(String.format(Locale.ENGLISH, "Using OID: %s (%s)",
                namedCurveOid.getString(),
                (Oid.knownOid(namedCurveOid)) ? namedCurveOid : "unknown OID"));

        List<Attribute> tpl = new ArrayList<>();
        addCommonAttributes(false, tpl);
        addLabelAttribute(DEFAULT_EC_LABEL, tpl);
        tpl.add(new Attribute(Attribute.CKA_EC_PARAMS, namedCurveBytes));
        // EC keys also carry CKA_DERIVE; run sets myKeyDerive only from -derive and never sets
        // crypt or wrap for EC, so encrypt and wrap stay false.
        tpl.add(new AttributeBoolean(Attribute.CKA_DERIVE, myKeyDerive));
        addPublicOperations(tpl);

        return tpl.toArray(new Attribute[tpl.size()]);
    }

    private Attribute[] newPrivateEccKeyTemplate()
    {
        List<Attribute> tpl = new ArrayList<>();
        addCommonAttributes(true, tpl);
        addLabelAttribute(DEFAULT_EC_LABEL, tpl);
        tpl.add(new AttributeBoolean(Attribute.CKA_DERIVE, myKeyDerive));
        addPrivateOperations(tpl);

        return tpl.toArray(new Attribute[tpl.size()]);
    }

    /**
     * generate=true: no class or key type in the template, because the key-pair mechanism supplies
     * them.
     */
    private Attribute[] newPrivateRsaKeyTemplate()
    {
        List<Attribute> attrs = newRsaKeyTemplate(true, DEFAULT_RSA_LABEL, true);
        return attrs.toArray(new Attribute[attrs.size()]);
    }

    private Attribute[] newPublicRsaKeyTemplate()
    {
        List<Attribute> attrs = newRsaKeyTemplate(false, DEFAULT_RSA_LABEL, true);
        return attrs.toArray(new Attribute[attrs.size()]);
    }

    /**
     * With generate false (import), the class and key type are added because object creation takes
     * them from the template. With generate true, only the public template gets the modulus length
     * and exponent the token needs to create the pair. labelFormat feeds addLabelAttribute, so a
     * '%' in an imported common name is formatted as a time.
     */
    private List<Attribute> newRsaKeyTemplate(boolean priv, String labelFormat, boolean generate)
    {
        List<Attribute> attrs = new ArrayList<>();
        if (!generate)
        {
            attrs.add(new AttributeInteger(Attribute.CKA_CLASS, priv ? Attribute.CKO_PRIVATE_KEY : Attribute.CKO_PUBLIC_KEY));
            attrs.add(new AttributeInteger(Attribute.CKA_KEY_TYPE, Attribute.CKK_RSA));
        }

        addCommonAttributes(priv, attrs);
        addLabelAttribute(labelFormat, attrs);

        if (priv)
        {
            addPrivateOperations(attrs);
        }
        else
        {
            addPublicOperations(attrs);
            if (generate)
            {
                attrs.add(new AttributeInteger(Attribute.CKA_MODULUS_BITS, myKeyLength));
                attrs.add(new Attribute(Attribute.CKA_PUBLIC_EXPONENT, myPublicExp));
            }
        }
        return attrs;
    }

    /**
     * Finds the key pair by id, or by label when no id is set, builds the SubjectPublicKeyInfo
     * from the public key, sets the subject and an optional key-usage extension request, signs
     * with the token's private key and verifies the result. failedToWhat tracks the step in
     * progress for the error message.
     */
    private Pkcs10 generatePkcs10(Session s, Name subjectDn, String keyUsage) throws Pkcs11Exception, SignatureException
    {
        String failedToWhat = null;
        Pkcs10 p10 = new Pkcs10();
        try
        {

            failedToWhat = "access the key pair";
            ObjectHandle[] keyHandles;
            if (myId != null)
            {
                // Pkcs11Util returns the public key handle at index 0 and the private key handle
                // at index 1, as the code below relies on.
                keyHandles = Pkcs11Util.findKeyPairHandles(s, new Attribute(Attribute.CKA_ID, myId));
            }
            else if (myLabel != null)
            {
                keyHandles = Pkcs11Util.findKeyPairHandles(s, new AttributeString(Attribute.CKA_LABEL, myLabel));
            }
            else
            {
                throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "Either id or label is required");
            }

            failedToWhat = "create a handle to the public key";
            PublicKey pubKey = Pkcs11Util.getPublicKeyFromHandle(keyHandles[0]);

            failedToWhat = "create a Public Key Info structure";
            PublicKeyInfo keyInfo = getPublicKeyInfo(pubKey);
            p10.setPublicKeyInfo(keyInfo);

            failedToWhat = "create a handle to the private key";
            PrivateKeyImpl prv = PrivateKeyImpl.getInstance(keyHandles[1]);
            if (prv == null)
            {
                throw new IllegalArgumentException("Key not supported: " + keyInfo.getAlgorithmId().getOid());
            }

            failedToWhat = "create the PKCS#10 request structure";
            p10.setSubject(subjectDn);
            if (keyUsage != null)
            {
                // Reached only when -keyusage is present, so keyUsageExtension never sees a null
                // keyUsage here; "true" or an empty value means the usage is derived from the
                // key's operation flags.
                p10.setAttributes(keyUsageAttrs(prv, keyUsage));
            }

            failedToWhat = "sign the PKCS#10 request";
            String signAlgId = myCommandLine.get(SIGNALG);
            if (signAlgId != null)
            {
                // -signalg overrides the signature algorithm; without it Pkcs10 uses whatever
                // default it picks for the key.
                p10.setAlgorithmId(AlgorithmId.getAlgorithmId(signAlgId));
            }

            signPkcs10(p10, prv);

            failedToWhat = "verify the PKCS#10 request signature";
            verifyPkcs10(p10);
        }
        catch (Exception e)
        {
            // Prints "Failed to <step>. " without a newline so that run's own error line continues
            // it. Pkcs11Exception and SignatureException pass through unchanged, and anything else
            // is wrapped in a SignatureException.
            System.out.print("Failed to " + failedToWhat + ". ");
            if (e instanceof Pkcs11Exception)
            {
                throw (Pkcs11Exception) e;
            }
            if (e instanceof SignatureException)
            {
                throw (SignatureException) e;
            }
            throw new SignatureException(e.getMessage(), e);
        }
        return p10;
    }

    protected void signPkcs10(Pkcs10 p10, PrivateKeyImpl prv) throws AsnException, GeneralSecurityException
    {
        p10.sign(prv, myProviderName);
    }

    protected void verifyPkcs10(Pkcs10 p10) throws GeneralSecurityException
    {
        p10.verify();
    }

    /**
     * Parses the key's encoding into a PublicKeyInfo; only for RSA keys does -keyalg replace the
     * algorithm id, while other key types keep the id from their encoding.
     */
    private PublicKeyInfo getPublicKeyInfo(PublicKey key) throws AsnException
    {
        PublicKeyInfo keyInfo = new PublicKeyInfo(key.getEncoded());
        AsnObjectIdentifier type = keyInfo.getAlgorithmId().getOid();
        if (Oid.theRsaEncryption.equals(type))
        {
            String keyAlgId = myCommandLine.get("keyalg");
            if (keyAlgId != null)
            {
                keyInfo.setAlgorithmId(AlgorithmId.getAlgorithmId(keyAlgId));
            }
        }
        return keyInfo;
    }

    /**
     * Wraps the key-usage extension in a PKCS #9 extension-request attribute, which is how a PKCS
     * #10 request carries requested extensions.
     */
    private Attributes keyUsageAttrs(PrivateKeyImpl privKey, String keyUsage) throws AsnException, Pkcs11Exception
    {
        Attributes attrs = null;

        X509ExtensionImpl exts = keyUsageExtension(privKey, keyUsage);
        if (exts != null)
        {
            attrs = new Attributes(new com.ixnemex.security.x509.Attribute[]
            {
                new com.ixnemex.security.x509.Attribute(Pkcs9.theExtensionRequest, exts)
            });
        }
        return attrs;
    }

    /**
     * With an empty or "true" value, the usage is read from the key itself: RSA keys map decrypt,
     * sign and unwrap to usage bits 3, 0 and 2, and other keys map sign to bit 0. Otherwise the
     * value is taken as a comma-separated list of usage names for KeyUsage.
     */
    private X509ExtensionImpl keyUsageExtension(PrivateKeyImpl privKey, String keyUsage) throws AsnException, Pkcs11Exception
    {
        KeyUsage ku;
        if (keyUsage == null || keyUsage.isEmpty() || "true".equalsIgnoreCase(keyUsage))
        {
            boolean isRsa = privKey.getAlgorithm().toUpperCase(Locale.ENGLISH).startsWith("RSA");
            AttributeBoolean[] operations;
            // The array mapping key operations vs key usage bits
            int[] kuFlags;
            if (isRsa)
            {
                operations = new AttributeBoolean[]
                {
                    new AttributeBoolean(Attribute.CKA_DECRYPT),
                    new AttributeBoolean(Attribute.CKA_SIGN),
                    new AttributeBoolean(Attribute.CKA_UNWRAP)
                };
                kuFlags = new int[]
                {
                    3, 0, 2
                };
            }
            else
            {
                operations = new AttributeBoolean[]
                {
                    new AttributeBoolean(Attribute.CKA_SIGN),
                };
                kuFlags = new int[]
                {
                    0
                };
            }
            // Get all the key operations attributes
            privKey.getHandle().getAttributeValue(operations);

            // Build a flag by checking the key operations state
            // For each key operation that is allowed, OR kuFlags value Shift flag value to appropriate bit in flags
            // KeyUsage bit-converter then maps the flag to a key usage flag array(bool array)
            int flags = 0;
            // Each allowed operation sets the bit given at the same index in kuFlags. For example,
            // an RSA key with decrypt and sign true but unwrap false gives (1<<3)|(1<<0) = 9.
            for (int i = 0; i < operations.length; i++)
            {
                if (operations[i].getBool())
                {
                    flags |= (1 << kuFlags[i]);
                }
            }
            ku = new KeyUsage(flags); // Get whatever the token claims is possible.
        }
        else
        {
            // Commas may be padded with spaces or tabs, so "digitalSignature , keyEncipherment"
            // yields two names.
            ku = new KeyUsage(keyUsage.split("\\h*,\\h*"));
        }
        X509ExtensionImpl exts = null;
        if (ku != null)
        {
            exts = new X509ExtensionImpl(new Extension[]
            {
                new Extension(X509.theKeyUsage, ku.toByteArray())
            });
        }
        return exts;
    }

    /**
     * Does nothing beyond a message when a certificate with myId already exists. Otherwise it
     * finds the key pair by id, takes a label from -label or from the public key's CKA_LABEL,
     * makes a self-signed certificate with that label as common name and stores it under the same
     * id and label.
     */
    private void generateCertificate(Session s) throws Exception
    {
        Attribute[] certId =
        {
            new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE),
            new Attribute(Attribute.CKA_ID, myId)
        };
        // The search template includes CKA_ID with myId, so without -id the search is made with a
        // null id value.
        s.findObjectsInit(certId);
        ObjectHandle[] handles = s.findObjects();
        if (handles == null || handles.length == 0)
        {
            ObjectHandle[] keyHandles = Pkcs11Util.findKeyPairHandles(s, myId);

            PublicKey pubKey = Pkcs11Util.getPublicKeyFromHandle(keyHandles[0]);
            String label = myLabel;
            if (label == null)
            {
                AttributeString keyLabel = new AttributeString(Attribute.CKA_LABEL);
                keyHandles[0].getAttributeValue(new Attribute[]
                {
                    keyLabel
                });
                label = keyLabel.getString();
            }
            // Without any label, the id bytes decoded as UTF-8 become the common name, e.g. a
            // generated id "k..." is used as is.
            String cn = (label != null) ? label : new String(myId, StandardCharsets.UTF_8);
            X509Certificate cert = makeCertificate(pubKey, cn, keyHandles[1]);

            storeCertificate(s, cert, label);

            System.out.println("Certificate created.");
        }
        else
        {
            System.out.println("Certificate already exists!");
        }
    }

    /**
     * Returns every RSA key of one class, whatever its id; the result may be null when findObjects
     * finds nothing.
     */
    private ObjectHandle[] getAllRsaKeys(Session s, boolean priv) throws Pkcs11Exception
    {
        Attribute[] searchTemplate =
        {
            new AttributeInteger(Attribute.CKA_CLASS, priv ? Attribute.CKO_PRIVATE_KEY : Attribute.CKO_PUBLIC_KEY),
            new AttributeInteger(Attribute.CKA_KEY_TYPE, Attribute.CKK_RSA)
        };
        s.findObjectsInit(searchTemplate);
        return s.findObjects();
    }

    /**
     * Two passes are needed: the first gives ids to private keys without one, and the second
     * catches public keys without an id whose private partner already had an id and was therefore
     * skipped in the first pass.
     */
    private void pairRsaKeys(Session s) throws Pkcs11Exception
    {
        System.out.println("Trying to pair RSA keys without CKA_ID...");
        System.out.println("Starting with private keys, pairing with public keys");
        pairKeyWith(s, true);
        System.out.println("Then doing public keys, pairing with private keys");
        pairKeyWith(s, false);

        System.out.println(DONE);
    }

    /**
     * For each key of the given class without a CKA_ID, scans the opposite class for a key with
     * the same modulus. A matching candidate without an id gets a fresh id, which is then copied
     * to the key; a candidate with an id passes it to the key.
     */
    private void pairKeyWith(Session s, boolean privat) throws Pkcs11Exception
    {
        SecureRandom r = new SecureRandom();

        ObjectHandle[] keys = getAllRsaKeys(s, privat);
        // Candidates for pairing
        ObjectHandle[] candidates = getAllRsaKeys(s, !privat);
        for (ObjectHandle key : keys)
        {
            Attribute ckaId = new Attribute(Attribute.CKA_ID);
            Attribute ckaModulus = new Attribute(Attribute.CKA_MODULUS);
            key.getAttributeValue(new Attribute[]
            {
                ckaId, ckaModulus
            });
            byte[] id = ckaId.getValue();
            if (id == null)
            {
                byte[] modulus = ckaModulus.getValue();
                System.out.println("\nTrying to pair " + (privat ? "private" : "public") + " key with modulus " + hexAndTrunc(modulus));
                for (ObjectHandle candidate : candidates)
                {
                    ckaId = new Attribute(Attribute.CKA_ID);
                    ckaModulus = new Attribute(Attribute.CKA_MODULUS);
                    candidate.getAttributeValue(new Attribute[]
                    {
                        ckaId, ckaModulus
                    });
                    byte[] candidateId = ckaId.getValue();
                    byte[] candidateModulus = ckaModulus.getValue();
                    // Only the first candidate with an equal modulus is used; the break stops the
                    // scan, so any further duplicates keep their ids.
                    if (Arrays.equals(modulus, candidateModulus))
                    {
                        System.out.println("Success");
                        if (candidateId == null)
                        {
                            id = newId(r);
                            System.out.println("Generating new id: " + ByteArrayUtil.getByteArrayAsString(id));
                            candidate.setAttributeValue(new Attribute[]
                            {
                                new Attribute(Attribute.CKA_ID, id)
                            });
                        }
                        else
                        {
                            id = candidateId;
                            System.out.println("Setting id of incoming key to that of candidate " + ByteArrayUtil.getByteArrayAsString(id));
                        }
                        key.setAttributeValue(new Attribute[]
                        {
                            new Attribute(Attribute.CKA_ID, id)
                        });
                        break;
                    }
                }
            }
        }
    }

    /**
     * SHA-1 of the bytes as hex, used as a short fingerprint in listings; null gives "<NULL>"
     * instead of an exception.
     */
    private String getHashOf(byte[] data) throws NoSuchAlgorithmException
    {
        if (data == null)
        {
            return "<NULL>";
        }
        return HexConv.toHexString(MessageDigest.getInstance(SHA_1).digest(data));
    }

    /**
     * A null pattern matches anything, while a null source matches nothing but a null pattern;
     * otherwise it is a case-insensitive substring test.
     */
    private boolean containsIgnoreCase(String searchFor, String sourceStr)
    {
        if (searchFor == null)
        {
            return true;
        }
        else if (sourceStr == null)
        {
            return false;
        }
        return sourceStr.toLowerCase(Locale.ENGLISH).contains(searchFor.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Finds all objects of one class, or of every class for ANY_OBJECT, and groups those passing
     * the -id and -label filters under their id string. It returns null when the token holds no
     * such objects, and an empty map when objects exist but none pass the filters; callers report
     * these two cases differently.
     */
    private Map<String, List<ObjectHandle>> getAllObjects(Session s, int objectClass) throws Pkcs11Exception
    {
        Attribute[] searchTemplate = new Attribute[0];
        if (objectClass != ANY_OBJECT)
        {
            searchTemplate = new Attribute[]
            {
                new AttributeInteger(Attribute.CKA_CLASS, objectClass)
            };
        }
        s.findObjectsInit(searchTemplate);
        ObjectHandle[] objects = s.findObjects();
        if (objects == null || objects.length == 0)
        {
            return null;
        }
        String idString = myId != null ? ByteArrayUtil.getByteArrayAsString(myId) : null;
        Map<String, List<ObjectHandle>> sorter = new HashMap<>();

        for (ObjectHandle object : objects)
        {
            Attribute ckaId = new Attribute(Attribute.CKA_ID);
            AttributeString ckaLabel = new AttributeString(Attribute.CKA_LABEL);
            try
            {
                object.getAttributeValue(new Attribute[]
                {
                    ckaId, ckaLabel
                });
            }
            catch (Pkcs11Exception e)
            {
                // Objects that cannot report CKA_ID or CKA_LABEL are skipped; any other error
                // aborts the whole search.
                if (e.getCode() == Pkcs11.CKR_ATTRIBUTE_TYPE_INVALID)
                {
                    continue;
                }
                throw e;
            }
            String id = ByteArrayUtil.getByteArrayAsString(ckaId.getValue());
            // Both filters are case-insensitive substring tests, so -id k1 also selects an object
            // whose id string is "K12"; deleteObjects then looks up the exact id key.
            if (containsIgnoreCase(idString, id) && containsIgnoreCase(myLabel, ckaLabel.getString()))
            {
                List<ObjectHandle> objectList = sorter.get(id);
                if (objectList == null)
                {
                    objectList = new ArrayList<>();
                    sorter.put(id, objectList);
                }
                objectList.add(object);
            }
        }
        return sorter;
    }

    /**
     * Loads the library named by -libname on first use and keeps the instance.
     */
    private Pkcs11 getPkcs11() throws Pkcs11Exception
    {
        if (myPkcs11 == null)
        {
            myPkcs11 = new Pkcs11(myPkcs11Lib);
        }
        return myPkcs11;
    }

    /**
     * Opens a read-write session only when none is cached or the cached one was closed, so every
     * action in a run shares one login.
     */
    private Session getSession() throws Pkcs11Exception
    {
        if (mySession == null || !mySession.isOpen())
        {
            mySession = initSession(false);
        }

        return mySession;
    }

    /**
     * Picks the slot, opens the session, clears any earlier login and logs in when a PIN or a PIN
     * pad is available. A read-only request is turned into read-write when -rwonly cleared
     * myCanLoginReadOnly. Without a slot it uses the first entry of getSlots(false) and prints a
     * warning.
     */
    protected Session initSession(boolean readOnly) throws Pkcs11Exception
    {
        // If this device doesn't support opening read-only session
        // then automatically change to the RW mode
        readOnly &= myCanLoginReadOnly;

        Pkcs11 p11 = getPkcs11();
        if (mySlot < 0)
        {
            int[] slots = p11.getSlots(false);
            if (slots == null || slots.length == 0)
            {
                throw new Pkcs11Exception("No empty slots");
            }
            if (mySlot < 0)
            {
                mySlot = slots[0];
                System.out.println("Warning: No slot defined, trying slot #" + (mySlot));
            }
        }

        Session s = new Session(p11, mySlot);
        if (readOnly)
        {
            s.open();
        }
        else
        {
            s.openRw();
        }
        try
        {
            // Logs out first so a token still logged in from an earlier session accepts the new
            // login; errors are ignored, for example when no user is logged in.
            s.logout();
        }
        catch (Pkcs11Exception e)
        {
            ;
        }

        // -nopinpad makes the tool act as if the device had no pin pad. Login happens when a PIN
        // was given or a pin pad is present, and no login is attempted when neither applies.
        boolean hasPinPad = !myIgnorePinPad && s.hasPinPad();
        if (myPin != null && hasPinPad)
        {
            System.out.println("Warning: Device claims to have a pin pad, but you have supplied a pin.");
            System.out.println("         To get rid of this warning, run without setting the option -pin.");
            System.out.println("         To login with the supplied pin, add the argument -nopinpad");
        }

        if (myPin != null || hasPinPad)
        {
            try
            {
                s.login(myPin, myLoginAsSo, myIgnorePinPad);
            }
            catch (Exception e)
            {
                // A failed login closes the new session before rethrowing, so the caller never
                // receives a half-opened session.
                s.closeSilent();
                throw e;
            }
        }

        return s;
    }

    /**
     * True as soon as any one of the listed switches is present; false for an empty list.
     */
    private boolean hasAnyOf(CommandLine cmd, List<String> commands)
    {
        for (String command : commands)
        {
            if (cmd.containsSwitch(command))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Exit code 0 means success and 1 means any error, as returned by run.
     */
    public static void main(String[] args)
    {
        HardwareTokenSetup hw = new HardwareTokenSetup();
        int rc = hw.run(args);
        System.exit(rc);
    }

    /**
     * Parses and checks the switches, registers providers, sets the fields, opens a session and
     * runs the first action that matches in a fixed order: list, remove, gendsa, genec, genrsa,
     * gencert, genkey, pairkeys, genreq, export, import, setcert. Every exception is caught,
     * printed with the failed step and turned into return code 1; the session is always closed.
     */
    public int run(String[] args)
    {
        CommandLine.useMinusSyntax();
        CommandLine cmd;

        try
        {
            cmd = new CommandLine(args, ALLOWED_SWITCHES);
        }
        catch (SwitchUnknownException e)
        {
            System.out.println("Invalid command option: " + e.getOffending());
            return 1;
        }

        // No arguments, -h or -help print the usage text and count as a failure.
        if (0 == args.length || cmd.containsSwitch("help") || cmd.containsSwitch("h"))
        {
            usage();
            return 1;
        }

        // BouncyCastle is added only when no provider named "BC" is registered, so repeated calls
        // do not stack it.
        if (null == Security.getProvider("BC"))
        {
            try
            {
                Security.addProvider(new BouncyCastleProvider());
            }
            catch (Exception e)
            {
                //Ensure we fail later when using the BC provider and not here
            }
        }
        // ID2 and NexusProvider are appended on every call, after any providers already
        // registered.
        Security.addProvider(new ID2());
        Security.addProvider(new NexusProvider());
        myCommandLine = cmd;
        myProviderName = cmd.get("provider");

        String libName = cmd.get("libname");
        if (libName == null)
        {
            System.out.println("Option -libname is required.");
            return 1;
        }

        setPkcs11Lib(libName);
        // An id starting with "0x" is parsed as hex, e.g. "0x0102" gives the bytes 01 02; any
        // other value is taken as its UTF-8 bytes.
        if (cmd.containsSwitch(ID))
        {
            String id = cmd.get(ID);
            setId(id.startsWith("0x") ? HexConv.toByteArray(id.substring(2)) : id.getBytes(StandardCharsets.UTF_8));
        }
        else if (hasAnyOf(cmd, theGenerateIdCommmands))
        {
            if (cmd.containsSwitch("noid"))
            {
                System.out.println("We don't set an id at all");
            }
            else
            {
                // newId yields ASCII letters and digits only, so decoding them as ISO-8859-1
                // prints them unchanged.
                byte[] dataId = newId();
                System.out.println("Using generated id: " + new String(dataId, StandardCharsets.ISO_8859_1));
                setId(dataId);
            }
        }
        // Defaults to "user"; any value other than "user" or "so", in any letter case, stops the
        // run before a session is opened.
        String login = cmd.get("login", "user");
        boolean soLogin = login.equalsIgnoreCase("so");
        if (!soLogin && !login.equalsIgnoreCase("user"))
        {
            System.out.println("Error: illegal argument to login option (must be \"user\" or \"so\")");
            return 1;
        }
        setLoginAsSo(soLogin);
        setLabel(cmd.get(LABEL));
        setPin(cmd.get("pin"));
        setIgnorePinPad(cmd.containsSwitch("nopinpad"));
        setExtractable(cmd.containsSwitch("extractable"));
        boolean forceFlag = cmd.containsSwitch("force");
        setCanLoginReadOnly(!cmd.containsSwitch("rwonly"));

        Session s = null;
        String failedToWhat = null;
        try
        {
            failedToWhat = "parse slot#";
            // The slot value defaults to "-1", meaning none chosen. This is the first call that
            // loads the library, so setPkcs11Lib must already have run.
            setSlot(Pkcs11Util.getSlot(getPkcs11(), cmd.get("slot", "-1")));

            if (cmd.containsSwitch(EXPONENT))
            {
                failedToWhat = "parse exponent";
                setPublicExp(new BigInteger(cmd.get(EXPONENT)).toByteArray());
            }
            setShowModulus(cmd.containsSwitch("showmod"));
            // We want the list action as the default action
            boolean isListCmd = cmd.containsSwitch(LIST) || !hasAnyOf(cmd, theActionCommmands);
            if (isListCmd && mySlot < 0)
            {
                failedToWhat = "list slot contents";
                printSlotInfo();
                System.out.println(DONE);
                return 0;
            }

            failedToWhat = "open a session";
            // The one session that all the actions below share; run's finally closes it.
            s = getSession();

            if (isListCmd && mySlot >= 0)
            {
                failedToWhat = "list slot contents";
                printSlotContents(s);
            }
            else if (cmd.containsSwitch(REMOVE) ||
                cmd.containsSwitch(REMOVEALL) ||
                cmd.containsSwitch(REMOVECERTS))
            {
                failedToWhat = "remove PKCS#11 objects";
                // -removecerts limits deletion to certificates; -remove and -removeall cover every
                // class, and -removeall without an id removes all groups.
                int clazz = cmd.containsSwitch(REMOVECERTS) ? Attribute.CKO_CERTIFICATE : ANY_OBJECT;
                deleteObjects(s, clazz, cmd.containsSwitch(REMOVEALL));
            }
            else if (cmd.containsSwitch(GENDSA))
            {
                // "-gendsa" alone gives 1024 bits and the default subprime; "-gendsa 2048:224"
                // sets both lengths.
                String keyLen = cmd.get(GENDSA);
                if (isEmpty(keyLen))
                {
                    keyLen = "1024";
                }
                setKeyLength(keyLen);
                System.out.println("Generating DSA key pair...");
                failedToWhat = "generate DSA key pair";
                generateKeyPair(s, Mechanism.CKM_DSA_KEY_PAIR_GEN, forceFlag);
            }
            else if (cmd.containsSwitch(GENEC))
            {
                String curve = cmd.get(GENEC);
                if (isEmpty(curve))
                {
                    curve = Oid.theBrainpoolP256r1.getName();
                }
                setNamedCurve(curve);
                // If '-derive' is not specified, we will default to adding '-sign' and '-verify'
                myKeyDerive = cmd.containsSwitch("derive");
                myKeySign = !myKeyDerive || cmd.containsSwitch(SIGN) || cmd.containsSwitch(VERIFY);
                failedToWhat = "generate EC key pair";
                System.out.println("Generating EC key pair...");
                generateKeyPair(s, Mechanism.CKM_EC_KEY_PAIR_GEN, forceFlag);
            }
            else if (cmd.containsSwitch(GENRSA))
            {
                String keyLen = cmd.get(GENRSA);
                if (isEmpty(keyLen))
                {
                    keyLen = "1024";
                }
                setKeyLength(keyLen);
                // Each pair of switches turns on one capability for both halves; giving none of
                // them turns on all three, so a plain "-genrsa" key can encrypt, sign and wrap.
                myKeyCrypt = cmd.containsSwitch("decrypt") || cmd.containsSwitch("encrypt");
                myKeySign = cmd.containsSwitch(SIGN) || cmd.containsSwitch(VERIFY);
                myKeyWrap = cmd.containsSwitch("unwrap") || cmd.containsSwitch("wrap");
                if (!myKeyCrypt && !myKeySign && !myKeyWrap)
                {
                    myKeyWrap = myKeySign = myKeyCrypt = true;
                }
                System.out.println("Generating RSA key pair...");

                failedToWhat = "generate RSA key pair";
                generateKeyPair(s, Mechanism.CKM_RSA_PKCS_KEY_PAIR_GEN, forceFlag);
            }
            else if (cmd.containsSwitch(GENCERT))
            {
                failedToWhat = "generate certificate";
                generateCertificate(s);
            }
            else if (cmd.containsSwitch(GENKEY))
            {
                // The value is upper-cased first, so "aes-128" and "AES-128" both give 128 bits;
                // any AES size other than 128, 192 or 256 returns 1 without generating anything.
                String keyType = cmd.get(GENKEY).toUpperCase(Locale.ENGLISH);
                if (keyType.equals("DES3"))
                {
                    System.out.println("Generating DES3 key...");
                    failedToWhat = "generate DES3 key";
                    generate3DesKey(s, forceFlag);
                }
                else if (keyType.startsWith("AES"))
                {
                    int keySize;
                    if (keyType.equalsIgnoreCase("AES") || keyType.equalsIgnoreCase("AES-256"))
                    {
                        keySize = 256;
                    }
                    else if (keyType.equalsIgnoreCase("AES-192"))
                    {
                        keySize = 192;
                    }
                    else if (keyType.equalsIgnoreCase("AES-128"))
                    {
                        keySize = 128;
                    }
                    else
                    {
                        System.out.println("Unknown AES key size. Use 'AES[-keysize]' e.g 'AES-128'.");
                        return 1;
                    }
                    System.out.println("Key size: " + keySize);
                    System.out.println("Generating AES key...");
                    failedToWhat = "generate AES key";
                    generateAesKey(s, forceFlag, keySize);
                }
                else
                {
                    System.out.println("Error: DES3 and AES is supported in key generation");
                    System.out.println("Use '-genkey DES3' or '-genkey AES[-keysize]'");
                    return 1;
                }
            }
            else if (cmd.containsSwitch(PAIRKEYS))
            {
                pairRsaKeys(s);
            }
            else if (cmd.containsSwitch(GENREQ))
            {
                String req = null;
                // The request is written to certreq.txt unless -file names another file; an
                // existing file is overwritten.
                String reqFile = cmd.get("file", "certreq.txt");
                try
                {
                    String dn = cmd.get(GENREQ);
                    Name subjectDN = Rfc1779.toDn(dn);

                    String keyUsage = cmd.get(KEYUSAGE);
                    System.out.println("Generating PKCS#10 request...");
                    Pkcs10 p10 = generatePkcs10(s, subjectDN, keyUsage);

                    req = p10.toStringInPemFormat();
                    System.out.println("Saving request to file: " + reqFile);
                    writeFile(req.getBytes(StandardCharsets.ISO_8859_1), reqFile);
                }
                catch (AsnException ae)
                {
                    // Each catch records the failed step and rethrows, so the outer catch prints
                    // the message and returns 1.
                    failedToWhat = "parse subject DN";
                    throw ae;
                }
                catch (Pkcs11Exception pe)
                {
                    failedToWhat = "generate PKCS#10 request";
                    throw pe;
                }
                catch (SignatureException se)
                {
                    failedToWhat = "generate PKCS#10 signature";
                    throw se;
                }
                catch (IOException ie)
                {
                    // Show the request on screen, so we can still work with it even if storing failed
                    System.out.println("Generated request:");
                    System.out.println(req);
                    failedToWhat = "generate request file";
                    throw ie;
                }
            }
            else if (cmd.containsSwitch(EXPORT))
            {
                failedToWhat = "Export certificate";
                // The key filters from -id and -label also narrow which certificates are exported.
                exportCertificate(mySession);
            }
            else if (cmd.containsSwitch(IMPORT))
            {
                String fileName = cmd.get(IMPORT);
                failedToWhat = "read token file: " + fileName;
                String password = cmd.get("password");
                // A bare -import, which leaves the value "true", and a missing -password are both
                // rejected before the file is read.
                if ("true".equalsIgnoreCase(fileName))
                {
                    throw new IOException("Missing token file");
                }
                if (password == null)
                {
                    throw new IOException("Missing token password");
                }

                importPkcs12(s, fileName, password);
            }
            else if (cmd.containsSwitch(SETCERT))
            {
                String fileName = cmd.get(SETCERT);
                failedToWhat = "read cert from file " + fileName;
                System.out.println("Reading certificate from file: " + fileName);
                X509CertificateImpl cert = new X509CertificateImpl(readFile(fileName));

                System.out.println("Storing certificate...");
                failedToWhat = "store certificate";
                // With -replace, certificates already under the key's id (or label) are deleted
                // after the new one is stored.
                boolean replaceOldCerts = cmd.containsSwitch("replace");
                storeCertificate(s, cert, replaceOldCerts);
            }

            System.out.println(DONE);

        }
        catch (Exception e)
        {
            System.out.println("Error: Failed to " + failedToWhat + ": " + e);
            e.printStackTrace();
            return 1;
        }
        finally
        {
            if (s != null)
            {
                s.closeSilent();
            }
        }
        return 0;
    }

    /**
     * CKA_VALUE_LEN is given in bytes, so 256 bits become 32, 192 become 24 and 128 become 16;
     * like the DES3 path, it checks the id first through isUnique.
     */
    private void generateAesKey(Session s, boolean overWriteOldInfo, int keySize) throws Pkcs11Exception
    {
        isUnique(s, overWriteOldInfo);

        List<Attribute> keyTemplate = getSymmetricKeyTemplate();
        keyTemplate.add(new AttributeInteger(Attribute.CKA_VALUE_LEN, keySize / 8));

        Attribute[] arr = keyTemplate.toArray(new Attribute[keyTemplate.size()]);
        s.generateKey(Mechanism.CKM_AES_KEY_GEN, arr);
    }

    /**
     * Secret keys are built as private objects, so they are sensitive unless -extractable is
     * given, and they are always allowed to encrypt, decrypt, wrap and unwrap.
     */
    private List<Attribute> getSymmetricKeyTemplate()
    {
        List<Attribute> template = new ArrayList<>();

        addCommonAttributes(true, template);
        addLabelAttribute(DEFAULT_KEY_LABEL, template);
        template.add(new AttributeBoolean(Attribute.CKA_ENCRYPT, true));
        template.add(new AttributeBoolean(Attribute.CKA_DECRYPT, true));
        template.add(new AttributeBoolean(Attribute.CKA_WRAP, true));
        template.add(new AttributeBoolean(Attribute.CKA_UNWRAP, true));
        return template;
    }

    /**
     * Searches for every object, of any class, with myId; without the force flag the first hit
     * aborts, and with it each hit, including certificates under that id, is destroyed.
     */
    private void isUnique(Session s, boolean overWriteOldInfo) throws Pkcs11Exception
    {
        Attribute[] searchTemplate =
        {
            new Attribute(Attribute.CKA_ID, myId)
        };

        s.findObjectsInit(searchTemplate);
        ObjectHandle[] objects = s.findObjects();
        for (int i = 0; objects != null && i < objects.length; i++)
        {
            if (!overWriteOldInfo)
            {
                throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "Found existing key objects with same ID");
            }
            else
            {
                objects[i].destroy();
            }
        }
    }

    public void setShowModulus(boolean value)
    {
        showModulus = value;
    }

    /**
     * Fills seven random bytes, turns bytes 1 to 6 into ASCII digits or letters and sets byte 0 to
     * 'k'. Each byte keeps its low six bits plus 48, giving 48 to 111. Values above '9' are moved
     * up 7, and results from 91 to 116 are moved up 6 more. For example, 0x05 gives '5', 0x0A
     * gives 58+7 = 'A', and 0x24 gives 84+7+6 = 'a'.
     */
    static protected byte[] newId(Random r)
    {
        byte[] dataId = new byte[7];
        r.nextBytes(dataId);

        // Map the random bytes to digits and letters
        for (int i = 1; i < 7; i++)
        {
            dataId[i] = (byte)((dataId[i] & 0x3f) + 48);
            if (dataId[i] > 57)
            {
                dataId[i] += 7;
            }
            if (dataId[i] > 90 && dataId[i] <= (90 + 26))
            {
                dataId[i] += 6;
            }
        }
        // Generated ids always start with 'k'
        dataId[0] = 'k';
        return dataId;
    }

    /**
     * Uses SecureRandom; the static overload accepts any Random.
     */
    protected byte[] newId()
    {
        return newId(new SecureRandom());
    }

    /**
     * Builds a self-signed X.509 certificate with issuer and subject both "cn=<commonName>",
     * serial number 1 and a ten-year validity starting now. It has an optional key-usage extension
     * from -keyusage and an optional -signalg algorithm, and it is signed with the token's private
     * key.
     */
    private X509Certificate makeCertificate(PublicKey pubKey, String commonName, ObjectHandle hPrivKey) throws AsnException, Pkcs11Exception
    {
        PublicKeyInfo keyInfo = getPublicKeyInfo(pubKey);
        PrivateKeyImpl privKey = PrivateKeyImpl.getInstance(hPrivKey);
        if (privKey == null)
        {
            throw new IllegalArgumentException("Key not supported: " + keyInfo.getAlgorithmId());
        }
        String signAlgId = myCommandLine.get(SIGNALG);
        String keyUsage = myCommandLine.get(KEYUSAGE);

        X509CertificateImpl cert = new X509CertificateImpl();
        // The serial number is fixed, so every certificate this tool creates has serial 1.
        cert.setSerialNumber(new AsnInteger(1L));
        if (signAlgId != null)
        {
            cert.setAlgorithmId(AlgorithmId.getAlgorithmId(signAlgId));
        }
        long notBefore = System.currentTimeMillis();
        // Valid for ten years of 365.25 days
        long notAfter = notBefore + 315576000000L;

        cert.setValidity(new Validity(new AsnTime(new Date(notBefore)), new AsnTime(new Date(notAfter))));
        cert.setPublicKeyInfo(keyInfo);
        if (keyUsage != null)
        {
            cert.setExtensions(keyUsageExtension(privKey, keyUsage));
        }
        try
        {
            // Falls back to the label and then to the id's string form when no common name is
            // passed.
            if (commonName == null)
            {
                commonName = myLabel != null ? myLabel : ByteArrayUtil.getByteArrayAsString(myId);
            }
            Name name = new Name("cn=" + commonName);

            cert.setIssuer(name);
            cert.setSubject(name);
            signCertificate(cert, privKey);

            return cert;
        }
        catch (Exception e)
        {
            // Any failure while naming or signing is rethrown as a Pkcs11Exception carrying only
            // the original exception's text.
            throw new Pkcs11Exception(e.toString());
        }
    }

    /**
     * Signs through the library certificate class with the provider chosen by -provider.
     */
    protected void signCertificate(X509CertificateImpl cert, PrivateKeyImpl privKey) throws AsnException, GeneralSecurityException
    {
        cert.sign(privKey, myProviderName);
    }

    /**
     * For each slot in ascending order it sets mySlot, opens a read-only session (read-write under
     * -rwonly) and prints the token label. A slot that fails is reported and skipped, and each
     * session is closed before the next.
     */
    private void printSlotInfo() throws Pkcs11Exception
    {
        Pkcs11 p11 = getPkcs11();
        int[] slots = p11.getSlots(false);
        Arrays.sort(slots);
        for (int slot : slots)
        {
            mySlot = slot;
            Session s = null;
            try
            {
                s = initSession(true);
                // initSession logs in here too when a PIN or PIN pad is available, so the summary
                // runs through the same login path as the actions.
                System.out.println("Slot: " + s.getSlotId() + ", Token: " + s.getTokenInfo().label());
            }
            catch (Pkcs11Exception e)
            {
                System.out.println("    <LIST OF SLOT " + mySlot + " FAILED> " + e.getMessage());
            }
            finally
            {
                if (s != null)
                {
                    s.close();
                }
            }
        }
        System.out.println();
    }

    /**
     * Prints each id group from getAllObjects and one line per object, with details that depend on
     * its class. For certificates this is the subject, issuer, validity, key usage and hashes; for
     * public keys the size or curve and hash plus operations; for private keys the type and
     * operations, and the modulus under -showmod; for secret keys the type and label.
     */
    private void printSlotContents(Session s) throws Pkcs11Exception
    {
        System.out.println();
        System.out.println("Slot: " + s.getSlotId() + ", Token: " + s.getTokenInfo().label());

        Map<String, List<ObjectHandle>> sorter = getAllObjects(s, ANY_OBJECT);
        if (sorter == null)
        {
            System.out.println("    <empty>");
            return;
        }
        if (sorter.isEmpty())
        {
            System.out.println("    <not found>");
            return;
        }
        for (String id : sorter.keySet())
        {
            System.out.println("  ID: " + id);
            for (ObjectHandle obj : sorter.get(id))
            {
                AttributeInteger ckaClass = new AttributeInteger(Attribute.CKA_CLASS);
                Attribute ckaId = new Attribute(Attribute.CKA_ID);
                obj.getAttributeValue(new Attribute[]
                {
                    ckaClass, ckaId
                });
                String str = "     ";
                String info = "";
                int classType = ckaClass.getInt();
                switch (classType)
                {
                    case Attribute.CKO_DATA:
                        str += "Data";
                        break;
                    case Attribute.CKO_CERTIFICATE:
                        str += "Certificate";
                        try
                        {
                            AttributeInteger ckaCert = new AttributeInteger(Attribute.CKA_CERTIFICATE_TYPE);
                            Attribute ckaValue = new Attribute(Attribute.CKA_VALUE);
                            obj.getAttributeValue(new Attribute[]
                            {
                                ckaCert, ckaValue
                            });

                            // Only X.509 certificates are parsed; other certificate types show
                            // just their label.
                            if (ckaCert.getInt() == Attribute.CKC_X_509)
                            {
                                try
                                {
                                    byte[] value = ckaValue.getValue();
                                    X509CertificateImpl cert = new X509CertificateImpl(value);
                                    // -all prints the full text of the certificate instead of the
                                    // short summary.
                                    if (myCommandLine.containsSwitch("all"))
                                    {
                                        info = cert.toString();
                                    }
                                    else
                                    {
                                        info = "\t Subject DN: " + cert.getSubjectDN().getName() +
                                            "\n\t Issuer  DN: " + cert.getIssuerDN().getName() +
                                            "\n\t Validity From: " + new AsnTime(cert.getNotBefore()) + "  To: " + new AsnTime(cert.getNotAfter()) +
                                            "\n\t Key Usage: " + new KeyUsage(cert.getKeyUsage()) +
                                            "\n\t Public Key hash:  " + getHashOf(cert.getPublicKeyInfo().getEncoded()) +
                                            "\n\t Certificate hash: " + getHashOf(value);
                                    }
                                }
                                catch (Exception e)
                                {
                                    info = "\t <Error; failed to read certificate data>";
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // A certificate whose type or value cannot be read is listed with its
                            // label only.
                            ;
                        }
                        info += getLabel(obj);
                        break;
                    case Attribute.CKO_PUBLIC_KEY:
                        int keyType = getKeyType(obj);
                        if (keyType == Attribute.CKK_RSA)
                        {
                            str += "Public RSA Key";
                            info = getPublicRsaKeyInfo(obj);
                        }
                        else if (keyType == Attribute.CKK_EC)
                        {
                            str += "Public EC Key";
                            info = getPublicEccKeyInfo(obj);
                        }
                        else if (keyType == Attribute.CKK_DSA)
                        {
                            str += "Public DSA Key";
                            info = getPublicDsaKeyInfo(obj);
                        }
                        else
                        {
                            str += "Unsupported public key type: " + keyType;
                        }
                        info += getLabel(obj) + getPublicKeyOperations(obj);
                        break;
                    case Attribute.CKO_PRIVATE_KEY:
                        keyType = getKeyType(obj);
                        if (keyType == Attribute.CKK_RSA)
                        {
                            str += "Private RSA Key";
                            // The modulus is shown only under -showmod, cut by hexAndTrunc.
                            if (showModulus)
                            {
                                Attribute modulus = new Attribute(Attribute.CKA_MODULUS);
                                obj.getAttributeValue(new Attribute[]
                                {
                                    modulus
                                });
                                info = "\t modulus: " + hexAndTrunc(modulus.getValue());
                            }
                        }
                        else if (keyType == Attribute.CKK_EC)
                        {
                            str += "Private EC Key";
                        }
                        else if (keyType == Attribute.CKK_DSA)
                        {
                            str += "Private DSA Key";
                        }
                        // Private key operations are appended to the heading line itself, not to
                        // the detail text.
                        str += getPrivateKeyOperations(obj);
                        break;
                    case Attribute.CKO_SECRET_KEY:
                        str += "Secret Key";
                        AttributeInteger ckaKey = new AttributeInteger(Attribute.CKA_KEY_TYPE);
                        AttributeString ckaLabel = new AttributeString(Attribute.CKA_LABEL);
                        // Secret keys of other types, or with unreadable attributes, print only
                        // the heading.
                        try
                        {
                            obj.getAttributeValue(new Attribute[]
                            {
                                ckaKey, ckaLabel
                            });
                            keyType = ckaKey.getInt();
                            if (keyType == Attribute.CKK_DES3)
                            {
                                info += "\t Key type: DES3";
                            }
                            else if (keyType == Attribute.CKK_DES)
                            {
                                info += "\t Key type: DES";
                            }
                            else if (keyType == Attribute.CKK_RC2)
                            {
                                info += "\t Key type: RC2";
                            }
                            else if (keyType == Attribute.CKK_AES)
                            {
                                info += "\t Key type: AES";
                            }
                            String label = ckaLabel.getString();
                            if (label != null)
                            {
                                info += "\n\t Label: " + label;
                            }
                        }
                        catch (Exception e)
                        {
                            ;
                        }
                        break;
                    default:
                        str += "Other";
                        break;
                }
                System.out.println(str);
                if (!info.isEmpty())
                {
                    System.out.println(info);
                }
            }
        }
    }

    /**
     * Returns "\n\t Label: ..." or "" when the label is missing or unreadable, so callers can
     * append it unconditionally.
     */
    private String getLabel(ObjectHandle obj)
    {
        String info = "";
        try
        {
            AttributeString ckaLabel = new AttributeString(Attribute.CKA_LABEL);
            obj.getAttributeValue(new Attribute[]
            {
                ckaLabel
            });
            String label = ckaLabel.getString();
            if (label != null)
            {
                info = "\n\t Label: " + label;
            }
        }
        catch (Exception e)
        {
            ;
        }
        return info;
    }

    /**
     * Reports the modulus bit length and a SHA-1 hash of the encoded key; any failure becomes a
     * one-line message instead of aborting the listing.
     */
    private String getPublicRsaKeyInfo(ObjectHandle obj)
    {
        try
        {
            RsaPublicKeyX509 pubKey = Pkcs11Util.getPublicRsaKey(obj);
            return String.format(Locale.ENGLISH, "\t Key length: %s bits%n\t SHA-1 hash: %s",
                pubKey.getModulus().bitLength(),
                getHashOf(pubKey.getEncoded()));
        }
        catch (Exception e)
        {
            return COULD_NOT_RETRIEVE_KEY + e;
        }
    }

    private String getPublicEccKeyInfo(ObjectHandle obj)
    {
        try
        {
            EccPublicKeyX509 pubKey = Pkcs11Util.getPublicEcKey(obj);
            return String.format(Locale.ENGLISH, "\t Named curve: %s%n\t SHA-1 hash: %s",
                pubKey.getNamedCurve(),
                getHashOf(pubKey.getEncoded()));
        }
        catch (Exception e)
        {
            return COULD_NOT_RETRIEVE_KEY + e;
        }
    }

    private String getPublicDsaKeyInfo(ObjectHandle obj)
    {
        try
        {
            DsaPublicKeyX509 pubKey = Pkcs11Util.getPublicDsaKey(obj);
            return String.format(Locale.ENGLISH, "\t Key (prime:subprime) length: %s:%s bits%n\t SHA-1 hash: %s",
                pubKey.getParams().getP().bitLength(),
                pubKey.getParams().getQ().bitLength(),
                getHashOf(pubKey.getEncoded()));
        }
        catch (Exception e)
        {
            return COULD_NOT_RETRIEVE_KEY + e;
        }
    }

    /**
     * Reads the boolean attributes in one call and joins the names of those that are true, e.g.
     * sign and unwrap give "\n\t Operations: <sign>, <unwrap>" using typeName. No true flag gives
     * "", and a read failure gives the exception message.
     */
    private String getOperations(ObjectHandle obj, AttributeBoolean[] operations)
    {
        try
        {
            obj.getAttributeValue(operations);
            StringBuilder sb = new StringBuilder();
            String delim = "\n\t Operations: ";
            for (AttributeBoolean op : operations)
            {
                if (op.getBool())
                {
                    sb.append(delim).append(op.typeName());
                    delim = ", ";
                }
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
    }

    private String getPrivateKeyOperations(ObjectHandle obj)
    {
        return getOperations(obj, new AttributeBoolean[]
        {
            new AttributeBoolean(Attribute.CKA_DERIVE),
            new AttributeBoolean(Attribute.CKA_DECRYPT),
            new AttributeBoolean(Attribute.CKA_SIGN),
            new AttributeBoolean(Attribute.CKA_SIGN_RECOVER),
            new AttributeBoolean(Attribute.CKA_UNWRAP)
        });
    }

    private String getPublicKeyOperations(ObjectHandle obj)
    {
        return getOperations(obj, new AttributeBoolean[]
        {
            new AttributeBoolean(Attribute.CKA_DERIVE),
            new AttributeBoolean(Attribute.CKA_ENCRYPT),
            new AttributeBoolean(Attribute.CKA_VERIFY),
            new AttributeBoolean(Attribute.CKA_VERIFY_RECOVER),
            new AttributeBoolean(Attribute.CKA_WRAP)
        });
    }

    /**
     * Throws when the object has no readable CKA_KEY_TYPE, which aborts the whole listing.
     */
    private int getKeyType(ObjectHandle obj) throws Pkcs11Exception
    {
        AttributeInteger keyType = new AttributeInteger(Attribute.CKA_KEY_TYPE);
        obj.getAttributeValue(new Attribute[]
        {
            keyType
        });
        return keyType.getInt();
    }

    public void setCanLoginReadOnly(boolean newCanLoginReadOnly)
    {
        myCanLoginReadOnly = newCanLoginReadOnly;
    }

    public void setId(byte[] newId)
    {
        myId = newId;
    }

    public void setIgnorePinPad(boolean b)
    {
        myIgnorePinPad = b;
    }

    /**
     * Accepts ':' or '/' as separator: "2048" sets only the key length, and "2048:224" or
     * "2048/224" also set the subprime length. A non-numeric part throws NumberFormatException.
     */
    public void setKeyLength(String keyLength)
    {
        // Format: "keylength[:subprimelength]"
        String[] lengths = keyLength.split("[:/]");
        myKeyLength = Integer.parseInt(lengths[0]);
        if (lengths.length > 1)
        {
            mySubPrimeLength = Integer.parseInt(lengths[1]);
        }
    }

    public void setNamedCurve(String namedCurve)
    {
        myNamedCurve = namedCurve;
    }

    public void setLabel(String label)
    {
        myLabel = label;
    }

    public void setLoginAsSo(boolean newLoginAsSo)
    {
        myLoginAsSo = newLoginAsSo;
    }

    public void setExtractable(boolean value)
    {
        myIsExtractable = value;
    }

    public void setPin(String newPin)
    {
        myPin = newPin;
    }

    public void setPkcs11(Pkcs11 pkcs11)
    {
        myPkcs11 = pkcs11;
    }

    /**
     * Also tells SlotManager which library to use, so both must point to the same file.
     */
    public void setPkcs11Lib(String newPkcs11Lib)
    {
        myPkcs11Lib = newPkcs11Lib;
        SlotManager.setPkcs11Library(myPkcs11Lib);
    }

    public void setPublicExp(byte[] newPublicExp)
    {
        myPublicExp = newPublicExp;
    }

    public void setSlot(int newSlot)
    {
        mySlot = newSlot;
    }

    /**
     * With an id, the certificate's public key must match the token key with that id byte for
     * byte. Without an id, only RSA certificates are accepted and the key is found by modulus,
     * which also supplies myId. The label comes from -label or the key, and with deleteOldCerts
     * the existing certificates are removed after the new one is stored.
     */
    private void storeCertificate(Session s, X509Certificate cert, boolean deleteOldCerts) throws Pkcs11Exception, CertificateException
    {
        PublicKey certPublKey = cert.getPublicKey();
        ObjectHandle keyHandle;
        if (myId != null)
        {
            Attribute idAttr = new Attribute(Attribute.CKA_ID, myId);
            ObjectHandle[] keys = Pkcs11Util.findKeyPairHandles(s, idAttr);
            keyHandle = keys[0];
            PublicKey p11PublKey = Pkcs11Util.getPublicKeyFromHandle(keyHandle);
            if (certPublKey instanceof RSAPublicKey)
            {
                RSAPublicKey rsa = (RSAPublicKey) certPublKey;
                // RSA keys are re-encoded with the library's own class so that both sides of the
                // comparison come from the same encoder.
                certPublKey = new RsaPublicKeyX509(rsa.getModulus(), rsa.getPublicExponent());
            }
            if (!Arrays.equals(p11PublKey.getEncoded(), certPublKey.getEncoded()))
            {
                throw new CertificateException("Certificate public key does not match token public key");
            }
        }
        else
        {
            if (!(certPublKey instanceof RSAPublicKey))
            {
                throw new Pkcs11Exception(Pkcs11.CKR_GENERAL_ERROR, "id is required");
            }
            // The modulus bytes come from Pkcs11Util.toByteArray so they match the form the token
            // stores in CKA_MODULUS.
            byte[] modulus = Pkcs11Util.toByteArray(((RSAPublicKey) certPublKey).getModulus());
            Attribute modulusAttr = new Attribute(Attribute.CKA_MODULUS, modulus);
            ObjectHandle[] keys = Pkcs11Util.findKeyPairHandles(s, modulusAttr);
            keyHandle = keys[0];
            Attribute id = new Attribute(Attribute.CKA_ID);
            keyHandle.getAttributeValue(new Attribute[]
            {
                id
            });
            // Adopting the key's id makes the stored certificate carry the same CKA_ID as its key
            // pair.
            myId = id.getValue();
        }
        if (myLabel == null)
        {
            AttributeString label = new AttributeString(Attribute.CKA_LABEL);
            keyHandle.getAttributeValue(new Attribute[]
            {
                label
            });
            myLabel = label.getString();
        }
        ObjectHandle[] oldCerts = null;
        // The old certificates are queried before the new one is created, so the later deletion
        // cannot remove the certificate just stored.
        if (deleteOldCerts)
        {
            Attribute[] certQuery =
            {
                new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE),
                myId != null ? new Attribute(Attribute.CKA_ID, myId) : new AttributeString(Attribute.CKA_LABEL, myLabel)
            };
            s.findObjectsInit(certQuery);
            oldCerts = s.findObjects();
        }

        // No need to set the label since it is part of the template.
        storeCertificate(s, cert, null);

        if (deleteOldCerts && oldCerts != null && oldCerts.length > 0)
        {
            System.out.println("Deleting " + oldCerts.length + " old certificates");
            for (ObjectHandle oldCert : oldCerts)
            {
                oldCert.destroy();
            }
        }
    }

    private void storeCertificate(Session s, X509Certificate cert, String certLabel) throws Pkcs11Exception, CertificateException
    {
        byte[] data = cert.getEncoded();
        // The cast requires the certificate's subject DN to be the library's Name type, as its
        // certificate classes return.
        byte[] subject = ((Name) cert.getSubjectDN()).getEncoded();

        List<Attribute> tmplist = new ArrayList<>();

        tmplist.add(new AttributeInteger(Attribute.CKA_CLASS, Attribute.CKO_CERTIFICATE));

        addCommonAttributes(false, tmplist);
        // A non-null certLabel becomes the label only when myLabel is still unset; otherwise the
        // earlier label wins.
        addLabelAttribute(certLabel != null ? certLabel : DEFAULT_CERT_LABEL, tmplist);

        tmplist.add(new AttributeInteger(Attribute.CKA_CERTIFICATE_TYPE, Attribute.CKC_X_509));
        tmplist.add(new Attribute(Attribute.CKA_SUBJECT, subject));
        tmplist.add(new Attribute(Attribute.CKA_VALUE, data));

        Attribute[] template = tmplist.toArray(new Attribute[tmplist.size()]);
        storeTemplate(s, template);
    }

    /**
     * Creates the object on the token from the template; it is protected so that object creation
     * can be replaced in one place.
     */
    protected void storeTemplate(Session s, Attribute[] template) throws Pkcs11Exception
    {
        ObjectHandle h = new ObjectHandle(s);
        h.create(template);
    }

    /**
     * Loads the file through the "iD2Store" provider's PKCS12 store, with the same password for
     * the store and its keys. For each key entry it imports the RSA key pair and certificate. A
     * non-RSA key stops the import with an IOException, leaving any entries imported before it on
     * the token.
     */
    private void importPkcs12(Session s, String fileName, String password) throws IOException, GeneralSecurityException, Pkcs11Exception
    {
        ID2Store.install();
        KeyStore ks = KeyStore.getInstance("PKCS12", "iD2Store");
        char[] pwd = password.toCharArray();
        System.out.println("Reading PKCS12 from file: " + fileName);
        ks.load(new ByteArrayInputStream(readFile(fileName)), pwd);
        // for each alias in key store
        Enumeration<String> aliases = ks.aliases();

        while (aliases.hasMoreElements())
        {
            String alias = aliases.nextElement();

            if (ks.isKeyEntry(alias))
            {
                X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
                PrivateKey privKey = (PrivateKey)ks.getKey(alias, pwd);

                if (privKey instanceof RSAPrivateCrtKey)
                {
                    importRsaKeyPair(s, (RSAPrivateCrtKey)privKey, cert);
                    System.out.println("Imported: " + cert.getSerialNumber() + "; " + cert.getSubjectDN());
                }
                else
                {
                    throw new IOException("Key type not supported: " + privKey.getAlgorithm() + "; " + privKey.getClass());
                }
            }
        }
    }

    /**
     * The bit numbers are those that KeyUsage.checkKeyUsageBit indexes; a certificate without a
     * key-usage extension counts as allowed to sign.
     */
    private boolean isKeyUsageSign(boolean[] keyUsage)
    {
        // Checks the digital signature, non repudiation, certSign and cRLSign key usage bits.
        // If no key usage is specified we default to true.
        if (keyUsage == null)
        {
            return true;
        }
        int[] signUsages =
        {
            0,
            1,
            5,
            6
        };
        for (int signUsage : signUsages)
        {
            if (KeyUsage.checkKeyUsageBit(keyUsage, signUsage))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the id from the subject common name unless -id was given, sets the operation flags
     * from the certificate's key usage and creates the private key, the public key and the
     * certificate. Bits 3 and 2 match the decrypt and unwrap mapping used in keyUsageExtension.
     */
    private void importRsaKeyPair(Session s, RSAPrivateCrtKey privKey, X509Certificate cert) throws CertificateException, Pkcs11Exception
    {
        Name subject = (Name)cert.getSubjectDN();
        String commonName = String.valueOf(subject.getAttributeValue(X509.theCommonName));
        if (myCommandLine == null || myCommandLine.get(ID) == null)
        {
            myId = commonName.getBytes(StandardCharsets.UTF_8);
        }
        boolean[] keyUsage = cert.getKeyUsage();
        myKeyCrypt = KeyUsage.checkKeyUsageBit(keyUsage, 3);
        myKeySign = isKeyUsageSign(keyUsage);
        myKeyWrap = KeyUsage.checkKeyUsageBit(keyUsage, 2);
        List<Attribute> privAttrs = newRsaKeyTemplate(true, commonName, false);
        List<Attribute> publAttrs = newRsaKeyTemplate(false, commonName, false);
        // Modulus and public exponent first; the public key gets only those two
        int[] attrIds =
        {
            288,
            290,
            291,
            292,
            293,
            296,
            294,
            295
        };
        // Values are paired with attrIds by index, so the two arrays must keep the same order and
        // length.
        BigInteger[] attrValues =
        {
            privKey.getModulus(), privKey.getPublicExponent(),
            privKey.getPrivateExponent(), privKey.getPrimeP(),
            privKey.getPrimeQ(), privKey.getCrtCoefficient(),
            privKey.getPrimeExponentP(), privKey.getPrimeExponentQ()
        };
        for (int i = 0; i < attrIds.length; i++)
        {
            // toByteArray can add a leading zero byte to keep a value positive, so the stored
            // values keep their sign byte.
            privAttrs.add(new Attribute(attrIds[i], attrValues[i].toByteArray()));
        }
        for (int i = 0; i < 2; i++)
        {
            publAttrs.add(new Attribute(attrIds[i], attrValues[i].toByteArray()));
        }

        // The private key is stored before the public key and the certificate; a failure part way
        // leaves the earlier objects on the token.
        storeTemplate(s, privAttrs.toArray(new Attribute[privAttrs.size()]));
        storeTemplate(s, publAttrs.toArray(new Attribute[publAttrs.size()]));
        storeCertificate(s, cert, commonName);
    }

    /**
     * Shows at most 50 hex characters, i.e. 25 bytes, followed by "..."; a 256-byte modulus (512
     * hex characters) is cut to its first 25 bytes.
     */
    private String hexAndTrunc(byte[] data)
    {
        if (data == null)
        {
            return "<NULL>";
        }
        String s = HexConv.toHexString(data);
        if (s.length() > 50)
        {
            s = s.substring(0, 50) + "...";
        }
        return s;
    }

    /**
     * Reads the whole file into memory; a missing file throws, and run reports that as a failure.
     */
    protected byte[] readFile(String fileName) throws IOException
    {
        return Files.readAllBytes(Paths.get(fileName));
    }

    /**
     * Creates or overwrites the file with exactly the given bytes.
     */
    protected void writeFile(byte[] data, String fileName) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(fileName))
        {
            out.write(data);
        }
    }

    /**
     * Prints the resource HardwareTokenSetup.usage found through the system class loader; if it is
     * missing, the stream is null, the read fails and an error with a stack trace is printed
     * instead.
     */
    private static void usage()
    {
        try
        {
            InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("HardwareTokenSetup.usage");
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = br.readLine()) != null)
            {
                System.out.println(line);
            }
            is.close();
        }
        catch (Exception e)
        {
            System.out.println("ERROR: Unable to display usage");
            e.printStackTrace();
        }
    }
}
