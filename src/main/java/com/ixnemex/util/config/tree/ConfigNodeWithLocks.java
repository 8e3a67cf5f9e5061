package com.ixnemex.util.config.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <p> This class implements a configuration node with locked entries. See
 * {@link ConfigFile} for details. </p>
 *
 */
public class ConfigNodeWithLocks extends ConfigNode {

	/** The locked entries tree. Queries to this one always return
	 * the same information, while queries to mySecondary are overridden with
	 * entries in myLocked. */
	ConfigNode myLocked;

	/** The secondary entries tree. Queries to this one always return
	 * the same information, while queries to myLocked overrides entries in
	 * this one. */
	ConfigNode mySecondary;

	/**
	 * Walks the union of descendant keys from both trees. A key found in both trees is collected
	 * once because the keys go into a set, so iteration order is not defined.
	 */
	class DefaultDescendantsIterator implements Iterator<ConfigNode> {
		Iterator<String> myKeyIterator;

		DefaultDescendantsIterator() {
			Set<String> keySet = new HashSet<>();
			if (myLocked != null) {
				keySet.addAll(ConfigNodeUtil.getDescendantKeySetOf(myLocked, ""));
			}
			if (mySecondary != null) {
				keySet.addAll(ConfigNodeUtil.getDescendantKeySetOf(mySecondary, ""));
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
			ConfigNode l = myLocked.getNode(keys);
			ConfigNode s = mySecondary.getNode(keys);
			// Each element pairs the locked node and the secondary node found at the same key.
			// Case-ignore is taken from the locked side when that side exists.
			ConfigNode cn = new ConfigNodeWithDefault(l, s);
			if (l != null) {
				cn.setCaseIgnore(l.isCaseIgnore());
			} else if (s != null) {
				cn.setCaseIgnore(s.isCaseIgnore());
			} else {
				cn.setCaseIgnore(false);
			}
			// The parent comes from the secondary node first. The constructor creates every locked
			// key in the secondary tree as well.
			cn.setParent(s != null ? s.myParent : (l != null ? l.myParent : null));
			return cn;
		}
	}

	/**
	 * Covers direct children only. Each child is wrapped again as ConfigNodeWithLocks, so locked
	 * entries keep overriding further down the tree.
	 */
	class DefaultChildrenEnumerator implements Enumeration<ConfigNode> {
		Iterator<String> myInner;

		protected DefaultChildrenEnumerator() {
			Set<String> keySet = new HashSet<>();
			if (myLocked != null) {
				keySet.addAll(myLocked.getChildrenKeySet());
			}
			if (mySecondary != null) {
				keySet.addAll(mySecondary.getChildrenKeySet());
			}
			myInner = keySet.iterator();
		}

		@Override
		public boolean hasMoreElements() {
			return myInner.hasNext();
		}

		@Override
		public ConfigNode nextElement() {
			String key = myInner.next();
			ConfigNode l = myLocked.getNode(key);
			ConfigNode s = mySecondary.getNode(key);
			ConfigNode cn = new ConfigNodeWithLocks(l, s);
			if (l != null) {
				cn.setCaseIgnore(l.isCaseIgnore());
			} else if (s != null) {
				cn.setCaseIgnore(s.isCaseIgnore());
			} else {
				cn.setCaseIgnore(false);
			}
			cn.setParent(s != null ? s.myParent : (l != null ? l.myParent : null));
			return cn;
		}
	}

	/**
	 * Constructor.
	 *
	 * @param locked The locked entries tree.
	 * @param secondary The secondary entries tree.
	 */
	public ConfigNodeWithLocks(ConfigNode locked, ConfigNode secondary) {
		// A null tree is replaced by an empty node. After construction neither field is null, and
		// the other methods call both trees directly.
		myLocked = (locked == null ? new ConfigNode() : locked);
		mySecondary = (secondary == null ? new ConfigNode() : secondary);
		// Case sensitivity follows the locked tree.
		myCaseIgnore = myLocked.isCaseIgnore();

		// Make sure that all children of myLocked exist also in mySecondary.
		Iterator<String> i = ConfigNodeUtil.getDescendantKeySetOf(
				myLocked, "").iterator();
		// Every locked path is also created in the secondary tree. Lookups that prefer the
		// secondary side, such as getPath and parent resolution, then find a node.
		while (i.hasNext()) {
			String keys = i.next();
			mySecondary.getNodeOrCreate(keys);
		}
	}

	/**
	 * Acts upon querying tree.
	 * @param n the node to be added to (acted upon) the querying tree
	 */
	@Override
	public void addNode(ConfigNode n) {
		// Writes, removals and node additions go only to mySecondary. No method here modifies
		// myLocked.
		mySecondary.addNode(n);
	}

	/**
	 * Enumerate the children of the current configuration node.
	 *
	 * @return The children nodes.
	 */
	@Override
	public List<ConfigNode> children() {
		return Collections.list(new DefaultChildrenEnumerator());
	}

	/**
	 * @{@inheritDoc}
	 */
	@Override
	public Object clone() {
		return new ConfigNodeWithLocks(
					((ConfigNode) myLocked.clone()), ((ConfigNode) mySecondary.clone()));
	}

	/**
	 * Enumerate the descendants of the current configuration node.
	 *
	 * @return The descendants.
	 */
	@Override
	public List<ConfigNode> descendants() {
		ArrayList<ConfigNode> result = new ArrayList<>();
		new DefaultDescendantsIterator().forEachRemaining(result::add);
		return result;
	}

	/**
	 * Retrieves the child node with a given key, or a null
	 * if no children of the given key exist.
	 *
	 * @param key The absolute key of this child node.
	 * @return The child node.
	 */
	@Override
	protected ConfigNode getChild(String key) {
		ConfigNode l = null;
		ConfigNode s = null;
		ConfigNode parent = null;
		l = myLocked.getChild(key);
		if (l != null) {
			parent = l.myParent;
		}
		s = mySecondary.getChild(key);
		if (s != null) {
			// When both trees hold the child, this overwrites the locked parent, so the secondary
			// parent wins.
			parent = s.myParent;
		}

		// Null only when neither tree has the child.
		if (l == null && s == null) {
			return null;
		}

		ConfigNode n = new ConfigNodeWithLocks(l, s);
		n.setParent(parent);
		return n;
	}

	/**
	 * Retrieves all children keys from this node. Used to iterate over all
	 * the children of a specific node.
	 *
	 * @return The set containing all Strings representing the keys of the
	 * 			subnodes of this node. An empty set is returned if
	 * 			the current node has no children.
	 */
	@Override
	Set<String> getChildrenKeySet() {
		Set<String> result = new HashSet<>();
		if (myLocked != null) {
			result.addAll(myLocked.getChildrenKeySet());
		}
		if (mySecondary != null) {
			result.addAll(mySecondary.getChildrenKeySet());
		}
		return result;
	}

	/**
	 * Returns the full key as computed by ConfigNodeUtil for a null node.
	 *
	 * @param n Not used.
	 * @return The full key.
	 */
	public String getFullKey(ConfigNode n) {
		String result = ConfigNodeUtil.getFullKey(null);
		if ((result == null) || (result.length() == 0)) {
			result = ConfigNodeUtil.getFullKey(null);
		}
		return result;
	}

	/**
	 * Returns the last key from this configuration node.
	 *
	 * @return The key of this entry.
	 */
	@Override
	public String getKey() {
		// The locked key takes precedence. A null falls back to the secondary tree.
		String result = myLocked.getKey();
		if (result == null) {
			result = mySecondary.getKey();
		}
		return result;
	}

	/**
	 * Retrieves the child node with a given set of keys, or a null
	 * if no children of the given keys exist.
	 *
	 * @param keys The relative keys of this child node.
	 * @return The child node.
	 */
	@Override
	ConfigNode getNode(List<String> keys) {
		ConfigNode l = null;
		ConfigNode s = null;
		ConfigNode parent = null;
		if (myLocked != null) {
			l = myLocked.getNode(keys);
			if (l != null) {
				parent = l.myParent;
			}
		}
		if (mySecondary != null) {
			s = mySecondary.getNode(keys);
			if (s != null) {
				parent = s.myParent;
			}
		}
		if (l == null && s == null) {
			return null;
		}
		ConfigNode n = new ConfigNodeWithLocks(l, s);
		if (l != null) {
			n.setCaseIgnore(l.isCaseIgnore());
		} else if (s != null) {
			n.setCaseIgnore(s.isCaseIgnore());
		}
		n.setParent(parent);
		return n;
	}

	/**
	 * Returns the full context from this node, as given by the secondary tree.
	 * @return String representing the full context of this node.
	 */
	@Override
	public String getPath() {
		// The path always comes from the secondary tree, even where the locked tree holds the
		// entry.
		return mySecondary.getPath();
	}

	/**
	 * Retrieves the value in the current configuration node.
	 *
	 * @return The value stored in this node.
	 */
	@Override
	public String getValue() {
		// A non-null locked value always wins, so setValue or set on the secondary tree cannot
		// override it. Only a null locked value falls through.
		String result = myLocked.getValue();
		if (result == null) {
			result = mySecondary.getValue();
		}
		return result;
	}

	/**
	 * Retrieves the object set to the current configuration node.
	 *
	 * @return The object set to the this configuration node.
	 * @see #setValueObject(Object)
	 */
	@Override
	public Object getValueObject() {
		Object result = myLocked.getValueObject();
		if (result == null) {
			result = mySecondary.getValueObject();
		}
		return result;
	}

	/**
	 * Removes the node found following the keys passed.
	 *
	 * @param keys The keys used to find the node.
	 */
	@Override
	void remove(List<String> keys) {
		mySecondary.remove(keys);
	}

	/**
	 * Specifies the value to be stored in this configuration node.
	 *
	 * @param keys Keys used to find the node.
	 * @param value The value of this node.
	 */
	@Override
	public void set(String keys, String value) {
		mySecondary.set(keys, value);
	}

	/**
	 * Stores a child node in the secondary tree with the given key,
	 * unless a locked node with that key exists.
	 *
	 * @param key The relative key of this entry.
	 * @param node The subnode to be added.
	 */
	@Override
	protected void setNode(String key, ConfigNode node) {
		// Keys already present in the locked tree are skipped without notice, which keeps locked
		// subtrees untouched.
		if (myLocked.getNode(key) != null) {
			return;
		}
		mySecondary.setNode(key, node);
	}

	/**
	 * Specifies an arbitrary object to be stored at the configuration node
	 * with the given keys.
	 *
	 * @param keys The keys to the node to be set
	 * @param value The value to be set to the node.
	 * @see #setValueObject(Object)
	 */
	@Override
	protected void setObject(String keys, Object value) {
		mySecondary.setObject(keys, value);
	}

	/**
	 * Specifies the string value to be stored in this configuration node.
	 *
	 * @param s The value of this node as a string.
	 */
	@Override
	public void setValue(String s) {
		mySecondary.setValue(s);
	}

	/**
	 * Specifies the object to be stored in this configuration node.
	 *
	 * @param o The object to be stored.
	 */
	@Override
	public void setValueObject(Object o) {
		mySecondary.setValueObject(o);
	}

	/**
	 * Returns a string representation of this node.
	 *
	 * @return A string representation of this node.
	 */
	@Override
	public String toString() {
		String s = "LOCKED:\n";
		s += (myLocked != null ? myLocked.toString() :  "(null)\n");

		s += "\nSECONDARY:" + (mySecondary != null ? mySecondary.toString() : "(null)\n");
		return s;
	}
}
