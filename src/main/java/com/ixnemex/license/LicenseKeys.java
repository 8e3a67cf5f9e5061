/*
 * Holds two fixed lists of RSA public keys, production and development, decoded from embedded hex
 * strings when the class loads. It maps between a key and a serial number: the key's list index,
 * plus 1000 for development keys. addLicenseSigners reads each signer's serial number to pick a
 * key and attach a self-issued certificate for it. getLicenseSigner turns a listed key back into
 * such a certificate carrying that number. Any failure while decoding makes class initialization
 * fail.
 */
package com.ixnemex.license;

import com.ixnemex.security.pkcs7.SignedData;
import com.ixnemex.security.pkcs7.SignerInfo;
import com.ixnemex.security.util.AsnBitString;
import com.ixnemex.security.util.AsnException;
import com.ixnemex.security.util.AsnInteger;
import com.ixnemex.security.util.Base64;
import com.ixnemex.security.util.DerDecode;
import com.ixnemex.security.util.HexConv;
import com.ixnemex.security.x509.AlgorithmId;
import com.ixnemex.security.x509.Name;
import com.ixnemex.security.x509.PublicKeyInfo;
import com.ixnemex.security.x509.Rfc1779;
import com.ixnemex.security.x509.RsaPublicKeyX509;
import com.ixnemex.security.x509.Validity;
import com.ixnemex.security.x509.X509CertificateImpl;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Set of the trusted keys (issuers) that are allowed to issue licences.
 */
public final class LicenseKeys {
    
    /**
     * Index in this list plus 1000 is a development key's serial number; the list is filled once
     * by the static initializer.
     */
    private static List<PublicKey> myDevelopmentKeys;
    /**
     * Index in this list is the production key's serial number, so entries must keep their order.
     */
    private static List<PublicKey> myProductionKeys;
    /**
     * Declared before the static block, so it is already set when key decoding compares moduli
     * against it.
     */
    private static BigInteger theBigZero = BigInteger.valueOf(0);
    static {
        try {
            // Runs after the field initializers above; any failure is rethrown unchecked, so
            // loading the class fails.
            getTrustedKeys();
        } catch (Exception e) {
            throw new RuntimeException("Error loading license keys: " + e);
        }
    }
   
    
    /**
     * Builds a set of fake certificates for the given SignedData object. These certificates
     * contain the public keys of development/production signers. Use this when creating
     * and signing a new SignedData object for a licence.  
     */
    public static void addLicenseSigners(SignedData signedData) {
        if (signedData == null) {
            throw new IllegalArgumentException("no signed data");
        }
        
        Iterator<SignerInfo> i = signedData.getSignerInfos().iterator();
        while (i.hasNext()) {
            SignerInfo si = i.next();
            // Serials below 1000 index the production list and the rest index the development list
            // at n minus 1000; for example, 1002 selects the third development key.
            int n = si.getIssuerAndSerialNumber().getSerialNumber().getInt().intValue();
            // An out-of-range or negative index throws and lands in the catch below, so that
            // signer gets no certificate.
            try {
                PublicKey key = (n < 1000 ? myProductionKeys.get(n) : myDevelopmentKeys.get(n - 1000));
                signedData.addCertificate(getLicenseSigner(key));    
            } catch (Exception ex) {
                // signers without a known key are skipped
            }
            
        }
    }
    
    
    /**
     * Builds a fake certificate for the given public key, or returns null if the key
     * is not trusted. The serial number is the key's index, plus 1000 for development keys.
     * The certificate is only meant for verifying signatures.
     */
    public static X509Certificate getLicenseSigner(PublicKey key) {
        
        // Production keys are searched first, and a key in neither list yields null. The lookup
        // relies on the key's equals.
        int i = myProductionKeys.indexOf(key);
        if (i < 0) {
            i = myDevelopmentKeys.indexOf(key);
            if (i < 0) {
                return null;
            }
            // Example: the second development key, index 1, gets serial 1001.
            i += 1000;
        }
        try {
            X509CertificateImpl cert = new X509CertificateImpl();
            Name subject = Rfc1779.toDn("cn=License Signer,o=ExampleCorp,c=SE");
            cert.setSubject(subject);
            // Subject and issuer are the same name, so the certificate is self-issued.
            cert.setIssuer(subject);
            cert.setSerialNumber(new AsnInteger(i));
            cert.setPublicKeyInfo(new PublicKeyInfo(new DerDecode(key.getEncoded())));
            // Validity runs from the epoch to the largest representable date, so the certificate's
            // dates never rule it out.
            cert.setValidity(new Validity(new Date(0), new Date(Long.MAX_VALUE)));

            return cert;
        } catch (AsnException ex) {
            // An encoding failure is printed and reported as null, the same result as an unknown
            // key.
            ex.printStackTrace();
            return null;
        }
    }
    
    
    // a negative modulus is made positive by prepending a zero byte
    private static PublicKey checkPublicKey(PublicKey key) {
        // Only keys of this RSA class are checked; others pass through unchanged.
        if (key instanceof RsaPublicKeyX509) {
            RsaPublicKeyX509 rsa = (RsaPublicKeyX509)key;
            BigInteger m = rsa.getModulus();
            // Prepending a zero byte reads the modulus's two's-complement bytes as unsigned. For
            // example, the single byte 0x80 reads as -128, while 0x00 0x80 reads as 128. The
            // exponent is kept.
            if (m.compareTo(theBigZero) < 0) {
                byte[] v = m.toByteArray();
                byte[] v1 = new byte[v.length+1];
                v1[0] = 0;
                System.arraycopy(v, 0, v1, 1, v.length);
                m = new BigInteger(v1);
                BigInteger e = rsa.getPublicExponent();
                
                key = new RsaPublicKeyX509(m, e);
            }
        }
        return key;
    }
    
    
    private static void decodeKeys(String[] keyStrings, List<PublicKey> keys) {
        
        // Null entries are skipped, so each one shifts the list index, and thus the serial number,
        // of every key after it.
        for (int q = 0; q < keyStrings.length; q++) {
            if (keyStrings[q] != null) {
                byte[] d = HexConv.toByteArray(keyStrings[q]);
                
                // The stored keys are scrambled; undo that before decoding.
                
                // step 1: clear the high bit of every byte
                for (int i = 0; i < d.length; i++)
                    d[i] &= 0x7f;
                
                
                // step 2: reverse the bytes within consecutive blocks of about a fifth of the length
                for (int i = 0; i < d.length; ) {
                    
                    // determine the end of the current block
                    int j = Math.min(d.length-1, i + d.length/5);
                    
                    // swap loop
                    int n = (j - i)/2;
                    // Each pass swaps d[i] with d[j-k] and advances i, working inward from both
                    // ends of the block. Worked example with length 10: a fifth is 2, so blocks
                    // are bytes 0..2, 3..5 and 6..8, each with its end bytes swapped, and byte 9
                    // is a one-byte block that stays put. With fewer than 5 bytes every block is
                    // one byte and nothing moves.
                    for (int k = 0; k < n; k++) {
                        byte t = d[j-k]; d[j-k] = d[i]; d[i++] = t;
                    }
                    // Restarting at j + 1 skips past the whole block even though i advanced only
                    // partway through it. Because j is at least i, every pass moves forward.
                    i = j + 1;
                }
                
                // After the two steps the bytes are Base64 text, and decoding it gives the raw key
                // material.
                d = Base64.decode(d);
                
                // The decoded bytes become the bit string of an RSA key info, from which the key
                // object is built.
                PublicKey key = new PublicKeyInfo(AlgorithmId.theRsaEncryption, new AsnBitString(d)).getKeyInstance();
                key = checkPublicKey(key);
                // Keys are appended in input order, which fixes their index and serial number.
                keys.add(key);
            }
        }
    }
    
    
    /**
     * Fills the development list first, then the production list; an exception while decoding
     * development keys leaves the production list unset.
     */
    private static void getTrustedKeys() throws AsnException {
        
        // Production key strings; a key's position here, once null entries are dropped, is its
        // serial number.
        String[] prod = {
            "7259e1c36cee6c41ce58da4de9d1684676c9724c7059f24fd1c949597041c7ef4147c749cdafc4d4ec43e23351532f442f61467166b2f552cb7250d7b6e9714ff0ee6cc155b777513146b662b151f643344357f965d047edabeb4bf475365859faf1687167b359f0f5b2c36eb9c1b1ccb6e6766dc3e8b7cd44743969375af5d4f5d96a53572b6ccf4ce6b14a6e5575b7534e4e44bdcd51c1434537eaee6177af6ccac131b573d7c2656b447ae4d57573d774f2675a6ad1c8",
    
            "6256b6e77ae538f9edf536c1f87accb3ece8b6f2e6ef722fe5c2d1d0f44147efc147c7c9cd4d524fb8c4f070d7ed79e76c7a6564d868f9c86a59d5cdd671eec674e1ab53c1c2714c2f71cc43e9d7f3ef79d4635332cbb4c26d33365a3758f5c1d6efd6abb4ebcfaf52d8e436eac2ef314dea45b4b0f72fcb53e5653962e331ede94173abc3fa32d06fc976ed2f7276da59fa38d93dcdd1c143d5f972cdf8e8e6b66dcb4e327636f8637ac6c9ed546a5a2bb3f5d837476b67",
    
            "55b061b7cb42c5e359d5b1b979ce54b6563765b9e4eb58f6b3c3f7cdb3384ae7ec55f8636cb6c2cbf1f0f431ecc3f6f0d6f5f8e934e8f642b93247396841c5d141c3cbe7c34249494de4732ff0c978e77230f2f956e34441766b30356ab237d66d7a70645a797961b949b56feff8eeb3ccd05af13542d3ef6e6439c8ecb1e146e9c5b558e64fe87264c5ebd2ca2bfa432bd1434839edc1d8b639b0c9e5f4ab4559ccb055736ef265d9f876585855c139b646f5cf355261f6e246ee7456f32f5a7838c632da6869c473e5ecdac1da2bb972c9317a597847b6e5c264cc4ef7e2665853ce36e552f0d6c4d3f868e469b0eec6c5d97864c3f5e1cc45714735ab30c9d254d242b9c9c8cbe442e2c67a7678c671cb6deef76bb3c356f2f2577965c42befb8b3cad0c64f414449f75aef4af6edcee5c16fdaf461ee4bb1b9b8f5ec7a306850e36138abcd59b0cfb64aef2f48f6d164ef4df3ef62ea37f7e242e36e6ab430527963ca6fc9e3",
    
            "6c4968f5593650d7b4526e6dd0d3d3b6794d504d4ad5abe5634e4fcdf04f55664bc96af47546f8b36ff42bd8f17a576f4cc42f36ebceb351e8b14732e9c1c5d1c1c34be743c2c949cd6fb6334265b9c44ecd4ec9d8f6f74bcfc3454bafea74475ad445f8da66d8f351f3f0e36753cee663e150d0f4ebe950cd2f43c83770b3ee6c484c45b1ead5ee61c662476149f1ebc65957f8e662394f43747871e631fa34c4566373774e6bc23844b273ce68eaf0cb58414346ed77f577d8ee63b5fac7f9d8f74547fad7b4faf156c44cb7d044f6ed69f4f4d8cfd2f975e7e7efc5b02f703942edb4c9c34763d2e64cf1e7b46c58f27438466f4270efb06cede254d7c1f0d5e979c534775678c86a5831e93364f645d9c6ec6667cd7277f7d2e5f0d5f9376738b2efc2e9cc4144c9f7b9b145694ab6c8cd4779b7b05445efcacd5534caea46785a4e63b96fc955ce547753d8c4c972f7d9cc4f59b84e4cd1d5f652cd44416bb565c5f5e465f3"
        };
        
        // Development key strings; their serial numbers start at 1000.
        String[] devel = {
            "e5536b67d1e7d6c376f6b9d5d1f732ccebf2343376cdf853b8b26255f941c7ef41c74749cdb143f9d97673e243ee6a79c7f274ec5055f34db9b662b7d15aee654af5da514453cc30686d64cb57c3527146afd35a47636870d141c3b4697a44dae3d1c742d9d3426e724fb9b9f47ad9f2444658af6ec163cd6cd379684eeff9fa4e64c3c2e9c7f5e84942f9f674b4e2b168c3d06ebd4dd1c1c345e72fec392bead177684252b4d0b8f037e5332bf258ccf745f650346ada6b",
            "56e1f862c259b35a546536f5f6c734d752f9f1567635ece4d8c150d1f14147efc14747494db6ebaf515569cc6958b4cc465442c4d75779e849b7ebabe4b4daf6b4cdb0ed74f06652635677ea524b58d1b9736f34545942e9334a6f46f7c7c47264e5d2b35aecd9b8f167f238fad0ceb230d379b35ac263b9ccd86a63766bf3b6d36ff4e7e2dae1d46274576d4944b97634e1d0583d4dd14143b0574758c4abcaaf6daf75b771d63169ab72cbc453cb4bd2f879756f356fb6",
            "ea38cae6f6ab42abe2f7c26a6a31b37762b23663f73765efe7f137f4764147efc147c749cdb3da6539eb4febb6e54a77d6e34532526ab447e1d167f0f070342fcf6a36b535efd4e2b0f8743450c146775578d96537696549ec58d56accf245f3e7cb3058c273e53576c756b339f368d4d5f748b3c45348304b6a436a30e8d0c436b6c1cf6bf461e737d4f1ab37ccaf5661e1f3c63d4dd14143b0e54cb2cac544f6f93265d46d5435e6c8b6cb78c2c967d3d8f650d34a31c9",
            "77ced0344ccb47eb4d68e8396bed66d34f5371f6ab49e34ef7e55af5b6c147ef41474749cdf9575668d25158d7f8e3e94758f6c5d2e3e133e3c3755243394543e33242fac8ecfa4f504bb16de33575abb5c6cff0712b44d875ee72b27739e1e5b575f35850b477e2d241c5ccca73ef6c7545c7c9e1cf46f474edcdb236f1ef583457c2ccd138fa34ec594538455470d06353f163bdcd51c143b0c9ee35e7cd37c7c36dafb7da64ced7526c2f2b43b337f259f75931d9e9c1",
            "7a442b69e9c24a545959d07035ee6b6a6b36f2d0435844f3d86d724fc1c2c7efc1c847494dd656d94530ecd6cdee6f78b14c52c5ee32ce6ee7626bd150e841ee64f7b85235f37a6ac3e34a58f5726665685471f1af776cb7b571ce6376edd8754cb731c4cf3857c5c1f8d3c3ccf1f3cce84269ed54d262f24aeaf4f54b36c6f5d67743c5afcd65ca47c2d07855b6c46eeb4b587444c56741cef9da4fc97a75e8e7352fe558ea57d6d535767677392bcbc74dd7ceed49d1f0",
            "774db2d3b957ccabe268337acdcbe6f2344746e8b4f7c8b4ec68495143e7e15159faf7f72fca663033abf4f432c3e7e7b131476b336233b1b0b8ead6e8c14551c1c34b6743c24949cdd76856f1745049d4643162353134f2c2c863345a652f6c536e7135ef5431b3c3e24ec77766ceed43cc526253c2f167f574d42fe332c83471b8d952c2abe8d5d7fac156d73155c732cb57c930e3d2c5e4e1b1b54a65ecd1b92f42b15adad0634cf5e4ccf7c432b941edb3ec5546f152d574ceebe4614f7849cc354e5539c4e24ec543d4d3b74ad4305a61726141d5e9b96f4469cdd5d066c5d632fa4be6c5c959434cb833cd62d345c7eb66e17462767772e949b4f52fcdcf55e9f144c73874f1b9736a3451b72fb7cff77743b27266ecc5f1535546e2323161b96ad0f64cc1c44977c2cad632e1b33136e7dab466cf5a4f3538f3c3d5d2b26dd946c1b3d5ee6bc17ad67843755acee3b638eeb078c279475972e2c6eec750d9c5dae8e9d36b",
            "6764346b34414534f5b3b6c2b35af0695a5ad1526438d976316f7859d4b577abc6b3c1c961f1356f2b5953d7c16a3945c87ab6c4c3b7f843f878f866f141c5514143cbe743c2c949cdf3d271e178e3e4b6b763c435c95675d6b2aff3b946b0e3ce31ebb4704f3365e578f6c2f3f6cd65b33371e83537f2c3b46979322b6fccc3b1f5f1f766f7f448cd73e367c2d04eabdae372abb3c1f6c764ead4c1f4b7e7e536cc506f56523936f833b172b0abf32fe5d9cc456435b3664e78ec67d6e459d5b44e5677b869c6b6e4e73959e8cbaf5af84ce1b7e7587559e259d2e432c4f2e94376d962c6fa58f9b955f0b86e6441b7777269684b71d3d84bb2d8753559eeccd850f05733e64c6c33f54458c5d6526967f544b0b8b366c564764a47f7596f6161b2e9b1e6edcec144495168ec55f2637945d9d7c3763956e8b4b4e96931e8d9aff641f871c3e36669eed74f762ff7d338d1384678da534b47324cd1e8d0e9cac642b1cdc9f5645a"
        };
        
        
        myDevelopmentKeys = new ArrayList<PublicKey>();
        decodeKeys(devel, myDevelopmentKeys);
        
        myProductionKeys = new ArrayList<PublicKey>();
        decodeKeys(prod, myProductionKeys);
    }


    public static boolean isProductionKey(PublicKey key) {
        // Only the production list is checked, so development and unknown keys both give false.
        return myProductionKeys.contains(key);
    }
}
