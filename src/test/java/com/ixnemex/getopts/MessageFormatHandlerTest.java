/*
 * Parses three options onto Tool and checks that MessageFormatHandler writes one line for each
 * result that is not void.
 */
package com.ixnemex.getopts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageFormatHandlerTest {

	public static class Tool {
		public byte[] setKey(byte[] key) {
			return key;
		}

		public void setQuiet(boolean quiet) {
		}

		public List<Object> doList() {
			return Arrays.asList("a", new IllegalStateException("late"));
		}
	}

	@Test
	void printsEachResultOnItsLine() throws Exception {
		StringWriter out = new StringWriter();
		OptionsParser parser = new OptionsParser(new Tool());
		parser.setResultHandler(new MessageFormatHandler(out));
		parser.parse(new String[] { "--key", "0aff", "--quiet", "--list" });
		// byte[] prints as uppercase hex, the void setQuiet prints nothing, and an exception
		// inside a list prints as its type in words with its message.
		assertEquals("0AFF\n[a, illegal state (late)]\n", out.toString());
	}
}
