package com.ixnemex.io;

import com.dorbevia.util.config.obfuscation.IObfuscator;
import com.dorbevia.util.config.obfuscation.ObfuscatorException;
import com.dorbevia.util.config.obfuscation.PBEObfuscator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jruby.util.Glob;

public class IncludingConfigurationObfuscator {
  private static final String encrypted = "encrypted";
  private static final String keyPrefix = "." + encrypted;
  private static final String valuePrefix = encrypted + ":";
  private static final String encryptedValueRegex = valuePrefix + ".*";
  /**
   * Matches lines whose value starts with encrypted: after = and optional horizontal spaces, e.g.
   * a.encrypted = encrypted:XYZ.
   */
  private static final Pattern alreadyEncryptedPattern = Pattern.compile(".*=\\h*" + encryptedValueRegex);
  /**
   * Matches lines where .encrypted sits right before = (horizontal spaces allowed), e.g.
   * a.encrypted = secret.
   */
  private static final Pattern encryptPattern = Pattern.compile(".*" + Pattern.quote(keyPrefix) + "\\h*=.*");
  /**
   * Group 1 captures everything through the first = plus the spaces after it, so only the value is
   * replaced.
   */
  private static final Pattern replaceWithObfuscatedPattern = Pattern.compile("(.*?=\\h*).*");
  private final Pattern includePattern;
  private final StringBuilder sb;
  private final Path path;
  private final String comment;
  private final Logger log = Logger.getLogger(getClass().getName());

  public IncludingConfigurationObfuscator(Path p, String comment) {
    path = p;
    this.comment = comment;
    includePattern = Pattern.compile(Pattern.quote(comment) + "\\h*include\\h*(.*)");

    sb = new StringBuilder();
  }

  public void readAndObfuscate() throws ObfuscatorException, IOException {
    List<String> lines = obfuscateAndDeobfuscate(path); // obfuscate the file before
                                                        // including the files
    for (String line : lines) {
      // Comment-marked lines are never copied; only those matching includePattern have any effect.
      if (!line.startsWith(comment)) {
        sb.append(line).append("\n");
      } else {
        Matcher matcher = includePattern.matcher(line);
        if (matcher.matches()) {
          Glob glob = new Glob(path.toAbsolutePath().toFile().getParent(), matcher.group(1));
          String[] includedFilenames = glob.getNames();
          // relative included filenames are resolved against the directory of this file
          for (final String filename : includedFilenames) {
            Path includeFile;
            if (Paths.get(filename).isAbsolute()) {
              includeFile = Paths.get(filename);
            } else {
              includeFile = Paths.get(path.toAbsolutePath().getParent().toString(), filename);
            }
            log.finest("Including file: " + includeFile.toString());
            // Each match gets its own instance with the same comment marker, and its full text
            // goes where the include line was.
            IncludingConfigurationObfuscator inner = new IncludingConfigurationObfuscator(includeFile, comment);
            inner.readAndObfuscate();
            sb.append(inner.getFullConfiguration());
          }
        }
      }
    }
  }

  public String getFullConfiguration() {
    return sb.toString();
  }

  private List<String> obfuscateAndDeobfuscate(Path p) throws ObfuscatorException, IOException {
    // Each configuration file has its own seed file, named after its absolute path.
    IObfuscator obfuscator = new PBEObfuscator(new File(p.toAbsolutePath().toString() + ".seed"));
    // ISO-8859-1 decodes any byte sequence without error, one char per byte.
    List<String> originalLines = Files.readAllLines(p.toAbsolutePath(), StandardCharsets.ISO_8859_1);
    List<String> obfuscatedLines = new ArrayList<>();
    List<String> deObfuscatedLines = new ArrayList<>();
    boolean obfuscationDone = false;
    for (String line : originalLines) {
      if (encryptPattern.matcher(line).matches()) {
        if (alreadyEncryptedPattern.matcher(line).matches()) {
          obfuscatedLines.add(line);
          // The text after the first encrypted: is the ciphertext. For a.encrypted =
          // encrypted:XYZ, the returned line is a = <plain>. quoteReplacement keeps $ and \
          // literal.
          String value = line.substring(line.indexOf(valuePrefix) + valuePrefix.length());
          String deObfuscated = obfuscator.deobfuscate(value.trim());
          String newLine = getLineWithoutDotEncrypted(line).replaceAll(encryptedValueRegex,
              Matcher.quoteReplacement(deObfuscated));
          deObfuscatedLines.add(newLine);
        } else {
          obfuscationDone = true;
          deObfuscatedLines.add(getLineWithoutDotEncrypted(line));
          String value = line.substring(line.indexOf("=") + 1).trim();
          String obfuscated = obfuscator.obfuscate(value.trim());
          Matcher matcher = replaceWithObfuscatedPattern.matcher(line);
          if (matcher.matches()) {
            String newLine = matcher.group(1) + valuePrefix + obfuscated;
            obfuscatedLines.add(newLine);
          } else {
            throw new ObfuscatorException("Unable to obfuscate a line: " + line.substring(0, line.indexOf("=")), null);
          }
        }
      } else {
        obfuscatedLines.add(line);
        deObfuscatedLines.add(line);
      }
    }
    if (obfuscationDone && !obfuscatedLines.equals(deObfuscatedLines)) {
      log.fine("Obfuscating file: " + p.toString());
      // The temp file is created in the default temp directory, given the original's POSIX
      // permissions where supported, then moved over the original.
      Path temp = Files.createTempFile("obfuscation", "temp");
      Files.write(temp, obfuscatedLines, StandardCharsets.ISO_8859_1);
      if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
        Files.setPosixFilePermissions(temp, Files.getPosixFilePermissions(p));
      }
      Files.move(temp, p, StandardCopyOption.REPLACE_EXISTING);
    }
    return deObfuscatedLines;
  }

  private String getLineWithoutDotEncrypted(String line) {
    // Removes every .encrypted in the line, including any inside the value.
    return line.replace(keyPrefix, "");
  }
}
