package com.ixnemex.config.wiring;

import com.ixnemex.config.ConfigNode;

/**Instantiate a type based on instructions from a ConfigNode tree.
 * The root node is the node that defines the instance.
 *
 */
public interface Factory {

    /**Create a new instance based on the provided ConfigNode.
     * 
     * @param n The root ConfigNode of the object to create.
     * @return A new instance.
     * @throws ConfigurationException When problems are encountered.
     */
    public Object newInstance(ConfigNode n) throws ConfigurationException;
    
    
}
