package com.ixnemex.util.config.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A two-level hierarchy of ConfigNode, where its main-level can fetch
 * its optional values from the secondary. Somehow similar to prototypical inheritance of
 * Javascript.
 * 
 * It also has a parent to itself, for navigation operation. The parent is determined by
 * the active non-null node in the operation.
 * 
 *
 */
public class ConfigNodeWithDefault extends ConfigNode {
    ConfigNode myPrimary, myDefault;

    /*
     * An iterator over the descendants with a value in the primary or default tree.
     */
    class DefaultDescendantsIterator implements java.util.Iterator<ConfigNode> {
        Iterator<String> myKeyIterator;

        /**
         * Keys are snapshotted once; HashSet order is unspecified, unlike the base class's
         * insertion order.
         */
        DefaultDescendantsIterator() {
            Set<String> keySet = new HashSet<>();
            if (myPrimary != null) {
                keySet.addAll(ConfigNodeUtil.getDescendantKeySetOf(myPrimary, ""));
            }
            if (myDefault != null) {
                keySet.addAll(ConfigNodeUtil.getDescendantKeySetOf(myDefault, ""));
            }

            myKeyIterator = keySet.iterator();
        }

        @Override
        public boolean hasNext() {
            return myKeyIterator.hasNext();
        }

        @Override
        public ConfigNode next() {
            String keys = myKeyIterator.next();

            // getNodeOrCreate adds the path to whichever tree lacks it, so iterating grows both
            // trees.
            ConfigNode p = myPrimary.getNodeOrCreate(keys);
            ConfigNode d = myDefault.getNodeOrCreate(keys);

            ConfigNode cn = new ConfigNodeWithDefault(p, d);
            if (d != null)
                cn.setCaseIgnore(d.isCaseIgnore());
            else if(p != null)
                cn.setCaseIgnore(p.isCaseIgnore());
            else 
                cn.setCaseIgnore(false);
            // The parent is the wrapped node's parent, a plain node, not this wrapper.
            cn.setParent(p != null ? p.myParent : d != null ? d.myParent : null);
            return cn;
        }

    }

    /**
     * Enumerate the children of a node object where the set of keys
     * is the non-strict union of both sets, and the value is a ConfigNodeWithDefault instance.
     *
     */
    class DefaultChildrenEnumerator implements java.util.Enumeration<ConfigNode> {
        Iterator<String> myInner;

        protected DefaultChildrenEnumerator() {
            Set<String> keySet = new HashSet<>();
            if (myPrimary != null)
                keySet.addAll(myPrimary.getChildrenKeySet());
            if (myDefault != null)
                keySet.addAll(myDefault.getChildrenKeySet());
            myInner = keySet.iterator();
        }

        @Override
        public boolean hasMoreElements() {
            return myInner.hasNext();
        }

        @Override
        public ConfigNode nextElement() {
            String key = myInner.next();
            // As in the descendants iterator, a child missing in either tree is created.
            ConfigNode p = myPrimary.getNodeOrCreate(key);
            ConfigNode d = myDefault.getNodeOrCreate(key);

            ConfigNode cn = new ConfigNodeWithDefault(p, d);
            if (d != null)
                cn.setCaseIgnore(d.isCaseIgnore());
            else if(p != null)
                cn.setCaseIgnore(p.isCaseIgnore());
            else 
                cn.setCaseIgnore(false);
            cn.setParent(p != null ? p.myParent : d != null ? d.myParent : null);
            return cn;
        }

    }

    /**
     * Constructor.
     * 
     * @param primary
     *            configNode composition, an empty node is used if null
     * @param def
     *            configNode composition, an empty node is used if null
     */
    public ConfigNodeWithDefault(ConfigNode primary, ConfigNode def) {
        myPrimary = primary == null ? new ConfigNode() : primary;
        myDefault = def == null ? new ConfigNode() : def;
        if (myDefault == null) return;
        // Case-ignore follows the default tree.
        myCaseIgnore = myDefault.isCaseIgnore();
        
        // Primary node must have the same structure as default node,
        // otherwise node with keys that are set in the default node
        // but not in primary are ignored.
        // This is done in place.
        
        Set<String> keys = ConfigNodeUtil.getDescendantKeySetOf(myDefault, "");
        // Pads the caller's primary tree in place with null-valued nodes for every valued path of
        // the default, so navigation through the primary reaches all default keys.
        for (Iterator<String> i = keys.iterator(); i.hasNext();) {
            String keys1 = i.next();
            myPrimary.getNodeOrCreate(keys1); 
        }
    }

    @Override
    public void addNode(ConfigNode n) {
        myPrimary.addNode(n);
    }

    /*
     * Accessors
     */
    public List<ConfigNode> children() {
        // Each call builds fresh wrappers and may add missing children to either tree.
        return Collections.list(new DefaultChildrenEnumerator());
    }

    @SuppressWarnings("unchecked")
    public Object clone() {
        // Only the primary is cloned, shallowly; the default tree stays shared.
        return new ConfigNodeWithDefault((ConfigNode) myPrimary.clone(), myDefault);
    }

    /**
     * Return the list of all descendants with a value, under the context of
     * primary and default settings.
     * 
     * @return the list of descendant nodes
     */
    @Override
    public List<ConfigNode> descendants() {
        ArrayList<ConfigNode> result = new ArrayList<>();
        new DefaultDescendantsIterator().forEachRemaining(result::add);
        return result;
    }


    /**
     * Assemble a child from either primary or default
     * 
     * @param key
     * @return the combined child, or null if neither has it
     */
    protected ConfigNode getChild(String key) {
        ConfigNode p = null, d = null;
        ConfigNode parent = null;
        d = myDefault.getChild(key);
        if (d != null) parent = myDefault;
        // Primary is checked second so its tree becomes the parent when both have the key.
        p = myPrimary.getChild(key);
        if (p != null) parent = myPrimary;
        if (p == null && d == null) return null;
        ConfigNode n = new ConfigNodeWithDefault(p, d);
        n.setParent(parent);
        return n;
    }

    /**
     * Return the set of keys for branches and leaves
     * that are under the Primary or under the Default tree.
     *
     */
    Set<String> getChildrenKeySet() {
        Set<String> result = new HashSet<String>();
        if (myPrimary != null) result.addAll(myPrimary.getChildrenKeySet());
        if (myDefault != null) result.addAll(myDefault.getChildrenKeySet());
        return result;
    }

    /**
     * Return the key that is set in either wrapped node.
     * May return null ...
     */
    public String getKey() {
        String result = myPrimary.getKey();
        if (result == null) result = myDefault.getKey();
        return result;
    }

    /**
     * Lookup a node in all after the other.
     */
    @Override
    ConfigNode getNode(List<String> keys) {
        ConfigNode p = null, d = null;
        ConfigNode parent = null;
        // Unlike the iterators, this lookup creates nothing. The case flag comes from the default
        // match when present.
        d = myDefault.getNode(keys);
        if (d != null)
            parent = d.myParent;
        p = myPrimary.getNode(keys);
        if (p != null)
            parent = p.myParent;
        if (p == null && d == null)
            return null;
        ConfigNode n = new ConfigNodeWithDefault(p, d);
        if (d != null)
            n.setCaseIgnore(d.isCaseIgnore());
        else if(p != null)
            n.setCaseIgnore(p.isCaseIgnore());
        
        n.setParent(parent);
        return n;
    }

    /**
     * Get the path of the primary.
     */
    @Override
    public String getPath() {
        // When only the default had a node, the primary is a fresh empty root and this returns "".
        return myPrimary.getPath();
    }

    /**
     * Lookup the value of both node, value of primary is winning
     * unless it is null.
     * @return the value, or null.
     */
    public String getValue() {
        // Primary wins whenever it reads as a String, even an empty one. A primary value of
        // another type reads null here, so the default text shows through while getValueObject
        // returns the primary object.
        String result = myPrimary.getValue();
        if (result == null) result = myDefault.getValue();
        return result;
    }

    /**
     * Lookup the value of both node, value of primary is winning
     * unless it is null.
     * @return value, or null.
     */
    @Override
    public Object getValueObject() {
        Object result = myPrimary.getValueObject();
        if (result == null) result = myDefault.getValueObject();
        return result;
    }

    @Override
    void remove(List<String> keys) {
        // Only the primary changes; a removed key that also exists in the default stays visible.
        myPrimary.remove(keys);
    }

    public void set(String keys, String value) {
        myPrimary.set(keys, value);
    }

    protected void setNode(String key, ConfigNode node) {
        myPrimary.setNode(key, node);
        // The attached child's parent is the primary node.
        node.myParent=myPrimary;
    }

    /**
     * The default part is not over-written !!
     */
    protected void setObject(String keys, Object value) {
        myPrimary.setObject(keys, value);
    }

    public void setValue(String s) {
        myPrimary.setValue(s);
    }

    public void setValueObject(Object o) {
        myPrimary.setValueObject(o);
    }

    /**
     * toString()
     */
    public String toString() {
        String s = "";
        // Primary lines come first, then the default tree after "DEFAULT:".
        s += myPrimary != null ? myPrimary.toString() : theNullKey + "\n";
        s += "\nDEFAULT:" + (myDefault != null ? myDefault.toString() : theNullKey + "\n");
        return s;
    }
}
