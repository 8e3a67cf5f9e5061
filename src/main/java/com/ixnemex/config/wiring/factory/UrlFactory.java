/*
 * Parses a node's string into a java.net.URL, wrapping malformed input in a
 * ConfigurationException.
 */
package com.ixnemex.config.wiring.factory;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlFactory implements Factory {

    @Override
    public Object newInstance(ConfigNode n) throws ConfigurationException {
        try {
            // The string must carry a known protocol; a relative text such as "a/b" fails here.
            return new URL(n.getString());
        } catch (MalformedURLException e) {
            throw new ConfigurationException(e);
        }
    }
}
