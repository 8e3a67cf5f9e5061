/*
 * Checks FileUtil's lookups under a base directory taken from user.dir, the ordering of
 * FileDateComparator, SuffixFilter, ReadAll and the path and name helpers of FileUtils. user.dir
 * is pointed at a temporary base and restored in finally, so later code sees the real working
 * directory.
 */
package com.ixnemex.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnemex.file.filter.SuffixFilter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilTest {

	@Test
	void findsReadsAndOrdersFilesUnderTheBaseDirectory(@TempDir Path tmp) throws Exception {
		String userDir = System.getProperty("user.dir");
		File base = tmp.resolve("base").toFile();
		byte[] big = new byte[20000];
		Arrays.fill(big, (byte) 7);
		try {
			System.setProperty("user.dir", base.getPath());
			assertEquals(base, FileUtil.getBaseDirectory()); // made on first use
			File conf = new File(base, "conf");
			conf.mkdir();
			Files.write(conf.toPath().resolve("a.TXT"), big);
			Files.writeString(conf.toPath().resolve("b.log"), "b");
			// b.log is dated a minute back and a.TXT a minute ahead, so c.txt, created now by the
			// getFile call, sorts between them.
			new File(conf, "b.log").setLastModified(System.currentTimeMillis() - 60000);
			Files.writeString(conf.toPath().resolve("atxt"), "");
			new File(conf, "a.TXT").setLastModified(System.currentTimeMillis() + 60000);

			assertEquals(conf, FileUtil.getDirectory("conf"));
			assertThrows(FileNotFoundException.class, () -> FileUtil.getDirectory("none"));
			assertArrayEquals(big, FileUtil.readFile("conf/a.TXT"));
			assertThrows(FileNotFoundException.class, () -> FileUtil.getFile("conf", "c.txt", false, false));
			assertTrue(FileUtil.getFile("conf", "c.txt", false, true).isFile()); // write access creates it
			// Suffixes match regardless of case and with or without a leading dot; atxt is left
			// out because no dot comes before txt.
			String[] names = conf.list(new SuffixFilter("txt", ".LOG"));
			Arrays.sort(names, new FileDateComparator(conf));
			assertEquals(List.of("b.log", "c.txt", "a.TXT"), List.of(names));
			String[] withGone = {"a.TXT", "gone", "b.log"};
			Arrays.sort(withGone, new FileDateComparator(conf));
			// gone does not exist and sorts before the others, as if it were the oldest.
			assertEquals(List.of("gone", "b.log", "a.TXT"), List.of(withGone));
			// A file that does not exist comes back unchanged; an existing b.log gets .0 appended.
			assertEquals(new File("c.txt"), FileUtils.next(new File("c.txt")));
			assertEquals(new File(conf, "b.log.0"), FileUtils.next(new File(conf, "b.log")));
		}
		finally {
			System.setProperty("user.dir", userDir);
		}
		assertEquals(0, ReadAll.fromStream(new ByteArrayInputStream(new byte[0])).length);
		assertEquals("r\u00e9", ReadAll.fromReader(new StringReader("r\u00e9")));
		assertEquals(new File("c/d"), FileUtils.relative("/a/b", "/a/b/c/d"));
		// Each level climbed adds one .. after a leading ./; from /a/b/c both c and b are climbed
		// to reach /a.
		assertEquals(new File("./../../x"), FileUtils.relative("/a/b/c", "/a/x"));
		// The same directory, ignoring a trailing slash, gives .
		assertEquals(new File("."), FileUtils.relative("/a/b", "/a/b/"));
		// a sibling whose name starts with the same letters is outside
		assertEquals(new File("./../app-logs/today.log"), FileUtils.relative("/srv/app", "/srv/app-logs/today.log"));
		assertEquals(new File("./../../application"), FileUtils.relative("/srv/app/conf", "/srv/application"));
		assertEquals(new File("srv/app"), FileUtils.relative("/", "/srv/app"));
		// A relative base is first resolved against the restored working directory, so both calls
		// give the same result.
		assertEquals(FileUtils.relative(new File("r/s").getAbsolutePath(), "/x"), FileUtils.relative("r/s", "/x"));
		// Only the last component counts, so the dot in .config gives app no extension.
		assertNull(FileUtils.extension(new File("/home/u/.config/app")));
		assertEquals("c.tar.gz", FileUtils.baseName("/a/b/c.tar.gz", '/'));
		assertEquals("gz", FileUtils.extension("c.tar.gz"));
		assertNull(FileUtils.extension("c"));
		// name strips only the last extension; firstname strips everything from the first dot.
		assertEquals("c.tar", FileUtils.name("c.tar.gz"));
		assertEquals("c", FileUtils.firstname("c.tar.gz"));
		File t = FileUtils.createTempDirectory();
		// delete succeeds only on an empty directory, so this also shows the new directory is
		// empty.
		assertTrue(t.isDirectory() && t.delete());
	}
}
