/*
 * Captures in memory what OneLineMessageFormatFormatter makes of the FINE records
 * EnvUtil.logProviders writes inside a TransactionIdManager transaction. It then checks the first
 * line: a timestamp with milliseconds and zone offset, a hex value of one to eight digits, the
 * level, and the filled-in message for provider #0.
 */
package com.ixnemex.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.logging.helpers.EnvUtil;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.Test;

class OneLineMessageFormatFormatterTest {

	@Test
	void logsProvidersOnOneLineEach() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamHandler handler = new StreamHandler(out, new OneLineMessageFormatFormatter());
		handler.setLevel(Level.ALL);
		Logger log = Logger.getLogger("msgfmt.test");
		log.setUseParentHandlers(false);
		log.setLevel(Level.ALL);
		log.addHandler(handler);
		TransactionIdManager.beginTransaction();
		try {
			EnvUtil.logProviders(log);
			handler.flush();
		}
		finally {
			TransactionIdManager.endTransaction();
			// The logger is global by name, so the handler is removed so that later tests in this
			// JVM do not write into this buffer.
			log.removeHandler(handler);
		}
		String first = out.toString().split(System.lineSeparator())[0];
		assertTrue(first.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4} [0-9a-f]{1,8} FINE: "
				+ "Provider #0: SUN, [0-9.]+, class sun\\.security\\.provider\\.Sun "), first);
	}
}
