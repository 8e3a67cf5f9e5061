/*
 * Adds no members to Factory; ConstructorBasedFactory implements this type.
 */
package com.ixnemex.config.wiring;

public interface ClassParametrizedFactory extends Factory {

}
