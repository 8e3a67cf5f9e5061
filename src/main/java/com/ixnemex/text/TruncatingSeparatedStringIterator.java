package com.ixnemex.text;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over a dot-separated string, truncating one segment at a time until nothing is left.
 */
public class TruncatingSeparatedStringIterator implements Iterator<String> {
	String s;
	int index;

	public TruncatingSeparatedStringIterator(String s) {
		this.s = s;
		// The index starts at the full length, so the first value returned is the whole string.
		index = s.length();
	}

	@Override
	public boolean hasNext() {
		return index != -1;
	}

	@Override
	public String next() {
		if (index == -1)
			throw new NoSuchElementException("Exhausted iterator");
		String result = s.substring(0, index);
		// "a.b.c" yields "a.b.c", "a.b", "a". lastIndexOf then returns -1 and iteration ends. An
		// empty string yields "" once.
		index = s.lastIndexOf('.', index - 1);
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
