package com.ixnemex.text.format;

/**
 * Indicates that implementation is case-insensitive.
 */
public interface CaseInsensitive {
}
