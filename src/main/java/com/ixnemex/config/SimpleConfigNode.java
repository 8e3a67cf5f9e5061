/*
 * Stores a node's key, value, optional metadata and children, keyed by the case-normalised child
 * key. put links a child to this node and replaces any child with the same normalised key; get and
 * remove look up through the same normalisation. toString prints the subtree as dotted key=value
 * lines, and equals compares key, value and children recursively, regardless of order.
 */
package com.ixnemex.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple node storing its children in a map.
 * <p>
 * Simple trees can be used as building blocks to build fancier trees.
 * @see ConfigNodeWithDefault
 */
public class SimpleConfigNode extends ConfigNode implements HasMetadata {
	
	private String key;
	private String value;
	
	//parent pointer for simple tree 
	private ConfigNode parent;
	
	private Map<String, Object> metadata;
	
	/**
	 * Insertion order is kept for children() and keys(); on case-insensitive nodes keys() returns
	 * the lowercased form.
	 */
	private final LinkedHashMap<String, ConfigNode> children = new LinkedHashMap<>();

	public SimpleConfigNode() {
		super(false);		//default case-insensitive
	}
	
	public SimpleConfigNode(boolean caseSensitive) {
		super(caseSensitive);
	}
	
	public SimpleConfigNode(String key, String value) {
		super(false);
		this.key = key;
		this.value = value;
	}
	
	public SimpleConfigNode(String key, String value, boolean caseSensitive) {
		super(caseSensitive);
		this.key = key;
		this.value = value;
	}
	
	@Override
	public String getKey() {
		return key;
	}
	
	//get the specified direct child
	@Override
	public ConfigNode get(String key) {
		return children.get(getChildKey(key));
	}
	
	@Override
	public void setString(String value) {
		this.value = value;
	}
	
	@Override
	public String getString() {
		return value;
	}

	//sets parent
	@Override
	public void put(ConfigNode node) {
		if (node == null) return;
		node.setParent(this);
		// Re-putting a key replaces the old child in its original position without clearing that
		// child's parent link; putting "Port" after "port" on a case-insensitive node leaves one
		// entry.
		children.put(getChildKey(node.getKey()), node);
	}

	@Override
	public ConfigNode remove(String key) {		
		// The removed child keeps its parent pointer; the result is null when the key is absent.
		return children.remove(getChildKey(key));
	}
	
	@Override
	protected ConfigNode newInstance(String key, String value) {
		return new SimpleConfigNode(key, value, isCaseSensitive());
	}

	@Override
	public List<ConfigNode> children() {
		return new ArrayList<>(children.values());
	}

	@Override
	public List<String> keys() {
		return new ArrayList<>(children.keySet());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (value != null) {
			sb.append((key == null)? "(null)": key).append('=').append(value).append('\n');
		}
		for (ConfigNode c: children()) {
			// The cast requires every child to be a SimpleConfigNode; the root's own key, possibly
			// null, becomes the first prefix.
			sb.append(((SimpleConfigNode)c).toString(key));
		}		
		return sb.toString();		
	}
	
	private String toString(String prefix) {
		StringBuilder sb = new StringBuilder();
		if (value != null) {
			if (prefix != null) sb.append(prefix).append('.');
			sb.append((key == null)? "(null)": key).append('=').append(value).append('\n');
		}
		if (prefix != null) {
			// Prefixes build up down the tree: with a null root key, child a and grandchild b=1,
			// the output line is a.b=1.
			prefix += ("." + key);
		} else {
			prefix = key;
		}
		for (ConfigNode c: children()) {
			sb.append(((SimpleConfigNode)c).toString(prefix));
		}		
		return sb.toString();		
	}
	
	@Override
	public boolean equals (Object obj) {
		if (!(obj instanceof SimpleConfigNode)) return false;
		
		SimpleConfigNode other = (SimpleConfigNode)obj;
		//test strings
		if (this.key != other.key && (this.key == null || !this.getChildKey(key).equals(other.getChildKey(other.key)))) {
			return false;
		}
		if (this.value != other.value && (this.value == null || !this.value.equals(other.value))) {
			return false;
		}
		//ensure same direct children
		for (ConfigNode child: children()) {
			//order insensitive
			if (!(child.equals(other.get(child.getKey())))) return false;
		}
		// Checking both directions catches children present only in the other node.
		for (ConfigNode child: other.children()) {
			if (!(child.equals(this.get(child.getKey())))) return false;
		}
		return true;
	}

	@Override
	public ConfigNode getParent() {
		return parent;
	}

	@Override
	public void setParent(ConfigNode node) {
		this.parent = node;
	}

	private Map<String, Object> getMetadata() {
		// The metadata map is created only on first access.
		if (metadata == null) metadata = new HashMap<>();
		return metadata;
	}

	@Override
	public Object getMeta(String property) {
		return getMetadata().get(property);
	}

	@Override
	public void setMeta(String property, Object value) {	
		getMetadata().put(property, value);
	}

}
