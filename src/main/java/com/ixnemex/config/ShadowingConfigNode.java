/*
 * Wraps a tree so that children whose keys are in an exclusion set are hidden from reads and
 * blocked from writes. Children, parents and removed nodes are all returned wrapped with the same
 * exclusions, so the hiding reaches every level of the subtree. Exclusions are normalised with the
 * inner tree's case rule, so lookups match however the key is cased. Writes pass through to the
 * inner tree, with shadowing wrappers unwrapped first.
 */
package com.ixnemex.config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A node that hides defined children.
 * 
 */
public class ShadowingConfigNode extends ConfigNode implements HasInner, HasMetadata {
	
	private final ConfigNode inner;
	private final Set<String> exclusions;
	
	private ShadowingConfigNode parent;
	
	public ShadowingConfigNode(ConfigNode inner) {
		this(inner, null);
	}
	
	public ShadowingConfigNode(ConfigNode inner, Set<String> exclusions) {
		//caseSensitivity specified by inner tree
		super(inner.isCaseSensitive());
		this.inner = inner;
		// Each wrapper copies the set, so a later addExclusion on one node does not reach wrappers
		// already created for its children or parent.
		this.exclusions = new HashSet<>();
		
		if (exclusions != null) {
			for (String x: exclusions) {
				addExclusion(x);
			}
		}
	}

	/**
	 * Keys are normalised by getChildKey; on a case-insensitive tree, excluding "Secret" also
	 * hides "secret".
	 */
	private boolean accept(String key) {
		return !(exclusions.contains(getChildKey(key)));
	}
	
	public void addExclusion(String exclusion) {
		exclusions.add(getChildKey(exclusion));
	}
	
	@Override
	public ConfigNode getInner() {
		return inner;
	}
	
	@Override
	public List<ConfigNode> children() {
		return inner.children().stream().filter(o -> accept(o.getKey())).map(this::newInstance).collect(Collectors.toList());
	}
	
	@Override
	public ConfigNode get(String key) {
		if (accept(key)) {
			ConfigNode cn = inner.get(key);
			if (cn != null) {
				return newInstance(cn);
			}
		}
		return null;
	}

	@Override
	public ConfigNode getOrCreate(String key) {
		if (accept(key)) {
			return newInstance(inner.getOrCreate(key));
		}
		//excluded keys yield null
		return null;
	}
	
	@Override
	public String getKey() {
		return inner.getKey();
	}

	@Override
	public ConfigNode getParent() {
		if (parent != null) return parent;
		
		ConfigNode p = inner.getParent();
		if (p != null) {		//wrap the inner parent with the same exclusions
			return new ShadowingConfigNode(p, exclusions);
		} else {
			return null;
		}
	}

	@Override
	public String getString() {
		return inner.getString();
	}
	
	@Override
	public List<String> keys() {
		return inner.keys().stream().filter(this::accept).collect(Collectors.toList());
	}
	
	private ShadowingConfigNode newInstance(ConfigNode inner) {
		ShadowingConfigNode scn = new ShadowingConfigNode(inner, exclusions);
		// Children point back to this wrapper, so getParent returns it instead of building a new
		// wrapper from the inner parent.
		scn.parent = this;
		return scn;
	}

	@Override
	protected ConfigNode newInstance(String key, String value) {
		return newInstance(inner.newInstance(key, value));
	}

	@Override
	public void put(ConfigNode node) {
		// Excluded keys are dropped silently; a shadowing wrapper is unwrapped so that the inner
		// tree stores only its own nodes.
		if (accept(node.getKey())) {
			if (node instanceof ShadowingConfigNode) {
				ShadowingConfigNode scn = (ShadowingConfigNode)node;
				scn.parent = this;
				node = scn.inner;
			}
			inner.put(node);
		}
	}

	@Override
	public ConfigNode remove(String key) {
		if (accept(key)) {
			ConfigNode old = inner.remove(key);
			if (old != null) {
				return new ShadowingConfigNode(old, exclusions);
			}
		}
		return null;
	}
	
	@Override
	public void setParent(ConfigNode node) {
		// The parent link is recorded only for shadowing wrappers; the inner tree always receives
		// the unwrapped node.
		if (node instanceof ShadowingConfigNode) {
			ShadowingConfigNode scn = (ShadowingConfigNode)node;
			parent = scn;
			node = scn.inner;
		}
		inner.setParent(node);
	}


	@Override
	public void setString(String s) {
		inner.setString(s);
	}

	@Override
	public Object getMeta(String property) {
		if (! (getInner() instanceof HasMetadata)) {
			return null;
		} else {
			return ((HasMetadata)getInner()).getMeta(property);
		}
	}

	@Override
	public void setMeta(String property, Object value) {
		throw new IllegalArgumentException("Can't set metadata on ShadowingConfigNode");
	}
	
}
