/*
 * Builds a Mixin bound to the given target, or fails with a ConfigurationException.
 */
package com.ixnemex.config.wiring;

public interface MixinFactory<T> {

    public Mixin<? super T> newInstance(T target) throws ConfigurationException;
}
