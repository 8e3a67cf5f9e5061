/*
 * Reads logging handler settings from a LogManager's properties, falling back to the caller's
 * default. Every getter starts from getString, which trims the value; getInt and getLevel then
 * parse it, while getFilter and getFormatter load the named class through the system class loader
 * and call its no-argument constructor.
 */
package com.ixnemex.logging;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Reads handler settings from a LogManager's properties, giving the default where a property is
 * missing or does not hold a usable value.
 */
public class LogUtil {

    /**
     * A property of only blanks comes back as an empty string, not the default.
     */
    public static String getString(LogManager manager, String name, String defaultValue) {
        String value = manager.getProperty(name);
        return (value == null) ? defaultValue : value.trim();
    }

    public static int getInt(LogManager manager, String name, int defaultValue) {
        String value = getString(manager, name, null);
        try {
            // For example "8 " trims to "8" and gives 8, while "eight" throws and gives the
            // default.
            return (value == null) ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static Level getLevel(LogManager manager, String name, Level defaultValue) {
        String value = getString(manager, name, null);
        try {
            // Level.parse takes a level name such as FINE or a number such as 500.
            return (value == null) ? defaultValue : Level.parse(value);
        }
        catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public static Filter getFilter(LogManager manager, String name, Filter defaultValue) {
        return newInstance(getString(manager, name, null), Filter.class, defaultValue);
    }

    public static Formatter getFormatter(LogManager manager, String name, Formatter defaultValue) {
        return newInstance(getString(manager, name, null), Formatter.class, defaultValue);
    }

    private static <T> T newInstance(String className, Class<T> type, T defaultValue) {
        try {
            if (className != null) {
                // A missing class, an inaccessible constructor, or a class of the wrong type all
                // end in the catch.
                return type.cast(ClassLoader.getSystemClassLoader().loadClass(className)
                    .getDeclaredConstructor().newInstance());
            }
        }
        catch (Exception e) {
            // an unusable class name gives the default
        }
        return defaultValue;
    }
}
