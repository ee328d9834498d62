package org.zeroturnaround.jrebel.websphere.util;

import java.io.File;
import java.net.URL;
import java.util.jar.JarFile;

/**
 * Accepts the class files changed after the last scan of a module.
 */
public class ModifiedClassFileScanner implements AScannerDarkly.ScanFilter {
  private long lastScanTime;

  public ModifiedClassFileScanner(long lastScanTime) {
    this.lastScanTime = lastScanTime;
  }

  public boolean accept(String filename) {
    return filename.endsWith(".class");
  }

  public boolean accept(long lastModified) {
    // Strictly later: a file stamped exactly at the last scan time is not taken again.
    return lastModified > lastScanTime;
  }

  /**
   * A folder is scanned as a Dir and a jar file as a Jar; any other URL gives null.
   */
  public AScannerDarkly.Scannable createScannable(URL url) {
    try {
      if (!"file".equals(url.getProtocol())) {
        return null;
      }
      // toURI decodes escapes such as %20 in the URL, so the File names the real path.
      File file = new File(url.toURI());
      if (file.isDirectory()) {
        return new AScannerDarkly.Dir(file, this);
      }
      if (file.isFile() && file.getName().endsWith(".jar")) {
        return new AScannerDarkly.Jar(new JarFile(file), this);
      }
    } catch (Exception e) {
      // an unreadable jar or a malformed URL is not scanned
    }
    return null;
  }
}
