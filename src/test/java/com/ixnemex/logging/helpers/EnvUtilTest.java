/*
 * Checks three EnvUtil loggers through a handler that turns each record into "LEVEL message" in a
 * list: versions from the manifests of jars seen by the context class loader, revisions of .war
 * files in a directory, and one line per system property.
 */
package com.ixnemex.logging.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvUtilTest {

	@TempDir
	Path dir;

	final List<String> lines = new ArrayList<>();

	/**
	 * The "logs.env" logger lives for the whole JVM, so handlers left from an earlier call are
	 * removed first.
	 */
	Logger logger() {
		Logger log = Logger.getLogger("logs.env");
		log.setUseParentHandlers(false);
		log.setLevel(Level.ALL);
		for (Handler h : log.getHandlers()) {
			log.removeHandler(h);
		}
		log.addHandler(new Handler() {
			@Override
			public void publish(LogRecord r) {
				lines.add(r.getLevel() + " " + java.text.MessageFormat.format(r.getMessage(), r.getParameters()));
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		});
		return log;
	}

	/**
	 * Attributes come in name/value pairs, and the written jar holds nothing but its manifest.
	 */
	Path jar(String name, String... attributes) throws Exception {
		Manifest m = new Manifest();
		m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		for (int i = 0; i < attributes.length; i += 2) {
			m.getMainAttributes().putValue(attributes[i], attributes[i + 1]);
		}
		Path p = dir.resolve(name);
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(p), m)) {
			// manifest only
		}
		return p;
	}

	@Test
	void logsJarsWarsAndSystemProperties() throws Exception {
		Logger log = logger();
		// a.jar has both version attributes, b.jar only Nexus-Build and c.jar only
		// Implementation-Version; the expected lines log Nexus-Build at INFO and the others at
		// FINE, joining Specification-Version and Implementation-Version with '/'.
		URL[] urls = { jar("a.jar", "Specification-Version", "1.2", "Implementation-Version", "1.2.3").toUri().toURL(),
				jar("b.jar", "Nexus-Build", "r42").toUri().toURL(), jar("c.jar", "Implementation-Version", "7").toUri().toURL() };
		ClassLoader old = Thread.currentThread().getContextClassLoader();
		// With a null parent the test's own class path is not searched, so the expected list holds
		// just these three jars.
		try (URLClassLoader cl = new URLClassLoader(urls, null)) {
			Thread.currentThread().setContextClassLoader(cl);
			EnvUtil.logJarVersions(log);
		}
		finally {
			Thread.currentThread().setContextClassLoader(old);
		}
		assertEquals(List.of("FINE a.jar: 1.2/1.2.3", "INFO b.jar: r42", "FINE c.jar: 7"), lines);

		lines.clear();
		jar("x.war", "Nexus-Build", "w1");
		jar("y.war");
		// z.WAR is still picked up despite its upper-case extension and, not being a zip, is
		// logged at FINE as unreadable; n.txt is skipped, and y.war, which has no Nexus-Build,
		// gets "(no revision)".
		Files.writeString(dir.resolve("z.WAR"), "not a zip");
		Files.writeString(dir.resolve("n.txt"), "ignored");
		EnvUtil.logWars(log, dir.toFile());
		// Directory listing order is not fixed, so the lines are sorted before they are compared.
		lines.sort(null);
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith("FINE Unable to read " + dir.resolve("z.WAR")), lines.get(0));
		assertEquals(List.of("INFO x.war: w1", "INFO y.war: (no revision)"), lines.subList(1, 3));

		lines.clear();
		EnvUtil.logSystemProperties(log);
		assertTrue(lines.contains("INFO java.version = " + System.getProperty("java.version")));
		// file.separator is expected at FINE and java.version at INFO, one line per property; the
		// '/' check assumes such a platform.
		assertTrue(lines.contains("FINE file.separator = /"));
		assertEquals(System.getProperties().size(), lines.size());
	}
}
