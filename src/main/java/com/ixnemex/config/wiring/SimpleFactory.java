/*
 * Creates an instance of one fixed class through its no-argument constructor. The ConfigNodeWirer
 * then wires the new object from the given node, against the wirer's root and root path.
 */
package com.ixnemex.config.wiring;

import com.ixnemex.config.ConfigNode;

public class SimpleFactory implements Factory {
    Class c;
    /**
     * This field must be set, through the two-argument constructor or setWirer, before newInstance
     * is called; the one-argument constructor leaves it null.
     */
    ConfigNodeWirer wirer;

    public SimpleFactory(Class c) {
        this.c = c;
    }

    public SimpleFactory(Class c, ConfigNodeWirer wirer) {
        this.c = c;
        this.wirer = wirer;
    }

    public void setWirer(ConfigNodeWirer wirer) {
        this.wirer = wirer;
    }
    
    @Override
    public Object newInstance(ConfigNode n) throws ConfigurationException {
        try {
            Object o = c.newInstance();
            wirer.wireNoInit(o, n, wirer.getRoot(), wirer.getRootPath()); 
            return o;
        } catch (InstantiationException e) {
            // The constructor's underlying cause is reported, not the InstantiationException
            // wrapper.
            throw wirer.newConfigurationExceptionOn("", n, e.getCause());
        } catch (IllegalAccessException e) {
            throw wirer.newConfigurationExceptionOn("", n, e);
        }
    }
}
