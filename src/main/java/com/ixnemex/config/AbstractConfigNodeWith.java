package com.ixnemex.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An overlay of a primary tree and an optional secondary tree.
 * Writes go to the primary tree, reads combine both trees.
 * <p>
 * @see SimpleConfigNode
 */
public abstract class AbstractConfigNodeWith extends ConfigNode implements HasInner, HasMetadata {
	
	protected final ConfigNode primary;
	protected final ConfigNode secondary; 
	
	private AbstractConfigNodeWith parent;
	
	/**
	 * The super call must come first, so a null primary is guarded inside it and only then
	 * rejected with a NullPointerException.
	 */
	protected AbstractConfigNodeWith(ConfigNode primary, ConfigNode secondary) {
		//the primary tree specifies the case sensitivity
		super((primary != null) && primary.isCaseSensitive());
		if (primary == null) throw new NullPointerException("primary tree must be set");
		this.primary = primary;
		this.secondary = secondary;
	}
	
	@Override
	public List<ConfigNode> children() {
		// Goes through next(), so listing children creates, in the primary tree, every key that so
		// far exists only in the secondary tree.
		return keys().stream().map(this::next).collect(Collectors.toList());
	}

	//get in primary tree if possible, else in the secondary one
	@Override
	public ConfigNode get(String key) {
		ConfigNode primaryChild = primary.get(key);
		ConfigNode secondaryChild = (secondary != null)?secondary.get(key):null;

		//if key not defined in either tree, then there is nothing to be done
		if (primaryChild == null) {
			if (secondaryChild == null) {
				return null;
			}
			// Reading a key that only the secondary tree has leaves an empty placeholder node in
			// the primary tree, so later writes have a place to go.
			primaryChild = primary.getOrCreate(key);	//create a parent for secondaryChild
		}
		
		AbstractConfigNodeWith cnw = newInstance(primaryChild, secondaryChild);
		// Recording the parent lets getParent() return this overlay instead of rebuilding one from
		// the component parents.
		cnw.parent = this;
		return cnw;
	}
	
	@Override
	public ConfigNode getInner() {
		return primary;
	}

	@Override
	public String getKey() {
		return primary.getKey();
	}
	
	//get or create in primary tree
	@Override
	public ConfigNode getOrCreate(String key) {
		ConfigNode primaryChild = primary.getOrCreate(key);
		ConfigNode secondaryChild = (secondary != null)?secondary.get(key):null;
		AbstractConfigNodeWith cnw = newInstance(primaryChild, secondaryChild);
		cnw.parent = this;
		return cnw;
	}
	
	@Override
	public ConfigNode getParent() {
		if (parent != null) {
			return parent;
		}
		// Without a recorded parent, a new overlay of the component parents is built on every
		// call.
		ConfigNode pp = primary.getParent();
		ConfigNode sp = (secondary != null)? secondary.getParent(): null;
		
		if (pp == null && sp == null) {
			return null;
		} else {
			return newInstance(pp, sp);
		}
	}

	//first non null value
	@Override
	public String getString() {
		String result = primary.getString();
		if (result == null && secondary != null) {
			result = secondary.getString();
		}
		return result;
	}
	
	@Override
	public List<String> keys() {
		if (secondary == null) {
			return primary.keys();
		}
		// Keys present in both trees appear once; the order of the result is not defined.
		Set<String> keySet = new HashSet<>();
		keySet.addAll(primary.keys());
		keySet.addAll(secondary.keys());
		return new ArrayList<>(keySet);
	}
	
	protected abstract AbstractConfigNodeWith newInstance(ConfigNode primary, ConfigNode secondary);
	
	@Override
	protected ConfigNode newInstance(String key, String value) {
		// The new node has no secondary part, so it only reads from the primary tree.
		return newInstance(getInner().newInstance(key, value), null);
	}
	
	//puts the node in the primary tree
	@Override
	public void put(ConfigNode node) {
		// Any secondary part of the added node is dropped.
		if (node instanceof AbstractConfigNodeWith) {		//unwrap overlay nodes, only their primary tree is stored
			((AbstractConfigNodeWith)node).parent = this;
			node = ((AbstractConfigNodeWith)node).primary;
		}
		primary.put(node);
	}

	@Override
	public ConfigNode remove(String key) {
		ConfigNode old = primary.remove(key);
		if (old != null) {
			return newInstance(old, (secondary != null)?secondary.get(key):null);
		} else {
			return null;
		}
	}
	
	@Override
	public void setParent(ConfigNode node) {
		// Parent links live in the component trees; an overlay only records parents it handed out
		// itself.
		throw new UnsupportedOperationException("this is an overlay tree, setParent() should be called on component trees");
	}
	
	@Override
	public void setString(String s) {
		primary.setString(s);
	}

	@Override
	public Object getMeta(String property) {
		if (!(getInner() instanceof HasMetadata)) {
			return null;
		} else {
			return ((HasMetadata) getInner()).getMeta(property);
		}
	}

	@Override
	public void setMeta(String property, Object value) {
		// Metadata can be read through the overlay but never written.
		throw new IllegalArgumentException("Can't set metadata on ConfigNodeWith");
	}
	
	protected String toString(String secondaryType) {
		return String.format(Locale.ENGLISH, "%s\n\n%s: %s",
				primary != null ? primary : "(null)\n",
				secondaryType,
				secondary != null ? secondary : "(null)\n"); 
	}
	
	private AbstractConfigNodeWith next(String key) {
		ConfigNode primaryChild = primary.getOrCreate(key);
		ConfigNode secondaryChild = (secondary != null)?secondary.get (key): null;

		AbstractConfigNodeWith cnw = newInstance(primaryChild, secondaryChild);
		cnw.parent = this;
		return cnw;
	}

}
