/*
 * Builds an SSLContext from a configuration node: it picks the protocol and optional provider,
 * optionally builds trust managers and key managers from key stores, then initializes the context.
 * Each created context is the key under which its key managers, trust managers, key store and pin
 * are stored in the maps, so the getters can look them up later. A trust store is first looked up
 * by name in the optional cache and otherwise built through the wirer. The wirer must be set
 * before any node with 'keys', or with a 'trust' the cache cannot resolve, is processed.
 */
package com.ixnemex.security;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;
import com.ixnemex.config.wiring.NamedObjectCache;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Creates SSLContext objects from configuration. Supports the optional elements 'protocol' (default TLS),
 * 'provider', 'trust' (a named trust store or a key store definition), 'keys' (a key store definition)
 * and 'pin' (the key store pin). The key managers, trust managers, key store and pin used for each
 * context are remembered and can be retrieved afterwards.
 */
public class SslContextFactory implements Factory {
    /**
     * Filled by every successful newInstance call; the value is null when the node had no 'trust'
     * element.
     */
    protected Map<SSLContext, TrustManager[]> trustManagers = new HashMap<SSLContext, TrustManager[]>();

    protected Map<SSLContext, KeyManager[]> keyManagers = new HashMap<SSLContext, KeyManager[]>();

    protected Map<SSLContext, KeyStore> keyStores = new HashMap<SSLContext, KeyStore>();

    protected Map<SSLContext, char[]> pins = new HashMap<SSLContext, char[]>();

    /**
     * Optional; when unset, every 'trust' element is built through the wirer as a key store
     * definition.
     */
    protected NamedObjectCache<KeyStore> trustStores;

    ConfigNodeWirer wirer;

    public void setWirer(ConfigNodeWirer wirer) {
        this.wirer = wirer;
    }

    @Override
    public Object newInstance(ConfigNode node) throws ConfigurationException {
        try {
            String protocol = "TLS";
            if (node.get("protocol") != null) {
                protocol = node.get("protocol").getString();
            }

            // A null provider selects the single-argument getInstance, which searches the
            // installed providers.
            String provider = null;
            if (node.get("provider") != null) {
                provider = node.get("provider").getString();
            }

            SSLContext sslcontext;
            if (provider != null) {
                sslcontext = SSLContext.getInstance(protocol, provider);
            } else {
                sslcontext = SSLContext.getInstance(protocol);
            }
            TrustManager tm[] = null;
            if (node.get("trust") != null) {
                KeyStore trust = null;
                // The 'trust' string is tried as a cache name first; on a miss the same node is
                // wired as a key store definition.
                if (trustStores != null) trust = trustStores.getObject(node.get("trust").getString());
                if (trust == null) trust = (KeyStore) wirer.makeInstance(KeyStore.class, node.get("trust"));
                // The SunX509 algorithm is fixed here and is not configurable.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
                tmf.init(trust);
                tm = tmf.getTrustManagers();
            }
            KeyManager km[] = null;
            if (node.get("keys") != null) {
                KeyStore keys = (KeyStore) wirer.makeInstance(KeyStore.class, node.get("keys"));
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                // Without a 'pin' element the key manager factory is initialized with a null
                // password.
                char[] pin = null;
                ConfigNode pn = node.get("pin");
                if (pn != null) pin = pn.getString().toCharArray();
                kmf.init(keys, pin);
                km = kmf.getKeyManagers();
                // Key stores and pins are recorded only when 'keys' is present, so getKeyStore and
                // getPin return null otherwise.
                keyStores.put(sslcontext, keys);
                pins.put(sslcontext, pin);
            }
            // Null key or trust managers make the context fall back to the installed defaults, and
            // the null random source selects the default SecureRandom.
            sslcontext.init(km, tm, null);
            keyManagers.put(sslcontext, km);
            trustManagers.put(sslcontext, tm);
            return sslcontext;
        } catch (NoSuchAlgorithmException e) {
            // Covers both an unknown protocol and an unavailable SunX509 algorithm.
            throw new ConfigurationException("SSL protocol or key manager algorithm missing", e);
        } catch (UnrecoverableKeyException e) {
            throw new ConfigurationException("Cannot load key store", e);
        } catch (KeyStoreException e) {
            throw new ConfigurationException("Cannot load key or trust store", e);
        } catch (KeyManagementException e) {
            throw new ConfigurationException("Unable to initialize trust managers", e);
        } catch (NoSuchProviderException e) {
            throw new ConfigurationException("No such JSSE provider", e);
        }
    }

    /**
     * Returns null for a context this factory did not create, or for one built without 'keys'.
     */
    public KeyManager[] getKeyManagers(SSLContext sslc) {
        return keyManagers.get(sslc);
    }

    public TrustManager[] getTrustManagers(SSLContext sslc) {
        return trustManagers.get(sslc);
    }

    public KeyStore getKeyStore(SSLContext sslc) {
        return keyStores.get(sslc);
    }

    public char[] getPin(SSLContext sslc) {
        return pins.get(sslc);
    }

    public void setTrustStores(NamedObjectCache<KeyStore> trustStores) {
        this.trustStores = trustStores;
    }
}
