package com.ixnemex.crypto.pkcs11;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Assumptions;

/**
 * The softhsm2 token the PKCS#11 tests run on. Once per JVM it writes the config file named by
 * SOFTHSM2_CONF (set by the pom's surefire configuration) pointing at a fresh temporary token
 * directory, and initializes one token there with softhsm2-util.
 */
public final class SoftHsmToken
{
    /** Debian's softhsm2 module */
    public static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so";
    public static final String LABEL = "p11test";
    public static final String PIN = "1234";
    public static final String SO_PIN = "12345678";

    private static Pkcs11 thePkcs11;
    private static int theSlot;

    private SoftHsmToken() {}

    /**
     * @return the module, loaded and initialized, with the test token in it
     */
    public static synchronized Pkcs11 pkcs11() throws Exception
    {
        if (null == thePkcs11) {
            String conf = System.getenv("SOFTHSM2_CONF");
            Assumptions.assumeTrue(null != conf, "SOFTHSM2_CONF not set (run through Maven)");
            Path tokens = Files.createTempDirectory("softhsm2-tokens");
            tokens.toFile().deleteOnExit();
            Files.createDirectories(Paths.get(conf).toAbsolutePath().getParent());
            Files.write(Paths.get(conf), ("directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n")
                .getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", LABEL, "--so-pin", SO_PIN, "--pin", PIN)
                .redirectErrorStream(true).redirectOutput(new File(tokens.toFile(), "init.log")).start();
            if (0 != p.waitFor()) {
                throw new IllegalStateException("softhsm2-util failed: " + Files.readString(tokens.resolve("init.log")));
            }
            Pkcs11 pkcs11 = new Pkcs11(LIBRARY);
            for (int slot : pkcs11.getSlots(true)) {
                TokenInfo info = new TokenInfo(pkcs11);
                info.get(slot);
                if (LABEL.equals(info.label())) {
                    theSlot = slot;
                }
            }
            thePkcs11 = pkcs11;
        }
        return thePkcs11;
    }

    /**
     * @return the slot of the test token
     */
    public static int slot() throws Exception
    {
        pkcs11();
        return theSlot;
    }

    /**
     * @return a read-write session on the test token, logged in as user
     */
    public static Session userSession() throws Exception
    {
        Session s = new Session(pkcs11(), slot());
        s.openRw();
        try {
            s.loginUser(PIN);
        }
        catch (Pkcs11Exception e) {
            // the login state is shared by all sessions of the application
            if (Pkcs11.CKR_USER_ALREADY_LOGGED_IN != e.getCode()) {
                throw e;
            }
        }
        return s;
    }
}
