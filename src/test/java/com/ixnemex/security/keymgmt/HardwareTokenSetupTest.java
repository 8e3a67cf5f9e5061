/*
 * Runs the HardwareTokenSetup command line as a user would, against a softhsm2 token, capturing
 * what it prints and its return code. onToken puts the library, slot and PIN options before the
 * given arguments, and run swaps System.out for a buffer during the call. The tests cover usage
 * mistakes, listing, key generation, self-signed certificates, a request checked by openssl,
 * storing and exporting certificates, PKCS12 import through keytool, key pairing and removal. All
 * tests share the same token, so each uses its own ids, such as gen1, crt1 and set1. myRc holds
 * the code of the last run and must be read before the next one.
 */
package com.ixnemex.security.keymgmt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.crypto.pkcs11.SoftHsmToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HardwareTokenSetup as a user runs it, on a softhsm2 token */
class HardwareTokenSetupTest
{
    /**
     * JUnit gives each test a fresh temporary directory for exported certificates, requests and
     * key stores.
     */
    @TempDir
    Path myDir;
    /**
     * Set by every run call; the tests expect 0 on success and 1 on a refused or failed command.
     */
    private int myRc;

    @BeforeAll
    static void token() throws Exception
    {
        SoftHsmToken.pkcs11();
    }

    /** Run with -libname and the test token's slot and pin before args; returns what it printed */
    private String onToken(String... args)
    {
        // Six leading options select the library, the token slot by its label and the PIN; the
        // command's own arguments follow them.
        List<String> all = new ArrayList<>(Arrays.asList("-libname", SoftHsmToken.LIBRARY, "-slot", SoftHsmToken.LABEL, "-pin", SoftHsmToken.PIN));
        all.addAll(Arrays.asList(args));
        return run(all.toArray(new String[0]));
    }

    private String run(String... args)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output goes to a buffer only for the call, and finally restores the previous System.out
        // even when run throws.
        System.setOut(new PrintStream(buf, true));
        try {
            myRc = new HardwareTokenSetup().run(args);
        }
        finally {
            System.setOut(out);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private X509Certificate exported(String id) throws Exception
    {
        Path file = myDir.resolve(id + ".cer");
        // The certificate is exported for the id and the return code checked before the file is
        // parsed as X.509.
        onToken("-export", file.toString(), "-id", id);
        assertEquals(0, myRc);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(file)));
    }

    @Test
    void usageAndCommandLineMistakes()
    {
        // With no arguments the usage text is printed and the code is 1; "-h" is expected to show
        // the full option list.
        assertTrue(run().startsWith("Usage: HardwareTokenSetup -libname"));
        assertEquals(1, myRc);
        assertTrue(run("-h").contains("-genreq <dn>"));
        // Each command line mistake prints its own message and returns 1.
        assertTrue(run("-list").contains("Option -libname is required."));
        assertEquals(1, myRc);
        assertTrue(run("-libname", SoftHsmToken.LIBRARY, "-bogus").contains("Invalid command option: bogus"));
        assertEquals(1, myRc);
    }

    @Test
    void listSlotsAndObjects()
    {
        // Listing slots needs only the library, and each token appears with its label.
        assertTrue(run("-libname", SoftHsmToken.LIBRARY, "-list").contains(", Token: " + SoftHsmToken.LABEL));
        assertEquals(0, myRc);
        onToken("-genrsa", "1024", "-id", "lst1", "-label", "listed key");
        // "-showmod" adds the modulus, and the listing reports the 1024-bit length requested.
        String list = onToken("-list", "-all", "-showmod", "-id", "lst1");
        assertTrue(list.contains("ID: lst1"), list);
        assertTrue(list.contains("Private RSA Key"), list);
        assertTrue(list.contains("modulus: "), list);
        assertTrue(list.contains("Key length: 1024 bits"), list);
        // A label with no objects prints "<not found>" instead of failing.
        assertTrue(onToken("-list", "-label", "no such label").contains("<not found>"));
    }

    @Test
    void generateKeys()
    {
        String out = onToken("-genrsa", "1024", "-id", "gen1", "-label", "gen rsa", "-sign");
        assertEquals(0, myRc, out);
        // an id in use stops the generation unless -force is given
        assertTrue(onToken("-genrsa", "1024", "-id", "gen1").contains("Found existing key objects with same ID"));
        assertEquals(1, myRc);
        // With -force the id is reused, and -decrypt gives the new key decrypt rather than sign.
        onToken("-genrsa", "1024", "-id", "gen1", "-force", "-decrypt");
        assertEquals(0, myRc);
        onToken("-genec", "secp256r1", "-id", "gen2", "-derive");
        assertEquals(0, myRc);
        onToken("-genkey", "AES-128", "-id", "gen3");
        assertEquals(0, myRc);
        onToken("-genkey", "DES3", "-noid", "-label", "gen des");
        assertEquals(0, myRc);
        // The filter "gen" must reach gen1, gen2 and gen3, since the RSA, EC and AES key details
        // all appear in its output.
        String list = onToken("-list", "-id", "gen");
        assertTrue(list.contains("Operations: CKA_DECRYPT") && !list.contains("CKA_SIGN,"), list);
        assertTrue(list.contains("Named curve: secp256r1"), list);
        assertTrue(list.contains("Operations: CKA_DERIVE"), list);
        assertTrue(list.contains("Key type: AES"), list);
        // The DES3 key has no id, so it is looked up by its label.
        assertTrue(onToken("-list", "-label", "gen des").contains("Key type: DES3"));
    }

    @Test
    void selfSignedCertificatesSignedOnTheToken() throws Exception
    {
        onToken("-genrsa", "2048", "-id", "crt1", "-label", "cert rsa");
        // A bare -keyusage must give the certificate key usage bits 0 and 3.
        assertTrue(onToken("-gencert", "-id", "crt1", "-signalg", "SHA256withRSA", "-keyusage").contains("Certificate created."));
        X509Certificate rsa = exported("crt1");
        rsa.verify(rsa.getPublicKey());
        assertEquals("SHA256withRSA", rsa.getSigAlgName());
        assertEquals("CN=cert rsa", rsa.getSubjectX500Principal().getName());
        assertTrue(rsa.getKeyUsage()[0] && rsa.getKeyUsage()[3]);
        // A second certificate for the same id is refused.
        assertTrue(onToken("-gencert", "-id", "crt1").contains("Certificate already exists!"));

        onToken("-genec", "secp256r1", "-id", "crt2");
        // The EC key is signed through NexusProvider with no signature algorithm given; the
        // certificate must come out as SHA256withECDSA.
        onToken("-gencert", "-id", "crt2", "-provider", "NexusProvider", "-keyusage", "digitalSignature");
        assertEquals(0, myRc);
        X509Certificate ec = exported("crt2");
        ec.verify(ec.getPublicKey());
        assertEquals("SHA256withECDSA", ec.getSigAlgName());
    }

    @Test
    void certificateRequestSignedOnTheToken() throws Exception
    {
        onToken("-genrsa", "2048", "-id", "req1");
        Path req = myDir.resolve("req1.p10");
        assertTrue(onToken("-genreq", "CN=Request One, O=Example", "-id", "req1", "-file", req.toString()).contains("Saving request"));
        assertEquals(0, myRc);
        // openssl must be on the path; -verify checks the request signature against the public key
        // inside it, and -subject prints the DN.
        Process p = new ProcessBuilder("openssl", "req", "-in", req.toString(), "-verify", "-noout", "-subject").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("verify OK") && out.contains("CN = Request One"), out);
    }

    @Test
    void storeReplaceAndExportCertificates() throws Exception
    {
        onToken("-genrsa", "2048", "-id", "set1");
        onToken("-gencert", "-id", "set1");
        X509Certificate cert = exported("set1");
        Path file = myDir.resolve("set1.cer");
        // stored again by id, replacing the old one; then by modulus (no id), adding a second
        assertTrue(onToken("-setcert", file.toString(), "-id", "set1", "-replace").contains("Deleting 1 old certificates"));
        onToken("-setcert", file.toString());
        assertEquals(0, myRc);
        Path dir = Files.createDirectories(myDir.resolve("all"));
        // Two certificates export to the given name and to that name plus "-2.cer", both holding
        // the same encoding.
        onToken("-export", dir.resolve("two.cer").toString(), "-id", "set1");
        assertArrayEquals(cert.getEncoded(), Files.readAllBytes(dir.resolve("two.cer")));
        assertArrayEquals(cert.getEncoded(), Files.readAllBytes(dir.resolve("two.cer-2.cer")));
        // a certificate whose key is not the one with the id is refused
        onToken("-genrsa", "1024", "-id", "set2");
        // The certificate belongs to set1's key, so storing it under set2 is refused with code 1.
        assertTrue(onToken("-setcert", file.toString(), "-id", "set2").contains("does not match token public key"));
        assertEquals(1, myRc);
    }

    @Test
    void importPkcs12() throws Exception
    {
        Path p12 = myDir.resolve("imp.p12");
        // keytool from the running JDK creates the PKCS12 file; its output is read to the end
        // before waitFor, so a full pipe cannot block it.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
            "-keysize", "2048", "-alias", "imp", "-dname", "CN=Imported Key", "-ext", "KeyUsage=digitalSignature,keyEncipherment",
            "-storetype", "PKCS12", "-keystore", p12.toString(), "-storepass", "secret").redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        assertTrue(onToken("-import", p12.toString(), "-password", "secret").contains("Imported: "));
        assertEquals(0, myRc);
        // The imported key is found by the id "Imported Key", which matches the certificate's CN.
        String list = onToken("-list", "-id", "Imported Key");
        assertTrue(list.contains("Private RSA Key\n\t Operations: CKA_SIGN, CKA_SIGN_RECOVER, CKA_UNWRAP"), list);
        assertTrue(list.contains("Subject DN: cn=Imported Key"), list);
        // Import without -password fails with code 1.
        assertTrue(onToken("-import", p12.toString()).contains("Missing token password"));
        assertEquals(1, myRc);
    }

    @Test
    void pairKeysAndRemoveObjects()
    {
        // -noid leaves the key without an id, and -pairkeys must give it a new one starting with
        // "k".
        onToken("-genrsa", "1024", "-noid", "-label", "unpaired");
        assertTrue(onToken("-list", "-label", "unpaired").contains("ID: <null>"));
        assertTrue(onToken("-pairkeys").contains("Generating new id: k"));
        String list = onToken("-list", "-label", "unpaired");
        assertFalse(list.contains("ID: <null>"), list);
        assertTrue(list.contains("ID: k"), list);

        onToken("-genrsa", "1024", "-id", "rm1");
        onToken("-gencert", "-id", "rm1");
        // -removecerts destroys only the certificate; -remove then destroys the two objects left
        // for rm1.
        assertTrue(onToken("-removecerts", "-id", "rm1").contains("Destroying 1 objects"));
        assertTrue(onToken("-remove", "-id", "rm1").contains("Destroying 2 objects"));
        // A second removal finds nothing and returns 1.
        assertTrue(onToken("-remove", "-id", "rm1").contains("No objects found with id=rm1"));
        assertEquals(1, myRc);
        // -removeall empties the token, so the next plain listing prints "<empty>".
        onToken("-removeall");
        assertEquals(0, myRc);
        assertTrue(onToken("-list").contains("<empty>"));
    }
}
