/*
 * A command-line tool that reads, creates and edits PKCS#12 files using state and encoding
 * inherited from Pkcs12. main calls run, which fills the option fields through parseArgs,
 * optionally loads a JCA provider, and decodes the named file when it exists. It then dispatches
 * to the first matching action: generate a key pair with a self-signed certificate, write a
 * PKCS#10 request, remove bags, replace a certificate, add files as bags, re-save, or print bag
 * details. The actions share the inherited myPublicSafe and the filter fields myFriendlyName and
 * myLocalKeyId, which acceptBag applies. Results are written back through save, or through
 * encodePfx and writeBytes.
 */
package com.ixnemex.security.pkcs12;

import com.ixnemex.security.pkcs.Pkcs10;
import com.ixnemex.security.pkcs.Pkcs9;
import com.ixnemex.security.pkcs.PrivateKeyInfo;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnIa5String;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnObject;
import com.ixnemex.security.util.AsnObjectIdentifier;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.AsnTime;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.Oid;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Attribute;
import com.ixnemex.security.x509.Attributes;
import com.ixnemex.security.x509.EccPublicKeyX509;
import com.ixnemex.security.x509.Extension;
import com.ixnemex.security.x509.KeyUsage;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.X509CrlImpl;
import com.ixnemex.security.x509.X509ExtensionImpl;
import com.ixnemex.util.conv.HexConv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Pkcs12Tool extends Pkcs12
{
   /**
    * Printed by parseArgs when no file is given or help is asked for. Every option may be
    * shortened to any prefix, and arguments starting with "-x" are ignored.
    */
   private final static String
      theUsage = "<pkcs12-file> [<password>] [-friendlyname <string>] [-localkeyid <string>]\n" +
         "   [-encryptalgorithm {aes128|aes192|aes256|des3|rc2|rc4}]\n" +
         "   [-hashalgorithm sha-<#>] [-iterations <#>] [-out <filename>]\n" +
         "   [-bc] [-provider {<name>|<className>}]\n" +
         "{{-ec [-curve <ec-curve>] | {-dsa | -rsa} [-keylength <#>]}\n" +
         "   [-keyalgorithm <keyAlgId>] [-signalgorithm <signAlgId>] |\n" +
         " -certrequest <subject-dn> |\n" +
         " -remove |\n" +
         " -updatecert <cert-fil> |\n" +
         " [-all] [-info] [-out <bag-filename-prefix>]} |\n" +
         "[-friendlyname] {<cert-file> | <crl-file> | <private-key-file>} ...\n";

   /**
    * Used as IllegalArgumentException messages, which main prints as the message alone, without a
    * stack trace.
    */
   private static String
      theMissingFriendlyName = "Missing parameter: friendlyname",
      theMissingPassword = "Missing parameter: password";

   private boolean myAll;
   private boolean myDebug;
   private String myFriendlyName;
   /**
    * Acts both as a bag filter in acceptBag and as the id given to new bags in addCertAndKey. A
    * value such as "0x0a1b" is parsed as hex, and anything else is taken as ISO-8859-1 bytes.
    */
   private byte[] myLocalKeyId;
   /**
    * Its meaning depends on the action: the target .p12 for save, the request file for
    * generatePkcs10, or an export file or prefix for printInfo.
    */
   private String myOut;
   private boolean myHexSerial;

   private boolean myDsa;
   private boolean myEc;
   private boolean myRsa;

   private String myCurveName;
   /**
    * 0 means unset, and generateKeyPair then uses 2048.
    */
   private int myKeyLength;
   private String myCertRequest;
   /**
    * A key-usage list split on the pattern \h,\h before being passed to KeyUsage.
    */
   private String myKeyUsage;
   private String myKeyAlgId;
   private String mySignAlgId;

   private boolean myRemoveBags;
   private String myUpdateCert;
   
   /**
    * FileNotFoundException and IllegalArgumentException print only their message. Other exceptions
    * print the stack trace only when -debug was parsed before the failure.
    */
   public static void main(String[] args)
   {
      Pkcs12Tool p12 = new Pkcs12Tool();
      try
      {
         p12.run(args);
      }
      catch(FileNotFoundException | IllegalArgumentException e)
      {
         show(e.getMessage());
      }
      catch(Exception e)
      {
         if(p12.myDebug)
            e.printStackTrace();
         show(e);
      }
   }

   /**
    * Options are matched by prefix, so the order of the tests settles short forms. For example,
    * "-d" selects -debug rather than -dsa, "-r" selects -remove rather than -rsa, and a bare "-"
    * selects help. Returns the index of the first argument left unparsed, or -1 when usage or an
    * error was shown.
    */
   private int parseArgs(String[] args, String[] params)
   {
      boolean help = false;
      int n = 0, i;
      for(i = 0; i < args.length; i++)
      {
         String arg = args[i];
         if(!arg.isEmpty() && (arg.charAt(0) == '-'))
         {
            if(arg.startsWith("-x"))
               continue;

            if(("-help".startsWith(arg)) || ("-?".equals(arg)))
            {
               help = true;
            }
            else if("-all".startsWith(arg))
            {
               myAll = true;
            }
            else if("-bc".startsWith(arg))
            {
               myProviderName = "BC";
            }
            else if("-debug".startsWith(arg))
            {
               myDebug = true;
            }
            else if("-dsa".startsWith(arg))
            {
               myDsa = true;
            }
            else if("-ec".startsWith(arg))
            {
               myEc = true;
            }
            else if("-hexserial".startsWith(arg))
            {
               myHexSerial = true;
            }
            else if("-info".startsWith(arg))
            {
               myPrintInfo = true;
            }
            else if("-remove".startsWith(arg))
            {
               myRemoveBags = true;
            }
            else if("-rsa".startsWith(arg))
            {
               myRsa = true;
            }
            else
            {
               // Every option below takes the next argument as its value. If none is left, usage
               // is shown.
               i++;
               if(i >= args.length)
               {
                  help = true;
               }
               else if("-certrequest".startsWith(arg))
               {
                  myCertRequest = args[i];
               }
               else if("-curvename".startsWith(arg))
               {
                  myCurveName = args[i];
               }
               else if("-encryptalgorithm".startsWith(arg))
               {
                  myEncryptAlg = getEncryptAlg(args[i]);
               }
               else if("-friendlyname".startsWith(arg))
               {
                  myFriendlyName = args[i];
               }
               else if("-hashalgorithm".startsWith(arg))
               {
                  myHashAlg = getHashAlg(args[i]);
               }
               else if("-iterations".startsWith(arg))
               {
                  myIterations = Integer.parseInt(args[i]);
               }
               else if("-keyalgorithm".startsWith(arg))
               {
                  myKeyAlgId = args[i];
               }
               else if("-keylength".startsWith(arg))
               {
                  myKeyLength = Integer.parseInt(args[i]);
               }
               else if("-keyusage".startsWith(arg))
               {
                  myKeyUsage = args[i];
               }
               else if("-localkeyid".startsWith(arg))
               {
                  myLocalKeyId = args[i].startsWith("0x") ?
                     HexConv.toByteArray(args[i].substring(2)) :
                     args[i].getBytes(StandardCharsets.ISO_8859_1);
               }
               else if("-out".startsWith(arg))
               {
                  myOut = args[i];
               }
               else if("-provider".startsWith(arg))
               {
                  myProviderName = args[i];
               }
               else if("-private".startsWith(arg))
               {
                  // The value is not consumed, and parsing stops with i on this flag. run then
                  // hands the flag and everything after it to encodeFile, where -private and
                  // -public switch the target safe.
                  i--;      // Pick up arg again.
                  break;
               }
               else if("-public".startsWith(arg))
               {
                  i--;      // Pick up arg again.
                  break;
               }
               else if("-signalgorithm".startsWith(arg))
               {
                  mySignAlgId = args[i];
               }
               else if("-updatecertificate".startsWith(arg))
               {
                  myUpdateCert = args[i];
               }
               else
               {
                  showFormat("Unknown option: %s", arg);
                  return -1;
               }
            }
         }
         else if(n < 2)
         {
            params[n++] = arg;
         }
         else
         {
            break;
         }
      }

      // At least the PKCS#12 file name is required.
      if((n < 1) || help)
      {
         show(theUsage);
         return -1;
      }

      return i;
   }
   
   public void run(String[] args) throws Exception
   {
      String[] params = new String[]{null, null};
      int n = parseArgs(args, params);
      if(n == -1)
         return;

      if(myProviderName != null)
      {
         myProviderName = loadProvider(myProviderName);
         if(myProviderName == null)
         {
            show("Provider not found!");
            return;
         }
      }

      String p12file = params[0];
      String password = params[1];
      // When only the file and password are given (plus one slot for -debug), decoding is
      // attempted even if the path is not a regular file. A missing file then surfaces as the
      // FileNotFoundException message in main.
      if((new File(p12file)).isFile() || (args.length <= (myDebug ? 3 : 2)))
      {
         decodeFile(p12file, password);
      }

      // Exactly one action runs, and the first matching test in this order wins.
      if(myDsa || myEc || myRsa)
      {
         generateKeyPair(p12file, password);
      }
      else if(myCertRequest != null)
      {
         generatePkcs10(password);
      }
      else if(myRemoveBags)
      {
         removeBags(p12file, password);
      }
      else if(myUpdateCert != null)
      {
         updateCertificate(p12file, password);
      }
      else if(n < args.length)
      {
         String[] extra = Arrays.copyOfRange(args, n, args.length);
         encodeFile(p12file, password, extra);
      }
      else if((myOut != null) && (password != null) && myOut.endsWith(".p12"))
      {
         save(p12file, password);
      }
      else
      {
         printInfo();
      }
   }
   
   /**
    * Both filters must pass, and a bag passes when neither filter is set. The friendly name is a
    * case-insensitive substring test, so "key" matches "MyKey-1", while the local key id must
    * match byte for byte.
    */
   private boolean acceptBag(SafeBag bag)
   {
      if(myFriendlyName != null)
      {
         String bagFn = bag.getFriendlyName();
         if((null == bagFn) || (!bagFn.toLowerCase(Locale.ENGLISH)
            .contains(myFriendlyName.toLowerCase(Locale.ENGLISH))))
            return false;
      }

      if(myLocalKeyId != null)
      {
         byte[] keyid = bag.getLocalKeyId();
         if((null == keyid) || (!Arrays.equals(myLocalKeyId, keyid)))
            return false;
      }

      return true;
   }

   /**
    * The certificate and the unencrypted key go into the public safe sharing one local key id.
    * When none was given, an id is generated and stored in myLocalKeyId.
    */
   private void addCertAndKey(X509Certificate cert, PrivateKey key)
      throws AsnException, CertificateEncodingException
   {
      // Add as two bags with the same friendly name.

      SafeBag certBag = new SafeBag();
      certBag.setCertificate(cert);

      SafeBag keyBag = new SafeBag();
      keyBag.setKeyBag(new PrivateKeyInfo(key.getEncoded()));

      if(myFriendlyName != null)
      {
         certBag.setFriendlyName(myFriendlyName);
         keyBag.setFriendlyName(myFriendlyName);
      }

      if(myLocalKeyId == null)
         myLocalKeyId = getNextLocalKeyId();

      certBag.setLocalKeyId(myLocalKeyId);
      keyBag.setLocalKeyId(myLocalKeyId);

      myPublicSafe.add(certBag);
      myPublicSafe.add(keyBag);
   }

   private String attributesToString(Attributes attrs)
   {
      if((attrs == null) || attrs.isEmpty())
         return "";

      // Correct to string values.
      Attribute attr = attrs.findAttribute(Pkcs9.theLocalKeyId);
      // Local key ids made only of bytes 32..127, such as those from getNextLocalKeyId, are
      // replaced by an IA5String so they print as text. Any byte outside that range keeps the
      // original value.
      if(null != attr)
      {
         byte[] value = attr.getSingleValue().getValue();
         int i = 0;
         while((i < value.length) && (32 <= value[i]) && (value[i] < 128))
            ++i;
         if(i >= value.length)
         {
            try
            {
               attr.setSingleValue(new AsnIa5String(new String(value, StandardCharsets.UTF_8)));
            }
            catch(Exception e)
            {showNull(e);}
         }
      }
      return attrs.toString();
   }

   /**
    * Reads the whole file and hands the bytes to the inherited decodePfx.
    */
   public void decodeFile(String p12file, String password)
      throws AsnException, BadPaddingException, IllegalBlockSizeException,
      NoSuchAlgorithmException, SignatureException, IOException
   {
      byte[] bytes = readBytes(p12file);
      decodePfx(bytes, password);
   }
   
   /**
    * Each file becomes a bag, with its type tried in this order: certificate, PKCS#8 key, CRL, and
    * otherwise a secret bag holding the raw bytes. Two consecutive certificate or key files with
    * the same base name share a fresh local key id. For example, "a.crt a.key" pairs the two bags,
    * both named "a".
    */
   public void encodeFile(String p12file, String password, String[] params)
      throws AsnException, BadPaddingException, IllegalBlockSizeException,
      NoSuchAlgorithmException, IOException
   {
      if(password == null)
         throw new IllegalArgumentException(theMissingPassword);

      SafeContents privateSafe = new SafeContents();
      SafeContents bags = myPublicSafe;
      String lastFile = "";
      SafeBag lastBag = null;
      String name = myFriendlyName;
      
      for(int n = 0; (params != null) && (n < params.length); ++n)
      {
         String arg = params[n];
         // Inside the file list, -friendlyname names the next file. A trailing -friendlyname with
         // no value is ignored.
         if("-friendlyname".startsWith(arg))
         {
            if(++n < params.length)
               name = params[n];
         }
         else if("-private".startsWith(arg))
         {
            // Bags added after -private are collected in a separate SafeContents, which encodePfx
            // receives as its second argument.
            bags = privateSafe;
         }
         else if("-public".startsWith(arg))
         {
            bags = myPublicSafe;
         }
         else
         {
            byte[] data = readBytes(arg);

            int i;
            SafeBag bag = new SafeBag();
            int type = 0;
            // Each parse failure is swallowed, so a file that is not a certificate simply falls
            // through to the next type.
            try
            {
               bag.setCertificate(new X509CertificateImpl(data));
               type = 1;
            }
            catch(CertificateException e){showNull(e);}

            if(0 == type)
            {
               try
               {
                  bag.setKeyBag(new PrivateKeyInfo(data));
                  type = 2;
               }
               catch(AsnException e){showNull(e);}
            }

            if(0 == type)
            {
               try
               {
                  bag.setCrl(new X509CrlImpl(data));
                  type = 3;
               }
               catch(CRLException e){showNull(e);}
            }

            if(0 == type)
            {
               bag.setSecretBag(new SecretBag(new AsnOctetString(data)));
               type = 4;
            }

            String filename = new File(arg).getName();
            // The default name drops the last extension, so "host.example.crt" becomes
            // "host.example". It then carries over to the following files until it is reset.
            if(name == null)
            {
               i = filename.lastIndexOf('.');
               name = (i != -1) ? filename.substring(0, i) : filename;
            }

            bag.setFriendlyName(name);
            // CRL and secret bags reset the name but leave lastFile unchanged. A certificate, a
            // CRL and then a key with the certificate's base name still pair the certificate and
            // the key.
            if(type > 2)
            {
               name = null;
            }
            else
            {
               // Pairing uses the name up to the first dot, so "host.example.crt" is compared as
               // "host".
               i = filename.indexOf('.');
               if(-1 != i)
                  filename = filename.substring(0, i);

               if(filename.equals(lastFile))
               {
                  byte[] keyid = getNextLocalKeyId();
                  bag.setLocalKeyId(keyid);
                  lastBag.setLocalKeyId(keyid);
                  // Clearing lastFile makes a third file with the same base name start a new pair
                  // instead of joining the finished one.
                  lastFile = "";
                  name = null;
               }
               else
               {
                  lastFile = filename;
                  lastBag = bag;
               }
            }

            bags.addBag(bag);
            showFormat("Added: %s", arg);
         }
      }

      // The public safe also holds any bags decoded from an existing file, so the new bags are
      // appended to them.
      byte[] encoded = encodePfx(myPublicSafe, privateSafe, password);
      writeBytes(encoded, p12file);
   }
   
   /**
    * The new certificate and key are added next to any bags decoded earlier and saved with the
    * given password.
    */
   public void generateKeyPair(String p12file, String password)
      throws AsnException, BadPaddingException, IllegalBlockSizeException,
      InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchProviderException,
      SignatureException, CertificateEncodingException, IOException
   {
      if(password == null)
         throw new IllegalArgumentException(theMissingPassword);

      KeyPairGenerator kpgen;
      if(myEc)
      {
         myCurveName = (myCurveName != null) ? myCurveName : "secp256r1";
         AlgorithmParameterSpec spec = new ECGenParameterSpec(myCurveName);

         // Brainpool curves are generated by BC when it is installed.
         String provider = ((Security.getProvider("BC") != null)
            && (myCurveName.toLowerCase(Locale.ENGLISH).contains("brainpool"))) ?
            "BC" : myProviderName;

         kpgen = (provider != null) ?
            KeyPairGenerator.getInstance("EC", provider) :
            KeyPairGenerator.getInstance("EC");
         kpgen.initialize(spec);
      }
      else
      {
         // RSA and DSA default to 2048 bits and always use the default provider order; here
         // -provider applies only to EC.
         myKeyLength = (myKeyLength != 0) ? myKeyLength : 2048;
         String alg = (myDsa ? "DSA" : "RSA");
         kpgen = KeyPairGenerator.getInstance(alg);
         kpgen.initialize(myKeyLength);
      }
      KeyPair kp = kpgen.generateKeyPair();
      PublicKey publ = kp.getPublic();
      PrivateKey priv = kp.getPrivate();

      X509Certificate cert = makeCertificate(publ, priv);
      addCertAndKey(cert, priv);

      save(p12file, password);
   }
   
   /**
    * Builds a request for the first accepted certificate and the first accepted unencrypted key
    * bag, which may come from different bags. found reaches 2 only when both exist.
    */
   public void generatePkcs10(String password)
      throws AsnException, CertificateException,
      InvalidKeyException, InvalidKeySpecException,
      NoSuchAlgorithmException, NoSuchProviderException,
      SignatureException, IOException
   {
      if(password == null)
         throw new IllegalArgumentException(theMissingPassword);

      if((myFriendlyName == null) && (myLocalKeyId == null))
         throw new IllegalArgumentException(theMissingFriendlyName);

      // Find cert and key with specified fn.
      X509CertificateImpl cert = null;
      PrivateKeyInfo prki = null;
      int found = 0;
      for(SafeBag bag : myPublicSafe)
      {
         if(!acceptBag(bag))
            continue;
         
         if((cert == null) && (null != (cert = (X509CertificateImpl)bag.getX509Certificate())))
            ++found;
         
         if((prki == null) && (null != (prki = bag.getKeyBag())))
            ++found;
         
         if(found == 2)
            break;
      }
      
      if(found != 2)
         throw new SignatureException("Certificate/key not found.");
      
      // The private key is rebuilt from its PKCS#8 bytes with a KeyFactory named after the key's
      // algorithm OID.
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(prki.toByteArray());
      String algorithm = prki.getAlgorithm().getOid().getName();
      KeyFactory kf = (myProviderName != null) ?
         KeyFactory.getInstance(algorithm, myProviderName) :
         KeyFactory.getInstance(algorithm);
      PrivateKey key = kf.generatePrivate(keySpec);

      // An empty -certrequest value falls back to the friendly name. A name without '=' becomes a
      // CN, so "web01" gives "cn=web01".
      String name = (myCertRequest.isEmpty() ?  myFriendlyName : myCertRequest);
      if(name == null)
         throw new IllegalArgumentException(theMissingFriendlyName);
      if(name.indexOf('=') == -1)
         name = "cn=" + name;
      Pkcs10 p10 = new Pkcs10();
      p10.setSubject(new Name(name));
      // The request carries the certificate's public key, not one derived from the found private
      // key.
      p10.setPublicKeyInfo(cert.getPublicKeyInfo());

      if(myKeyUsage != null)
      {
         KeyUsage ku = new KeyUsage(myKeyUsage.split("\\h,\\h"));
         X509ExtensionImpl exts = new X509ExtensionImpl(
            new Extension(X509.theKeyUsage, ku.toByteArray()));
         p10.setAttributes(new Attributes(
            new Attribute(Pkcs9.theExtensionRequest, exts)));
      }

      // Without -signalgorithm, the request keeps whatever algorithm Pkcs10 chooses by default.
      if(mySignAlgId != null)
         p10.setAlgorithmId(AlgorithmId.getAlgorithmId(mySignAlgId));

      p10.sign(key, myProviderName);

      // Verifying right after signing makes a mismatched certificate and key fail here instead of
      // producing a bad request file.
      p10.verify();
      byte[] encoded = p10.toByteArray();
      // Written to myOut when given, otherwise to "certreq.der" in the working directory.
      writeBytes(encoded, (myOut != (null)) ? myOut : "certreq.der");
   }
   
   /**
    * Matching ignores case, and "aes" is an alias for aes128. The two 40-bit names are accepted
    * although the usage text omits them. An unknown name ends the run with only the message shown.
    */
   private AsnObjectIdentifier  getEncryptAlg(String name)
   {
      AsnObjectIdentifier encAlg;
      if(("aes".equalsIgnoreCase(name)) || "aes128".equalsIgnoreCase(name))
         encAlg = Oid.theAes128_CBC_PAD;
      else if("aes192".equalsIgnoreCase(name))
         encAlg = Oid.theAes192_CBC_PAD;
      else if("aes256".equalsIgnoreCase(name))
         encAlg = Oid.theAes256_CBC_PAD;
      else if("des3".equalsIgnoreCase(name))
         encAlg = thePbeWithSha1And3KeyTripleDesCbc;
      else if("rc2".equalsIgnoreCase(name))
         encAlg = thePbeWithSha1And128BitRc2Cbc;
      else if("rc4".equalsIgnoreCase(name))
         encAlg = thePbeWithSha1And128BitRc4;
      else if("40bitrc2".equalsIgnoreCase(name))
         encAlg = thePbeWithSha1And40BitRc2Cbc;
      else if("40bitrc4".equalsIgnoreCase(name))
         encAlg = thePbeWithSha1And40BitRc4;
      else
         throw new IllegalArgumentException("Unknown encryption algorithm: " + name);

      return encAlg;
   }
   
   private AsnObjectIdentifier getHashAlg(String hashName)
   {
      String name = hashName.toUpperCase(Locale.ENGLISH);
      // Normalises to the hyphenated form: "sha256" becomes "SHA-256", while "sha-512" and
      // "sha3-256" stay as they are.
      if(name.startsWith("SHA") && !name.startsWith("SHA-") && !name.startsWith("SHA3-"))
         name = name.substring(0,3) + '-' + name.substring(3);

      AsnObjectIdentifier hashAlg = Oid.getKnownOid(name);
      // The message shows the normalised name, so "sha999" is reported as "SHA-999".
      if(hashAlg == null)
         throw new IllegalArgumentException("Unknown hash algorithm: " + name);

      return hashAlg;
   }
   
   /**
    * Ids are the current time in milliseconds as lowercase hex: 1700000000000 gives the 11 ASCII
    * bytes "18bcfe56800". If that id is already in myLocalKeyIds, the next value tried is
    * "18bcfe56801".
    */
   private byte[] getNextLocalKeyId()
   {
      String id;
      long millis = System.currentTimeMillis();
      while(myLocalKeyIds.contains(id = Long.toHexString(millis)))
         millis += 1;      // Step 1 ms until an unused id is found.
      
      myLocalKeyIds.add(id);
      return id.getBytes(StandardCharsets.ISO_8859_1);
   }
   
   /**
    * "BC" (any case) maps to the Bouncy Castle provider class. Names containing a dot are loaded
    * as classes, installed, and replaced by the provider's registered name. Plain names must
    * already be registered, otherwise null is returned and run prints "Provider not found!".
    */
   private String loadProvider(String aliasProviderName)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      String provName = aliasProviderName;
      if("BC".equalsIgnoreCase(provName))
         provName = BouncyCastleProvider.class.getName();

      if(provName.indexOf('.') != -1)
      {
         Provider provider = (Provider)(Class.forName(provName).newInstance());
         Security.addProvider(provider);
         provName = provider.getName();
      }
      else
      {
         Provider provider = Security.getProvider(provName);
         if(provider == null)
            return null;
      }

      return provName;
   }

   /**
    * Builds a self-signed certificate with serial 1, where issuer and subject are the same CN, and
    * signs it with the new private key.
    */
   private X509Certificate makeCertificate(PublicKey publKey, PrivateKey privKey)
      throws AsnException, InvalidKeyException, NoSuchAlgorithmException,
      NoSuchProviderException, SignatureException
   {
      PublicKeyInfo keyInfo = new PublicKeyInfo(new DerDecode(publKey.getEncoded()));
      // -keyalgorithm only relabels the algorithm id of the encoded public key. The key bytes are
      // left unchanged.
      if(myKeyAlgId != null)
         keyInfo.setAlgorithmId(AlgorithmId.getAlgorithmId(myKeyAlgId));

      X509CertificateImpl cert = new X509CertificateImpl();
      cert.setSerialNumber(new AsnInteger(1L));
      
      if(mySignAlgId != null)
         cert.setAlgorithmId(AlgorithmId.getAlgorithmId(mySignAlgId));

      long notBefore = System.currentTimeMillis();
      long notAfter = notBefore + 315576000000L;   // 10 years of 365.25 days.
      cert.setValidity(new Validity(
         new AsnTime(new Date(notBefore)),
         new AsnTime(new Date(notAfter))));
      cert.setPublicKeyInfo(keyInfo);
      
      // A default friendly name is set here so that addCertAndKey, called afterwards, labels both
      // bags with it. It joins the key algorithm OID with the curve name for EC keys, or with the
      // key length otherwise, such as "-2048".
      if(myFriendlyName == null)
      {
         AsnObjectIdentifier type = keyInfo.getAlgorithmId().getOid();
         myFriendlyName = type + "-" + (Oid.theEcPublicKey.equals(type) ?
            myCurveName : Integer.toString(myKeyLength));
      }

      Name name = new Name("cn=" + myFriendlyName);
      cert.setIssuer(name);
      cert.setSubject(name);

      if(myKeyUsage != null)
      {
         KeyUsage ku = new KeyUsage(myKeyUsage.split("\\h,\\h"));
         cert.setExtensions(
            new X509ExtensionImpl(
               new Extension(X509.theKeyUsage, ku.toByteArray())));
      }

      // myProviderName may be null, in which case the provider choice is left to
      // X509CertificateImpl.sign.
      cert.sign(privKey, myProviderName);
      
      return cert;
   }

   /**
    * For each accepted bag, prints its type and attributes. With -all it prints the key algorithm
    * or the raw bag value, and otherwise a certificate summary. When -out is set, it also exports
    * the bag.
    */
   private void printInfo() throws AsnException, IOException
   {
      int size = myPublicSafe.size();
      for(int i = 0; i < size;)
      {
         SafeBag bag = myPublicSafe.bagAt(i++);
         if(!acceptBag(bag))
            continue;

         show("");
         AsnObjectIdentifier id = bag.getId();
         showFormat("%s: %s", id, attributesToString(bag.getAttributes()));
         if(myAll)
         {
            if(thePkcs8ShroudedKeyBag.equals(id))
               show(bag.getShroudedKeyBag().getAlgorithm());
            else if(theKeyBag.equals(id))
               show(bag.getKeyBag().getAlgorithm());
            else
               show(bag.getBagValue());
         }
         else
         {
            // Failures while summarising a certificate are swallowed, so bags that are not
            // certificates print only their header line.
            try
            {
               X509Certificate cert = bag.getX509Certificate();
               if(cert != null)
               {
                  if(myHexSerial)
                     showFormat(" Serial: %x", cert.getSerialNumber());
                  showFormat(" %s (%s)", cert.getSubjectDN(), cert.getSubjectDN().equals(cert.getIssuerDN())
                     ? "self-signed" : cert.getIssuerDN());

                  PublicKey key = cert.getPublicKey();
                  if(key instanceof DSAPublicKey)
                     showFormat(" Key-length: %d bits", ((DSAPublicKey)key).getY().bitLength());
                  else if(key instanceof EccPublicKeyX509)
                  {
                     String namedCurve = (((EccPublicKeyX509)key).getNamedCurve() != null) ?
                        ((EccPublicKeyX509)key).getNamedCurve().getName() : "Unknown";
                     showFormat(" Named-curve: %s", namedCurve);
                  }
                  else if(key instanceof RSAPublicKey)
                     showFormat(" Key-length: %d bits", ((RSAPublicKey)key).getModulus().bitLength());
               }
            }
            catch(Exception e) {showNull(e);}
         }

         if(null != myOut)
         {
            AsnObject bagValue = bag.getBagValue();
            // CommonBag contents are written as their inner value bytes, and other bag values as
            // their full encoding.
            byte[] data = (bagValue instanceof CommonBag) ?
               ((CommonBag)bagValue).getContent().getValue() :
               bagValue.toByteArray();

            // The extension is the first three characters of the bag type's OID name, in lower
            // case.
            String ext = id.getName().substring(0,3).toLowerCase();
            String filename = myOut;
            // If -out already ends with that extension, it is used as given. If it contains a dot
            // but another extension, the bag is skipped. Otherwise -out is a prefix for "<friendly
            // name>.<ext>", so "exp/" and "My:Cert" give "exp/MyCert.<ext>".
            if(!filename.endsWith(ext))
            {
               if(filename.indexOf('.') != -1)
                  continue;

               String fn = bag.getFriendlyName();
               if((fn == null) || (fn.length() == 0))
               {
                  // i was already incremented, so a nameless first bag gets the suffix "-1".
                  fn = "-" + i;
               }
               else
               {
                  fn = fn.replaceAll("[/:@]", "");
                  // Trims the friendly name so that prefix, name, dot and extension total at most
                  // 250 characters.
                  int l = 250 - (filename.length() + 1 + ext.length());
                  if(fn.length() > l)
                     fn = fn.substring(0, l);
               }
               
               filename += (fn + "." + ext);
            }

            writeBytes(data, filename);
         }
      }
   }
   
   /**
    * A filter is required so that the call cannot drop every bag. The file is saved only when
    * something was removed.
    */
   public void removeBags(String p12file, String password)
      throws AsnException, IOException, BadPaddingException, 
      IllegalBlockSizeException, NoSuchAlgorithmException
   {
      if(password == null)
         throw new IllegalArgumentException(theMissingPassword);

      if((myFriendlyName == null) && (myLocalKeyId == null))
         throw new IllegalArgumentException(theMissingFriendlyName);

      boolean change = false;
      // Walking backwards keeps the indices of bags not yet visited valid after each remove.
      for(int i = myPublicSafe.size(); --i >= 0;)
      {
         SafeBag bag = myPublicSafe.bagAt(i);
         if(acceptBag(bag))
         {
            showFormat("Removes: %s", bag.getFriendlyName());
            myPublicSafe.remove(i);
            change = true;
         }
      }
      
      if(change)
         save(p12file, password);
      else
         show("Any certificate/key not found.");
   }
   
   /**
    * Encodes only the public safe, with null for the private one, and writes to myOut when set,
    * otherwise back over p12file.
    */
   private void save(String p12file, String password)
      throws AsnException, BadPaddingException, IllegalBlockSizeException,
      NoSuchAlgorithmException, IOException
   {
      byte[] encoded = encodePfx(myPublicSafe, null, password);
      writeBytes(encoded, (myOut != (null)) ? myOut : p12file);
   }

   /**
    * Puts the certificate into the first accepted certificate bag. Failing that, it adds a new bag
    * tied to the first accepted key bag through a shared local key id and friendly name. Failing
    * both, it adds a new bag named after the certificate's subject DN when no friendly name was
    * given.
    */
   public void updateCertificate(String p12file, String password)
      throws CertificateException, IOException, BadPaddingException,
      IllegalBlockSizeException, NoSuchAlgorithmException, AsnException
   {
      if(password == null)
         throw new IllegalArgumentException(theMissingPassword);

      if((myFriendlyName == null) && (myLocalKeyId == null))
         throw new IllegalArgumentException(theMissingFriendlyName);

      X509Certificate newCert = new X509CertificateImpl(readBytes(myUpdateCert));

      // Find cert bag with specified fn.
      SafeBag certBag = null;
      for(SafeBag bag : myPublicSafe)
      {
         if(acceptBag(bag) && (bag.getX509Certificate() != null))
         {
            certBag = bag;
            break;
         }
      }

      if(certBag == null)
      {
         // Find private key bag with specified fn.
         for(SafeBag bag : myPublicSafe)
         {
            if(acceptBag(bag) && (bag.getKeyBag() != null))
            {
               if(bag.getFriendlyName() != null)
                  myFriendlyName = bag.getFriendlyName();

               byte[] keyId = bag.getLocalKeyId();
               // A key without a local key id gets a new one, so the key and the new certificate
               // bag can be linked.
               if(keyId == null)
               {
                  keyId = getNextLocalKeyId();
                  bag.setLocalKeyId(keyId);
               }

               certBag = new SafeBag();
               certBag.setLocalKeyId(keyId);
               break;
            }
         }

         if(certBag == null)
         {
            // Add new certificate bag.
            certBag = new SafeBag();
            // Reached when only -localkeyid was given and nothing matched, so the subject DN
            // supplies the bag name.
            if((myFriendlyName == null) || myFriendlyName.isEmpty())
               myFriendlyName = newCert.getSubjectDN().getName();
         }

         if(myFriendlyName != null) certBag.setFriendlyName(myFriendlyName);
         myPublicSafe.add(certBag);
      }

      certBag.setCertificate(newCert);
      save(p12file, password);
   }
   
   /**
    * Sizes the buffer with available() and fills it with one read call.
    */
   private byte[] readBytes(String fileName) throws IOException
   {
      try (FileInputStream file = new FileInputStream(fileName))
      {
         byte[] bytes = new byte[file.available()];
         file.read(bytes);
         return bytes; // Rely on auto closed file.
      }
   }

   /**
    * Reports the size first, then creates or overwrites the file.
    */
   private void writeBytes(byte[] bytes, String fileName) throws IOException
   {
      showFormat("Saving %d bytes: %s", bytes.length, fileName);
      try (FileOutputStream file = new FileOutputStream(fileName))
      {
         file.write(bytes); // Rely on auto closed file.
      }
   }
   
   private static void show(Object o)
   {
      System.out.println(o);
   }

   private static void showFormat(String format, Object... args)
   {
      System.out.println(String.format(Locale.ENGLISH, format, args));
   }

   /**
    * Discards the exception. Used where a failure only means trying the next bag type or skipping
    * optional output.
    */
   private static void showNull(Exception e)
   {}

}
