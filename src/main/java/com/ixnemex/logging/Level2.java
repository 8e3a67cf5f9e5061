/*
 * Adds one extra logging level, NEGATIVE, ranked between INFO (800) and WARNING (900).
 */
package com.ixnemex.logging;

import java.util.logging.Level;

public class Level2 extends Level {

    public static Level NEGATIVE = new Level2("NEGATIVE", 810);

    protected Level2(String name, int value) {
        super(name, value);
    }
}
