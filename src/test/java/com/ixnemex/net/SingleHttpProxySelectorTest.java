/*
 * Installs a SingleHttpProxySelector as the JVM default and checks which URIs it sends to its HTTP
 * proxy, restoring the previous default afterwards.
 */
package com.ixnemex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;

class SingleHttpProxySelectorTest {

    @Test
    void selectsProxyUnlessHostListed() {
        ProxySelector before = ProxySelector.getDefault();
        // The wrapped selector from ProxySelector.of(null) answers NO_PROXY for every URI.
        SingleHttpProxySelector sel = new SingleHttpProxySelector(ProxySelector.of(null));
        sel.setHost("localhost");
        sel.setPort(3128);
        // Patterns are separated by ';', may carry spaces, and use * and ? wildcards.
        sel.setNoProxyFor("*.intra.test; build?.lan");
        try {
            // init makes the selector the JVM-wide default, which the finally block undoes.
            sel.init();
            assertSame(sel, ProxySelector.getDefault());
            List<Proxy> p = ProxySelector.getDefault().select(URI.create("https://www.example.org/x"));
            assertEquals(Proxy.Type.HTTP, p.get(0).type());
            assertEquals(3128, ((InetSocketAddress) p.get(0).address()).getPort());
            // Matching ignores case: INTRA matches the lower-case pattern.
            assertEquals(List.of(Proxy.NO_PROXY), sel.select(URI.create("http://ca.INTRA.test/")));
            assertEquals(List.of(Proxy.NO_PROXY), sel.select(URI.create("http://build7.lan/")));
            // The list replaces the defaults, and other schemes go to the wrapped selector.
            assertEquals(Proxy.Type.HTTP, sel.select(URI.create("http://localhost/")).get(0).type());
            assertEquals(List.of(Proxy.NO_PROXY), sel.select(URI.create("ldap://www.example.org/")));
        } finally {
            ProxySelector.setDefault(before);
        }
    }
}
