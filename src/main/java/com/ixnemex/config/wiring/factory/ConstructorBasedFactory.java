/*
 * Builds an object from a config node, using either the no-argument constructor or a public
 * constructor matched to the node's "parameter" children. The class comes from an optional "class"
 * child, loaded through the wirer's calling class loader; without that child, the base class is
 * used. With parameters, each public constructor whose argument count equals the number of
 * children is tried, with the wirer building the arguments by position. The first constructor that
 * succeeds wins; if none does, a ConfigurationException carries the last failure. setWirer must be
 * called first whenever a class name or parameters are present.
 */
package com.ixnemex.config.wiring.factory;

import com.ixnemex.config.ConfigNode;
import com.ixnemex.config.wiring.ClassParametrizedFactory;
import com.ixnemex.config.wiring.ConfigNodeWirer;
import com.ixnemex.config.wiring.ConfigurationException;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstructorBasedFactory<T> implements ClassParametrizedFactory {

    Logger log = Logger.getLogger(getClass().getName());

    Class<T> baseClass;
    ConfigNodeWirer wirer;

    public ConstructorBasedFactory(Class<T> baseClass) {
        this.baseClass = baseClass;
    }

    public void setWirer(ConfigNodeWirer wirer) {
        this.wirer = wirer;
    }

   

    @Override
    public T newInstance(ConfigNode n) throws ConfigurationException {

        String className = (n.get("class") != null) ? n.get("class").getString() : null;
        try {
            // Class.forName with true runs the loaded class's static initialisers.
            Class<T> c = (Class<T>) (className != null ? Class.forName(className, true, wirer.getCallingClassLoader())
                    : baseClass);
            ConfigNode parameterRoot = n.get("parameter");
            if (parameterRoot != null) {
                // getConstructors returns only public constructors and in no set order, so which
                // of several equal-arity constructors is tried first is not fixed.
                Constructor[] constructors = c.getConstructors();
                Exception lastFailure = null;
                for (Constructor<?> constructor : constructors) {
                    Constructor<T> typedConstructor = (Constructor<T>) constructor;
                    try {
                        Class[] parameterTypes = typedConstructor.getParameterTypes();
                        List<ConfigNode> children = parameterRoot.children();
                        // Only the argument count is compared here. For example, two parameter
                        // children skip a (String) constructor and go on to try a (String, int)
                        // one.
                        if (parameterTypes.length != children.size())
                            continue;
                        Object[] constructorParams = new Object[parameterTypes.length];
                        for (int i = 0; i < parameterTypes.length; i++) {
                            Class<?> cc = parameterTypes[i];
                            ConfigNode paramConfig = children.get(i);
                            // Each argument is built, wired and initialised by makeInstance for
                            // the declared parameter type before the constructor is called.
                            Object param = wirer.makeInstance(cc, paramConfig);
                            constructorParams[i] = param;
                        }
                        log.log(Level.FINE, "Invoking {1}.{0}({2})", new Object[] { typedConstructor, c, constructorParams });
                        return typedConstructor.newInstance(constructorParams);
                    } catch (Exception e) {
                        // Any exception, whether from building an argument or from the constructor
                        // itself, moves on to the next candidate. The arguments are rebuilt for
                        // every candidate tried.
                        log.log(Level.FINER, "Rejecting {0} for {1}", new Object[] { typedConstructor, c });
                        lastFailure = e;
                    }

                }
                throw new ConfigurationException("No constructor for " + className + "that matches parameters.", lastFailure);
            } else {
                // With no "parameter" child, the public no-argument constructor is the only route.
                return (T) c.newInstance();
            }
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Unable to instantiate " + className, e);
        } catch (InstantiationException e) {
            throw new ConfigurationException("Unable to instantiate " + className, e);
        } catch (IllegalAccessException e) {
            throw new ConfigurationException("Unable to instantiate " + className, e);
        }
    }
}
