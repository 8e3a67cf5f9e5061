/*
 * Checks that LicenseManager, given an in-memory Derby URL before initPersistence is called,
 * creates its schema: a fresh database reports no low water marks for a feature, and the JDBC
 * metadata lists the CONSUMPTION and LOWWATERMARK tables.
 */
package com.ixnemex.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class LicensePersistenceTest {

	@Test
	void persistenceUnitCreatesTablesInDerby() throws Exception {
		// keep Derby's boot log out of the working directory
		System.setProperty("derby.stream.error.file", System.getProperty("java.io.tmpdir") + "/derby-lictest.log");
		LicenseManager manager = new LicenseManager();
		manager.setJdbcUrl("jdbc:derby:memory:lictest;create=true");
		manager.initPersistence();
		assertTrue(manager.getLowWaterMarks("feature.signing").isEmpty());

		TreeSet<String> tables = new TreeSet<String>();
		// Leaving out create=true still reaches the database the manager built, because Derby
		// keeps a named in-memory database until the JVM ends or it is dropped.
		try (Connection c = DriverManager.getConnection("jdbc:derby:memory:lictest");
				ResultSet rs = c.getMetaData().getTables(null, null, "%", new String[] {"TABLE"})) {
			while (rs.next()) {
				tables.add(rs.getString("TABLE_NAME"));
			}
		}
		assertTrue(tables.containsAll(List.of("CONSUMPTION", "LOWWATERMARK")), tables.toString());
	}
}
