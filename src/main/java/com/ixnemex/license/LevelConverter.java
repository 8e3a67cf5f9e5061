package com.ixnemex.license;

import java.util.logging.Level;

import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.converters.Converter;
import org.eclipse.persistence.sessions.Session;

/**
 * Stores java.util.logging.Level values in the database as their names.
 */
public class LevelConverter implements Converter {

    /**
     * Convert the data value to an object value.
     */
    public Object convertDataValueToObjectValue(Object value, Session session) {
        // Level.parse accepts a level name or an integer string; unknown text raises
        // IllegalArgumentException.
        return Level.parse((String) value);
    }

    /**
     * Convert the object value to a data value.
     */
    public Object convertObjectValueToDataValue(Object value, Session session) {
        // The name written here is what Level.parse reads back above.
        return ((Level)value).getName();
    }

    /**
     * Initialize.
     */
    public void initialize(DatabaseMapping mapping, Session session) {
    }

    /**
     * This converter is immutable.
     */
    public boolean isMutable() {
        return false;
    }

    private static final long serialVersionUID = 116478626706884603L;
}
