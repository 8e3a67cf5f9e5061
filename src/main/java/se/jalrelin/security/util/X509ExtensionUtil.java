/*
 * Reads single extensions from X.509 certificates and CRLs into the library's types: certificate
 * policies, authority information access, delta CRL indicator and authority key identifier. It
 * also checks for the OCSP signing extended key usage. The standard getExtensionValue returns the
 * extension wrapped in a DER OCTET STRING, so the readers unwrap it before parsing the inner
 * value. The first two methods throw AsnException on bad encoding; the delta, AKI and OCSP methods
 * catch errors and return null or false instead.
 */
package se.jalrelin.security.util;

import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.AsnOctetString;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.x509.AuthorityKeyIdentifier;
import com.ixnemex.security.x509.CertificatePolicies;
import com.ixnemex.security.x509.X509;
import com.ixnemex.security.x509.X509CertificateImpl;
import com.ixnemex.security.x509.pkix.AuthorityInfoAccess;
import com.ixnemex.security.x509.pkix.Pkix;

import java.math.BigInteger;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class X509ExtensionUtil {
       private final static Logger log = Logger.getLogger(X509ExtensionUtil.class.getName());
       
       /**
        * Null means the certificate has no policies extension, while a malformed one throws.
        */
       public static CertificatePolicies getCertificatePolicies(X509Certificate cert) throws AsnException {
              byte[] value = cert.getExtensionValue(X509.theCertificatePolicies.getString());
              if (value == null) return null;
              
              AsnOctetString aos = new AsnOctetString(new DerDecode(value));
              return new CertificatePolicies(aos.getValue());
       }
       
       public static AuthorityInfoAccess getAuthorityInfoAccess(X509Certificate cert) throws AsnException {
              byte[] value = cert.getExtensionValue(Pkix.theAuthorityInfoAccess.getString());
              if (value == null) return null;
              
              AsnOctetString aos = new AsnOctetString(new DerDecode(value));
              return new AuthorityInfoAccess(aos.getValue());
       }
       
       /**
        * Unwraps twice: first the outer OCTET STRING, then the INTEGER inside it, which holds the
        * base CRL number. Absence and decoding failure both return null, so callers cannot tell
        * them apart.
        */
       public static BigInteger getDeltaCrlIndicator(X509CRL crl) {
           byte[] value;
           try {
               value = crl.getExtensionValue(X509.theDeltaCrlIndicator.getString());
               if (value == null) return null;
               
               AsnOctetString aos = new AsnOctetString();
               aos.decode(new DerDecode(value));
               return new AsnInteger(new DerDecode(aos.getValue())).getInt();
           } catch (AsnException e) {
               log.log(Level.WARNING, "Problem decoding delta serial number of CRL from {0}", crl.getIssuerDN());
               return null;
           }
       }
       
       public static BigInteger MINUSONE = new BigInteger("-1");
       
       /**
        * Reads the value through X509CertificateImpl, then unwraps one OCTET STRING; absence and
        * decoding failure both return null.
        */
       public static AuthorityKeyIdentifier getAuthorityKeyIdentifier(X509Certificate cert) {
              try {
                  byte[] value = X509CertificateImpl.getExtensionValue(cert, X509.theAuthorityKeyIdentifier.getString());
                  if (value == null) return null;
                  
                  AsnOctetString aos = new AsnOctetString(value);
                  return new AuthorityKeyIdentifier(aos.getValue());
              } catch (AsnException e) {
                  if (cert != null)
                      log.log(Level.WARNING, "Problem decoding delta AuthorityKeyIdentifier from {0}", cert.getSubjectDN());
                  return null;
              }
       }
       
       /**
        * True only when the extended key usage list holds the OCSP signing OID; a null
        * certificate, no extension or an unparsable one all give false.
        */
       public static boolean certHasExtKeyUsageOcsp(X509Certificate cert) {
              if (cert == null) return false;
              try {
                     List<String> extendedKeyUsages = cert.getExtendedKeyUsage();
                     if (extendedKeyUsages == null) return false;
                     return extendedKeyUsages.contains(Pkix.theKpOCSPSigning.getString());
              } catch (CertificateParsingException e) {
                     log.log(Level.WARNING, "Problem decoding extensions from certificate {0}", cert.getSubjectDN());
                     return false;
              }
       }
}
