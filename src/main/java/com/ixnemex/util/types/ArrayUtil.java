package com.ixnemex.util.types;

import java.util.Objects;

public class ArrayUtil {

	/**
	 * Tells whether the array holds an element equal to o.
	 */
	public static boolean contains(Object[] array, Object o) {
		for (Object e : array) {
			if (Objects.equals(e, o)) {
				return true;
			}
		}
		return false;
	}
}
