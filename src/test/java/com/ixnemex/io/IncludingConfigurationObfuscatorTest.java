/*
 * Checks that reading a configuration with an include line returns plain values, while the files
 * on disk get their .encrypted values rewritten with an encrypted: prefix, and that reading again
 * gives the same result.
 */
package com.ixnemex.io;

import static org.junit.jupiter.api.Assertions.*;

import com.dorbevia.util.config.obfuscation.ObfuscatorException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class IncludingConfigurationObfuscatorTest {

	@Test
	void obfuscatesFileAndItsIncludes() throws Exception {
		// a bare file name in the working directory, as a program started beside its configuration uses it
		String name = "obfuscation-test-" + ProcessHandle.current().pid();
		Path main = Path.of(name + ".conf");
		Path inc = Path.of(name + "-inc1.part");
		try {
			// The main file is ISO-8859-1, so the non-ASCII letter is a single byte and must
			// survive the rewrite.
			Files.writeString(main, "db.user = Jörg\ndb.password.encrypted = s3cret\n; dropped\n;include " + name + "-inc*.part\nlast = 1\n",
					StandardCharsets.ISO_8859_1);
			Files.writeString(inc, "x.key.encrypted=pa$$\\w\n");
			IncludingConfigurationObfuscator o = new IncludingConfigurationObfuscator(main, ";");
			o.readAndObfuscate();
			// In the returned text keys lose the .encrypted suffix, values are plain, the ;
			// comment line is dropped and the include line is replaced in place by the included
			// file's lines.
			assertEquals("db.user = Jörg\ndb.password = s3cret\nx.key=pa$$\\w\nlast = 1\n", o.getFullConfiguration());
			String onDisk = Files.readString(main, StandardCharsets.ISO_8859_1);
			assertTrue(onDisk.startsWith("db.user = Jörg\ndb.password.encrypted = encrypted:"), onDisk);
			assertFalse(onDisk.contains("s3cret"));
			assertTrue(Files.readString(inc).startsWith("x.key.encrypted=encrypted:"));

			IncludingConfigurationObfuscator again = new IncludingConfigurationObfuscator(main, ";");
			// A second read of the rewritten files must give the same plain configuration.
			again.readAndObfuscate();
			assertEquals(o.getFullConfiguration(), again.getFullConfiguration());

			Files.writeString(inc, "x.key.encrypted = encrypted:AAAA\n");
			// A value that already carries the encrypted: prefix but does not decrypt makes the
			// read fail.
			assertThrows(ObfuscatorException.class, () -> new IncludingConfigurationObfuscator(main, ";").readAndObfuscate());
		} finally {
			// Each file gains a .seed file beside it, so those are removed too.
			for (Path p : List.of(main, inc, Path.of(main + ".seed"), Path.of(inc + ".seed"))) Files.deleteIfExists(p);
		}
	}
}
