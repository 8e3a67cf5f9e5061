/*
 * Compiles a node's string into a java.util.regex.Pattern, reporting bad syntax as a
 * ConfigurationException.
 */
package com.ixnemex.config.wiring.factory;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ConfigurationException;
import com.ixnemex.config.wiring.Factory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class PatternFactory implements Factory {

    @Override
    public Object newInstance(ConfigNode n) throws ConfigurationException {
        try {
            // The pattern is compiled with no flags, and each call compiles afresh.
            return Pattern.compile(n.getString());
        } catch (PatternSyntaxException e) {
            throw new ConfigurationException(e);
        }
    }

}
