/*
 * Gives an init() hook whose default does nothing; DependencySetterMixin overrides it.
 */
package com.ixnemex.config.wiring;

public interface Autowired {
    default void init() throws  Exception {

    };
}
