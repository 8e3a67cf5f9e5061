package com.ixnemex.security.pkcs12;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class PbeTest {

	/** The hyphen-free digest names derive the same keys as the hyphenated ones. */
	@Test
	void digestAliasesDeriveTheSameKeys() throws Exception {
		byte[] salt = "12345678".getBytes();
		assertArrayEquals(new Pbe("SHA-1", "secret", salt, 2048).deriveMacKey(),
				new Pbe("SHA1", "secret", salt, 2048).deriveMacKey());
		assertArrayEquals(new Pbe("SHA-512", "secret", salt, 2048).deriveMacKey(),
				new Pbe("SHA512", "secret", salt, 2048).deriveMacKey());
	}
}
