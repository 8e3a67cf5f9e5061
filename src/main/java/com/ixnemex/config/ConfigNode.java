package com.ixnemex.config;

import com.ixnemex.util.types.ByteArray;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * A tree used to represent a configuration.
 * <p>
 * Each node has a key, an optional String value and child nodes.
 * Keys of children are compared case-insensitively unless the node is case sensitive.
 */
public abstract class ConfigNode {
	
	//---------------------------------------------------------
	// static private: implementation specific
	//---------------------------------------------------------

	private static class TreeIterator implements Iterator<ConfigNode> {
		
		//myIterator contains the list of children of the node used when instantiating this iterator. 
		private final Iterator<ConfigNode> myIterator;
		private Iterator<ConfigNode> myInner;
		/**
		 * Null marks the end of iteration, so a null entry in a children list would end it early.
		 */
		private ConfigNode myNext;
		
		/**
		 * The starting node itself is never returned, and its children list is fixed at
		 * construction.
		 */
		private TreeIterator(ConfigNode n) {
			this.myIterator = n.children().iterator();
			loadNext();
		}
			
		/**
		 * Pre-order: each child is returned before all of its descendants.
		 */
		private void loadNext() {
			if (myInner == null) {
				if (myIterator.hasNext()) {
					myNext = myIterator.next();
					myInner = new TreeIterator(myNext);
				} else {
					//nothing more to be used
					myNext = null;
				}
			} else {
				if (myInner.hasNext()) {
					myNext = myInner.next();
				} else {
					myInner = null;
					loadNext();
				}
			}
		}
		
		@Override
		public boolean hasNext() {
			return (myNext != null);
		}
		
		@Override
		public ConfigNode next() {
			ConfigNode result = myNext;
			loadNext();
			return result;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
		
	//---------------------------------------------------------
	// instance: private fields
	//---------------------------------------------------------

	private final boolean caseSensitive;
	
	//---------------------------------------------------------
	// public default methods (many could be overridden to ensure efficiency)
	//---------------------------------------------------------

	protected ConfigNode(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	//depth-first iteration over all nodes below this one
	public Iterator<ConfigNode> descendants() {
		return new TreeIterator(this);
	}
	
	//----------------------------------------------
	// get*OrCreate()
	//----------------------------------------------

	//gets the provided key or creates it
	public ConfigNode getOrCreate(String key) {
		// The new child starts with a null value and is added through put(), so subclass rules for
		// put apply.
		ConfigNode result = get(key);
		if (result != null) return result;
		result = newInstance(key, null);
		put(result);
		return result;
	}
	
	//split and ensure path
	public ConfigNode getsOrCreate(String keys) {
		// Splits on the first dot only. "a.b.c" gives getOrCreate("a") and then "b.c" on that
		// child. "a..b" creates a child with key "" between "a" and "b".
		if (keys.indexOf('.') == -1) {			//single key
			return getOrCreate(keys);
		} else {
			String[] parts = keys.split("\\.", 2);
			ConfigNode child = getOrCreate(parts[0]);
			return child.getsOrCreate(parts[1]);
		}
	}
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	protected abstract ConfigNode newInstance(String key, String value);
	
	//----------------------------------------------
	// get*()
	//----------------------------------------------

	//getBoolean()
	public boolean getBoolean() {
		// A null value gives false. Only "true" or "yes" give true, in any case and ignoring
		// surrounding whitespace.
		String s = getString();
		if (s == null) return false;
		s = s.trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
	}
	
	//getByteArray()
	public byte[] getByteArray() {
		return ByteArray.hex2bin(getString());
	}
	
	//getInt()
	public int getInt() {
		//hex number
		if (getString().startsWith("0x")) {
			return Integer.parseInt(getString().substring(2), 16);
		//default: decimal number
		} else {
			return Integer.parseInt(getString());
		}
	}
	
	//getString()
	/**
	 * get the String value of a node, or <code>null</code> if the node has no value
	 */
	public abstract String getString();
	
	//----------------------------------------------
	// set*()
	//----------------------------------------------

	//setString is implementation specific
	public void setBoolean(boolean b) {
		setString(b? "true": "false");
	}
	
	public void setByteArray(byte[] b) {
		setString(ByteArray.bin2hex(b));
	}

	//setInt(): if original value != null && begins with 0x, sets it as hex string
	public void setInt(int i) {
		// Keeps the hex form of the previous value: 255 becomes "0xff", and -5 becomes "0x-5",
		// which getInt reads back as -5.
		String old = getString();
		//hex
		if ((old != null) && old.startsWith("0x")) {
			setString("0x" + Integer.toString(i, 16));
		} else {
			//default: decimal
			setString(Integer.toString(i));
		}
	}
	
	public abstract void setString(String value);
	
	//----------------------------------------------
	// public abstract methods
	//----------------------------------------------
	
	public abstract List<ConfigNode> children();
	
	public abstract ConfigNode get(String key);
	
	protected String getChildKey(String key) {
		// Uses a fixed locale so lowercasing does not depend on the default locale, such as
		// Turkish dotted i.
		return (caseSensitive || (key == null))? key: key.toLowerCase(Locale.ENGLISH);
	}
	
	public ConfigNode getMandatory(String key) throws NoSuchElementException {
		// Calls get() twice; overlay nodes return a fresh wrapper on each call.
		if (get(key) == null) {
			throw new NoSuchElementException(key);
		}
		return get(key);
	}
	
	//gets or creates the path given by the list of keys
	public ConfigNode getOrCreateNode(List<String> keys) {
		// An empty list throws IndexOutOfBoundsException. The keys are not split on dots.
		ConfigNode child = getOrCreate(keys.get(0));
		if (keys.size() == 1) {
			return child;
		} else {
			return child.getOrCreateNode(keys.subList(1, keys.size()));
		}
	}

	public abstract List<String> keys();
	
	//adds node as a child
	public abstract void put(ConfigNode node);
	
	/**
	 * removes a child and returns it
	 * default implementation throws UnsupportedOperationException
	 *  
	 * @param key the key of the child
	 * @return the (detached) node, or <code>null</code> if not present
	 */
	public ConfigNode remove(String key) {
		throw new UnsupportedOperationException();
	}
	
	public abstract void setParent(ConfigNode node);

	public abstract ConfigNode getParent();
	
	public abstract String getKey();

}
