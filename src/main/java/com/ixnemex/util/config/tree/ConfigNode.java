package com.ixnemex.util.config.tree;

import com.ixnemex.util.types.ByteArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.stream.Collectors;

/**
 * Configuration data organised in a tree hierarchy.
 * Each node in the tree has a key and an optional value.
 * 
 * Access to the tree: commonly, the tree is accessed with dot-separated key path
 * using <code>get</code> method.
 * 
 * Examples:
 *  database.recovery.enabled
 *  database.restore.enabled
 *  adapters.ftp.listenOnPort
 *
 */
public class ConfigNode {
    protected String   myPath  = "";       // Path
    protected String   myKey;             // my own key
    protected Object   myValue;           // Could be leaf value, or branch value.

    protected LinkedHashMap<String, ConfigNode> myChildren;
    protected boolean  myCaseIgnore   = false;
    protected ConfigNode myParent;

    protected final static String theNullKey = "(null)"; 
    
    static class TreeEnumerator implements java.util.Iterator<ConfigNode> {
        ConfigNode myCurrentChild;

        java.util.Iterator<ConfigNode> myChildren;
        java.util.Iterator<ConfigNode> mySub;
        boolean hasChildToReturn = false;

        ConfigNode myNext;

        TreeEnumerator(java.util.Iterator<ConfigNode> children) {
            myChildren = children;
            loadNext();
        }

        @Override
        public boolean hasNext() {
            return myNext != null;
        }

        @Override
        public ConfigNode next() {
            if(myNext == null)
                throw new NoSuchElementException("TreeEnumerator");
            ConfigNode result = myNext;
            loadNext();
            return result;
        }

        /**
         * Yields a child only when its value is non-null, and only after all of that child's
         * descendants. Nodes without a value are walked through but never returned. Each subtree
         * comes from the child's own descendants(), so an overriding subclass decides what is
         * listed below it.
         */
        protected void loadNext() {
            while (mySub == null || (!mySub.hasNext())) {
                if (hasChildToReturn && myCurrentChild.getValueObject() != null) {
                    hasChildToReturn = false;
                    myNext = myCurrentChild;
                    return;
                }

                if (myChildren.hasNext()) {
                    myCurrentChild = myChildren.next();
                    hasChildToReturn = true;
                    if (myCurrentChild.children() != null && !myCurrentChild.children().isEmpty()) {
                        mySub = myCurrentChild.descendants().iterator();
                    } else {
                        mySub = null;
                    }
                    continue;
                }
                myNext = null;
                return;

            }
            myNext = mySub.next();
        }

    }

    /**
     * Constructor.
     * Root key is null
     *  
     */
    public ConfigNode() {
    }

    /**
     * Constructor of a node with one key and an arbitrary value.
     * 
     */
    protected ConfigNode(String key, Object value) {
        myKey = key;
        myValue = value;
    }


    /**
     * Constructor of a map with one key-value value.
     * 
     */
    public ConfigNode(String key, String value) {
        myKey = key;
        myValue = value;
    }

    /**
     * Constructor of a map with one key-value value.
     * 
     */
    public ConfigNode(String key, String value, boolean ignoreCase) {
        myKey = key;
        myValue = value;
        myCaseIgnore = ignoreCase;
    }

    /**
     * Add a node. 
     * @param n
     */
    public void addNode(ConfigNode n) {
        // The parent is set before the lookup, so n points here even when it is merged into an
        // existing child and never stored.
        n.setParent(this);
        // The key goes through the dotted-path lookup, so a null key resolves to this node itself
        // and n merges into this node. setNode below stores the key as one literal entry.
        ConfigNode c = getNode(n.getKey());
        if (c == null) {
            setNode(n.getKey(), n);
            return;
        }
        // Copy value
        if (n.myValue != null)
            c.myValue = n.myValue;
        // Copy children 
        java.util.Set<String> keySet = n.getChildrenKeySet();
        // The merge recurses, so an existing subtree keeps the entries n lacks. A value is only
        // overwritten when n has one.
        for (java.util.Iterator<String> i = keySet.iterator(); i.hasNext();) {
            String key = i.next();
            ConfigNode otherChild = n.getNode(key);
            c.addNode(otherChild);
        }

    }

    /*
     * Accessor for the children.
     */
    public List<ConfigNode> children() {
        if(myChildren == null)
            return Collections.emptyList();
        return new ArrayList<ConfigNode>(myChildren.values());
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @SuppressWarnings("unchecked")
    public Object clone() {
        // The copy is shallow: the map is new but holds the same child nodes, whose parent fields
        // are left unchanged. The new node has no parent and case-ignore off.
        ConfigNode n = new ConfigNode(myKey, myValue);
        if (myChildren != null) {
            LinkedHashMap<String, ConfigNode> c = (LinkedHashMap) myChildren.clone();
            n.myChildren = c;
        }
        return n;
    }

    /**
     * Return a list of descendants with a non-null value.
     * It traverses the tree pre-order, depth-first Practically, it is a
     * complete flattening of the tree, minus the intermediate no-value nodes.
     * 
     * @return list of name to values
     */
    public List<ConfigNode> descendants() {
        // A node without children gets an empty map here, so the field is no longer null
        // afterwards.
        if (myChildren == null)
            myChildren = new LinkedHashMap<String, ConfigNode>(1);

        ArrayList<ConfigNode> result = new ArrayList<ConfigNode>();
        new TreeEnumerator(myChildren.values().iterator()).forEachRemaining(result::add);
        return result;
    }

    /**
     * Convert a key form string as path notation, to list format
     * Example:
     * database.recovery.enabled => list [database, recovery, enabled]
     * 
     * @param keys
     * @return
     */
    protected static java.util.List<String> dottedString2List(String keys) {
        // StringTokenizer drops empty segments: "a..b" gives [a, b], ".a." gives [a]. Null and ""
        // give an empty list, which the lookups resolve to this node itself.
        java.util.List<String> k = new ArrayList<>();
        if (keys == null)
            return k;
        StringTokenizer tok = new StringTokenizer(keys, ".");
        while (tok.hasMoreTokens()) {
            k.add(tok.nextToken());
        }
        return k;
    }

    /*
     * @See #java.lang.Object.equals(Object)
     */
    public boolean equals(Object o) {
        // Values are compared through getValue, so byte arrays match by content. Values that are
        // neither String nor byte[] read as null and never differ. Case flag and parent are not
        // compared.
        if (!(o instanceof ConfigNode)) return false;
        ConfigNode other = (ConfigNode) o;
        if (other.getKey() == null) {
            if (getKey() != null) return false;
        } else if (!other.getKey().equals(getKey())) return false;
        if (other.getValue() == null) {
            if (getValue() != null) return false;
        } else if (!other.getValue().equals(getValue())) return false;
        java.util.Set<String> keySet = new HashSet<>();
        // Don't make any assumption that other set of children keys has the same size
        // we're looking for difference. 
        keySet.addAll(getChildrenKeySet());
        keySet.addAll(other.getChildrenKeySet());
        for (java.util.Iterator<String> i = keySet.iterator(); i.hasNext();) {
            String key = i.next();
            ConfigNode child = getNode(key);
            if (child == null) return false;

            ConfigNode childOther = other.getNode(key);
            if (childOther == null) return false;
            if (!childOther.equals(child)) return false;
        }
        return true;
    }

    /*
     * @See #java.lang.Object.hashCode()
     */
    public int hashCode() {
        // Key and value are compared by equals too, so equal nodes hash alike.
        return Objects.hash(getKey(), getValue());
    }

    /**
     * Retrieve string value associated with a key path. This method assumes that
     * this node is the root of full key path. Key path should be dot-separated
     * 
     * @param keys
     *            dot-separated key path
     */
    public String get(String keys) {
        // Locale.ENGLISH keeps folding independent of the default locale. With case-ignore on, a
        // null path throws; with it off, a null path reads this node's own value.
        if (myCaseIgnore) {
            keys = keys.toLowerCase(Locale.ENGLISH);
        }
        return get(dottedString2List(keys));
    }

    String get(List<String> keys) {
        // Only String and byte[] values come back; any other stored type reads as null.
        return valueAsString(getObject(keys));
    }

    /**
     * Retrieve boolean value associated with a key path.
     * @param keys
     * @param b default value
     */
    public boolean getBoolean(String keys, boolean b) {
        String s = get(keys);
        if (s != null) {
            // Any other text, including an empty string, falls back to b.
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on")) return true;
            if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off")) return false;
        }
        return b;
    }

    /**
     * Retrieve byte array associated with a key path.
     * 
     * @param keys
     *            dot-separated key path
     */
    public byte[] getBytes(String keys) {
        Object o = getObject(keys);
        if (o == null) return null;

        // The stored array itself is returned. Strings go through ByteArray.hex2bin; other types
        // give null.
        if (o instanceof byte[]) return (byte[]) o;
        if (o instanceof String) return ByteArray.hex2bin((String) o);
        return null;
    }

    /**
     * Return child branch or leaf node with given key or null if not found
     * 
     * @param key
     * @return a tree or value
     */
    protected ConfigNode getChild(String key) {
        if (myChildren == null)
            return null;
        if (myCaseIgnore)
            key = key.toLowerCase(Locale.ENGLISH);
        return myChildren.get(key);
    }

    /**
     * Accessor method. Does not copy out the tree, so use with care !
     */
    java.util.Set<String> getChildrenKeySet() {
        // Live view: removing from it removes children. With no children a fresh set is returned,
        // and additions to it are lost.
        if(myChildren == null)
            return new HashSet<String>();
        return myChildren.keySet();
    }

    /**
     * Retrieve a int value associated with a key path.
     * 
     * @param key
     * @param i default value
     */
    public int getInt(String key, int i) {
        String s = get(key);
        if (s == null) return i;
        try {
            // Only a lower-case "0x" prefix means hex: "0x1F" gives 31, "0X1F" gives i.
            // "0xFFFFFFFF" overflows int and also gives i.
            if (s.startsWith("0x")) {
                return Integer.parseInt(s.substring(2), 16);
            }
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return i;
        }
    }

    /**
     * Return my own key. May be null.
     * 
     * @return
     */
    public String getKey() {
        return myKey;
    }

    /**
     * Retrieve a value associated with a key path. Throw an exception if not
     * found, or if value is null.
     * 
     * @param keys
     *            dot-separated key path
     * @return String value found
     * @throws NoSuchFieldException
     *             the value is not found
     */
    public String getMandatoryItem(String keys) throws NoSuchFieldException {
        // Throws when the path is missing or its value is null. A value that is neither String nor
        // byte[] returns null instead.
        return ConfigNodeUtil.getMandatoryNode(this, keys).getMandatoryValue();
    }

    /**
     * Retrieve a value associated with this ConfigNode. Throw an exception if
     * not found
     * 
     * @return String value found or null
     * @throws NoSuchFieldException
     *             the value is not found
     */
    public String getMandatoryValue() throws NoSuchFieldException {
        return valueAsString(getMandatoryValueObject());
    }

    /**
     * Retrieve a value associated with this ConfigNode. Throw an exception if
     * not found
     * 
     * @return a value
     * @throws NoSuchFieldException
     *             the value is not found
     */
    public Object getMandatoryValueObject() throws NoSuchFieldException {
        Object o = getValueObject();
        // The message is the parent's full key, without this node's own key.
        if (o == null) throw new NoSuchFieldException(getPath());
        return o;
    }

    /**
     * Return a child node associated with full key path. 
     * May return null. 
     * 
     * @param keys dot-separated key path
     * @return an intermediate tree
     */
    public ConfigNode getNode(String keys) {
        if (myCaseIgnore && keys != null) 
            keys = keys.toLowerCase(Locale.ENGLISH);
        // The stored path is relative to this node and already folded. With an empty path c is
        // this node, whose path gets overwritten.
        ConfigNode c = getNode(dottedString2List(keys));
        if (c != null) {
            c.setPath(keys);
        }
        return c;
    }

    /**
     * Return a child node associated with full key path.
     * The complete path may not exist. In this case,
     * null is returned.
     * 
     * @param inKeys
     *            list of keys
     * @return a tree or custom value
     */
    ConfigNode getNode(List<String> inKeys) {
        // No case folding happens here, so keys must already be in stored form.
        if (inKeys.isEmpty()) return this;
        if (myChildren == null)
            return null;
        String key = inKeys.get(0);

        ConfigNode n;
        n = myChildren.get(key);
        if (n == null)
            return null;
        // Copied so the caller's list stays intact; remove(List) instead consumes its list.
        List<String> keys = new ArrayList<String>(inKeys);
        keys.remove(0);
        return n.getNode(keys);
    }

    /**
     * Lookup an existing node.
     * If node does not exist, create it, and subtree up to it.
     * 
     * @param inKeys
     *            dot-separated key path
     * @return a tree or custom value
     */
    ConfigNode getNodeOrCreate(String inKeys) {
        return getNodeOrCreate(dottedString2List(inKeys));
    }

    /**
     * Lookup an existing node.
     * If node does not exist, create it, and subtree up to it.
     * 
     * @param inKeys
     *            list of keys
     * @return a tree or custom value
     */
    private ConfigNode getNodeOrCreate(List<String> inKeys) {
        // Every missing node on the path is created with a null value and this node's case flag,
        // so even a lookup grows the tree.
        if (inKeys.isEmpty()) return this;
        List<String> keys = new ArrayList<String>(inKeys);
        String key = keys.get(0);
        ConfigNode n = getChild(key);
        if (n == null) {
            n = new ConfigNode(key, null, myCaseIgnore);
            setNode(key, n);
        }
        keys.remove(0);
        return n.getNodeOrCreate(keys);
    }

    /**
     * Get given directly or indirectly through keyPath.
     * 
     * @param keys
     * @return a value, or null.
     */
    protected Object getObject(String keys) {
        if (myCaseIgnore)
            keys = keys.toLowerCase(Locale.ENGLISH);
        return getObject(dottedString2List(keys));
    }

    /**
     * Get given directly or indirectly through keyPath.
     * 
     * @param keys
     * @return a value, or null.
     */
    private Object getObject(List<String> keys) {
        if (keys.isEmpty()) return getValueObject();
        ConfigNode node = getNode(keys);
        return (node == null) ? null : node.getValueObject();
    }

    /**
     * Return the full key of the parent, or "" for a root node.
     * @return
     */
    public String getPath() {
        // Gives the parent's full key: a node at a.b.c gives "a.b", a root gives "".
        return getParent() == null ? "" : ConfigNodeUtil.getFullKey(getParent());
    }

    public ConfigNode getParent() {
        return myParent;
    }

    /**
     * @return value as string. May be null.
     */
    public String getValue() {
        return valueAsString(myValue);
    }

    /**
     * Accessor. May be null.
     * @return
     */
    public Object getValueObject() {
        return myValue;
    }

    /**
     * Query case ignore flag.
     * @return true if ignore flag set.
     */
    public boolean isCaseIgnore() {
        return myCaseIgnore;
    }

    /**
     * the children tree nodes
     * @return non-null list of branches.
     */
    public List<ConfigNode> listBranches() {
        if (myChildren == null)
            return Collections.emptyList();
        // Leaves are excluded even when they hold a value.
        return children().stream().filter(c -> !c.children().isEmpty()).collect(Collectors.toList());
    }

    /**
     * List the keys of the children in this tree node
     * 
     * @return a list of children keys, including the null key
     */
    public List<String> listKeys() {
        if (myChildren == null)
            return Collections.emptyList();
        return children().stream().map(ConfigNode::getKey).collect(Collectors.toList());
    }

    /**
     * List the non-null values of the children in this tree node.
     * For null values, peek at listKeys().
     * 
     * @return a list of children values, none of them are null.
     * @see com.ixnemex.util.config.tree.ConfigNode.listKeys()
     */
    public List<String> listValues() {
        if (myChildren == null)
            return new Vector<String>();
        // Non-String, non-byte[] values become null and are dropped, so positions need not line up
        // with listKeys.
        return children().stream().map(ConfigNode::getValue).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Remove the node at this location. Does not remove the parent.
     * 
     * @param keys dot-separated lists
     */
    public void remove(String keys) {
        if (myCaseIgnore) keys = keys.toLowerCase(Locale.ENGLISH);
        remove(dottedString2List(keys));
    }

    /**
     * Remove the node at this location. Does not remove the parent.
     * 
     * @param keys
     */
    void remove(List<String> keys) {
        // An empty path throws. A missing last key is ignored; a missing intermediate key throws
        // NoSuchElementException. This node must already have a child map.
        if (keys.isEmpty()) throw new IllegalArgumentException("Removing tree node with zero element key");
        String key = keys.get(0);
        if (keys.size() == 1) {
            myChildren.remove(key);
            return;
        }
        ConfigNode n = myChildren.get(key);
        if (n == null) throw new java.util.NoSuchElementException("ConfigNode.remove(" + keys + ")");

        keys.remove(0); // out once
        n.remove(keys);
    }

    /**
     * Put given directly or indirectly through keyPath.
     * Creates intermediate structure in the tree
     * 
     * @param keys
     *            dot-separated key path
     * @param value
     *            a String.
     */
    public void set(String keys, String value) {
        if (myCaseIgnore)
            keys = keys.toLowerCase(Locale.ENGLISH);
        ConfigNode node = getNodeOrCreate(keys);
        // Only the String value changes; setObject also copies the case flag onto the target.
        node.setValue(value);
    }

    /**
     * Store a boolean value associated with a key path.
     * 
     * @param keys
     *            dot-separated key path
     */
    public void setBoolean(String keys, boolean b) {
        set(keys, b ? "true" : "false");
    }

    /**
     * Store a byte array associated with a key path.
     * 
     * @param keys
     *            dot-separated key path
     */
    public void setBytes(String keys, byte[] b) {
        setObject(keys, b);
    }

    /**
     * Set case ignore flag to true. Use setCaseIgnore(boolean) to set
     * a given state.
     */
    public void setCaseIgnore() {
        myCaseIgnore = true;
    }

    /**
     * Set case ignore flag to given state.
     * 
     * @param b
     *            new state
     */
    public void setCaseIgnore(boolean b) {
        myCaseIgnore = b;
    }

    /**
     * Store a int value associated with a key path.
     * 
     * @param keys
     * @param i
     *            value
     */
    public void setInt(String keys, int i) {
        set(keys, Integer.toString(i));
    }

    /**
     * Store a node for a leaf or branch. Branch or leaf is
     * node.children().isEmpty() or not, respectively
     * 
     * @param key
     * @param node
     *            a non-null node
     */
    protected void setNode(String key, ConfigNode node) {
        // Only the map key is folded; the node keeps its own key as given. An existing child under
        // that key is replaced along with its subtree.
        if (myCaseIgnore)
            key = key.toLowerCase(Locale.ENGLISH);

        if (myChildren == null)
            myChildren = new LinkedHashMap<String, ConfigNode>(10);
        myChildren.put(key, node);
        node.setParent(this);
    }

    /**
     * Put given directly or indirectly through keyPath.
     * Creates intermediate structure in the tree
     * 
     * @param keys
     * @param value
     *            a Object.
     */
    protected void setObject(String keys, Object value) {
        if (myCaseIgnore)
            keys = keys.toLowerCase(Locale.ENGLISH);
        ConfigNode node =  getNodeOrCreate(keys);
        node.setCaseIgnore(myCaseIgnore);
        node.setValueObject(value);
    }

    /*
     * Parent setter
     */
    public void setParent(ConfigNode n) {
        myParent = n;
    }

    /**
     * Path setter
     * 
     * @param s
     */
    protected void setPath(String s) {
        myPath = s;
    }

    /**
     * Node value Setter.
     * 
     * @param s
     */
    public void setValue(String s) {
        myValue = s;
    }

    /**
     * Node value Setter.
     * 
     * @param o
     */
    public void setValueObject(Object o) {
        myValue = o;
    }

    /*
     * setter
     */
    public void setVector(String keys, Vector<?> v) {
        setObject(keys, v);
    }

    /**
     * toString
     * 
     */
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Self, which is not null in recursive call.
        if (myKey != null && myValue != null) {
            if (myValue instanceof byte[]) {
                s.append(myKey).append("=0x").append(ByteArray.bin2hex((byte[]) myValue));
            } else {
                s.append(myKey).append("=").append(myValue);
            }
        }
        if (myChildren != null) {
            for (Iterator<ConfigNode> i = myChildren.values().iterator(); i.hasNext();) {
                ConfigNode configNode = i.next();
                String t = configNode.toString();
                // Each child line gets this node's key as prefix: a null-keyed root holding a.b=1
                // yields "\n(null).a.b=1". Empty lines are dropped; a value containing newlines is
                // split and each piece prefixed.
                StringTokenizer tok = new StringTokenizer(t, "\n");
                while (tok.hasMoreTokens()) {
                    s.append("\n").append(myKey != null ? myKey : theNullKey).append(".").append(tok.nextToken());
                }
            }
        }

        // With the DEBUG system property set, an empty leaf prints key=(null); otherwise it prints
        // nothing.
        if (System.getProperty("DEBUG") != null && myValue == null && myChildren == null) {
            s.append(myKey).append("=").append(theNullKey);
        }
        return s.toString();
    }

    /**
     * Convert object value to string.
     * @param o
     * @return
     */
    protected String valueAsString(Object o) {
        // Anything but String or byte[], such as a Vector from setVector, reads as null.
        if (o instanceof String)
            return (String) o;
        else if (o instanceof byte[])
            return ByteArray.bin2hex((byte[]) o);
        else
            return null;
    }
    public String get(String keys, String defaultValue) {
		String answer = get(keys);
		// An empty string counts as missing.
		return (answer != null && answer.length() > 0) ? answer
				: defaultValue;
	}
    
	public ConfigNode getMandatoryNode(String keys) throws NoSuchFieldException {
		ConfigNode returnVal = getNode(keys);
		if (returnVal == null) {
			// On a root getPath is empty, so keys "a.b" give the message ".a.b".
			throw new NoSuchFieldException(getPath() + "." + keys);
		}
		return returnVal;
	}

}
