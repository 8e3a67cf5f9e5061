/*
 * Generic marker type with no members; MixinFactory returns it and DependencySetterMixin
 * implements it.
 */
package com.ixnemex.config.wiring;

public interface Mixin<T> {
}
