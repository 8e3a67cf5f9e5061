/*
 * Canonicalizes properties text by reusing the parser states of PropertiesConfigNodeWriter and
 * putting C14nValue in place of its value state, so each pair is written into inner as a trimmed
 * key=value line that toString returns.
 */
package com.ixnemex.license;

import com.ixnemex.config.io.PropertiesConfigNodeWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * This class canonicalizes a Java properties file: each key/value pair is
 * written as a trimmed <code>key=value</code> line, so that whitespace
 * differences do not affect signature verification.
 */
public class PropertiesC14nr extends PropertiesConfigNodeWriter {

    public class C14nValue implements State {
        Writer myInner = new StringWriter();

        /**
         * Value characters build up in myInner until a line break ends the pair; a value of " b "
         * under key "a " is then written as "a=b".
         */
        public State process(char c) throws IOException {
            if (c == '\r' || c == '\n') {
                if (keyCaseSensitive) {
                    inner.write(key.trim());
                } else {
                    inner.write(key.trim().toLowerCase());
                }

                inner.write("=");
                inner.write(myInner.toString().trim());
                inner.write("\n");

                return newState(CarriageReturn.class);
            } else if (c == '\n') {
                return newState(NewLine.class);
            } else {
                myInner.write(c);

                return this;
            }
        }

    }

    StringWriter inner = new StringWriter();
    boolean keyCaseSensitive = true;

    public PropertiesC14nr() {
        super(null);

        // Mapping Value to C14nValue makes the inherited parser use this class's value state when
        // it reads a value.
        stateMap.put(Value.class, C14nValue.class);
    }

    @Override public String toString() {
        return inner.getBuffer().toString();
    }
}
