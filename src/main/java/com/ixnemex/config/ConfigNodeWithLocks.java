package com.ixnemex.config;

/**
 * A configNode with overlay semantics and locks. <strong>The value of a locked node is read only!</strong>
 * @see AbstractConfigNodeWith
 */
public class ConfigNodeWithLocks extends AbstractConfigNodeWith {
	
	public ConfigNodeWithLocks(ConfigNode writable, ConfigNode locked) {
		super(writable, locked);
	}
	
	//locked value takes precedence
	@Override
	public String getString() {
		// This is the reverse of the base class: a locked value hides the writable one.
		// setString() still writes the writable tree, so that write is not visible while a locked
		// value exists.
		String result = (secondary != null)? secondary.getString(): null;
		if (result == null) {
			result = primary.getString();
		}
		return result;
	}
	
	@Override
	protected AbstractConfigNodeWith newInstance(ConfigNode writable, ConfigNode locked) {
		return new ConfigNodeWithLocks(writable, locked);
	}

	@Override
	public String toString() {
		return toString("LOCKED");
	}
	
}
