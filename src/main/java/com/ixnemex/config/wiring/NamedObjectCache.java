/*
 * Looks up a value of type T by its string key.
 */
package com.ixnemex.config.wiring;

public interface NamedObjectCache<T> {
    
    public T getObject(String key);
    
}
