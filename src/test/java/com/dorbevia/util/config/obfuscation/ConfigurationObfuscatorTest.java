/*
 * Checks the configuration helper on a file. Each key ending in ".encrypted", whatever its case,
 * is rewritten on disk to an "encrypted:" value, while looking up the key without that suffix
 * gives the plain text. A second run changes nothing, and a different or malformed seed file
 * cannot be used with the stored cipher.
 */
package com.dorbevia.util.config.obfuscation;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnemex.util.config.tree.ConfigFile;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationObfuscatorTest {

	@Test
	void obfuscatesOnDiskAndGivesPlainValue(@TempDir Path dir) throws Exception {
		File f = dir.resolve("app.conf").toFile();
		Files.writeString(f.toPath(), "db.user = admin\nDB.Password.encrypted = s3cret\nldap.password.encrypted = s3cret\n", StandardCharsets.ISO_8859_1);
		ConfigFile config = new ConfigFile(f);
		ConfigurationObfuscatorHelper.doObfuscation(f, config);
		assertEquals("s3cret", config.get("db.password"));
		assertEquals("s3cret", config.get("ldap.password"));
		String onDisk = Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
		assertTrue(onDisk.startsWith("db.user = admin\nDB.Password.encrypted = encrypted:"), onDisk);
		assertFalse(onDisk.contains("s3cret"));
		// The helper also writes a seed file next to the configuration, named by appending ".seed"
		// to its path.
		assertTrue(new File(f.getPath() + ".seed").length() > 12);

		// a second run leaves the file as it is and still gives the plain value
		ConfigFile again = new ConfigFile(f);
		ConfigurationObfuscatorHelper.doObfuscation(f, again);
		assertEquals(onDisk, Files.readString(f.toPath(), StandardCharsets.ISO_8859_1));
		assertEquals("s3cret", again.get("db.password"));

		// another seed cannot read the value back, nor can a broken seed
		PBEObfuscator other = new PBEObfuscator(dir.resolve("other.seed").toFile());
		String cipher = again.get("db.password.encrypted").substring(ConfigurationObfuscator.getObfuscatedValuePrefix().length());
		assertThrows(ObfuscatorException.class, () -> other.deobfuscate(cipher));
		Files.write(dir.resolve("bad.seed"), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 1});
		assertThrows(ObfuscatorException.class, () -> new PBEObfuscator(dir.resolve("bad.seed").toFile()).obfuscate("x"));
	}
}
