package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.util.clock.Clock;
import com.ixnemex.util.clock.RealTimeClock;

import java.io.StringWriter;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;

/**
 * Creates a PKCS#11 key store through the SunPKCS11 provider. The value of the configuration node is the
 * PKCS#11 library; the mandatory element 'name' and the optional elements 'description', 'slot',
 * 'slotListIndex', 'enabledMechanisms', 'disabledMechanisms' and 'attributes' are passed on to the
 * provider configuration. The optional element 'pin' is used to load the key store.
 */
public class SunPkcs11KeyStoreFactory implements Factory {
    /**
     * Time source for logging
     */
    Clock clock = new RealTimeClock();

    /**
     * Constructor with a given clock
     * 
     * @param clock time source used when logging the key store
     */
    public SunPkcs11KeyStoreFactory(Clock clock) {
        this();
        this.clock = clock;
    }

    /**
     * Constructor
     */
    public SunPkcs11KeyStoreFactory() {
    }

    @Override
    public Object newInstance(ConfigNode node) throws ConfigurationException {
        try {

            String library = node.getString();
            // Builds the SunPKCS11 provider configuration, one key=value per line, in the order
            // below.
            StringWriter w = new StringWriter();
            w.append("library=").append(library).append("\n");
            // 'name' is mandatory because the provider name used for the key store is derived from
            // it.
            String name = node.getMandatory("name").getString();
            w.append("name=").append(name).append("\n");
            if (node.get("description") != null) {
                w.append("description=").append(node.get("description").getString()).append("\n");
            }
            if (node.get("slot") != null) {
                w.append("slot=").append(node.get("slot").getString()).append("\n");
            }
            if (node.get("slotListIndex") != null) {
                w.append("slotListIndex=").append(node.get("slotListIndex").getString()).append("\n");
            }
            if (node.get("enabledMechanisms") != null) {
                w.append("enabledMechanisms=").append(node.get("enabledMechanisms").getString()).append("\n");
            }
            if (node.get("disabledMechanisms") != null) {
                w.append("disabledMechanisms=").append(node.get("disabledMechanisms").getString()).append("\n");
            }
            if (node.get("attributes") != null) {
                w.append("attributes=").append(node.get("attributes").getString()).append("\n");
            }

            // "--" tells SunPKCS11 that the rest is the configuration text itself, not a file name.
            String config = "--" + w;
            try {
                // The installed SunPKCS11 provider is configured into a new instance (Java 9 on).
                // Any failure here, including a missing provider, becomes this ConfigurationException.
                Provider p = Security.getProvider("SunPKCS11").configure(config);
                // addProvider does nothing if a provider with the same name is already installed,
                // so the earlier one stays in use.
                Security.addProvider(p);

            } catch (Exception e) {
                throw new ConfigurationException("Class sun.security.pkcs11.SunPKCS11 not available", e);
            }

            // The provider registers itself as "SunPKCS11-" plus the configured name.
            KeyStore ks = KeyStore.getInstance("PKCS11", "SunPKCS11-" + name);
            char[] pass = null;
            // The pin is trimmed. An absent or null pin loads the store with a null password.
            if (node.get("pin") != null && node.get("pin").getString() != null) {
                pass = node.get("pin").getString().trim().toCharArray();
            }
            ks.load(null, pass);
            KeyStoreUtil.logKeyStore(name, ks, clock);
            return ks;
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException(e);
        }
    }
}
