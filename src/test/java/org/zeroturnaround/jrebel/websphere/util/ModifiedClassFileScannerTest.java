/*
 * Tests that the scanner and AScannerDarkly together return only class files modified after the
 * last scan time. Files come from a folder with a subfolder and from a jar, and a URL that is not
 * a file is skipped. All times are set around a last scan one hour ago.
 */
package org.zeroturnaround.jrebel.websphere.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class ModifiedClassFileScannerTest {
  /**
   * The last scan is an hour back; before is an hour earlier still and after a minute later, so
   * each sits clearly on its own side.
   */
  private static final long lastScan = System.currentTimeMillis() - 3600000;
  private static final long before = lastScan - 3600000;
  private static final long after = lastScan + 60000;

  /**
   * Each file holds its own path, so what comes back names itself.
   */
  @Test
  public void onlyClassFilesChangedAfterTheLastScanComeBack() throws Exception {
    File dir = Files.createTempDirectory("scan").toFile();
    write(dir, "New.class", after);
    write(dir, "sub/NewInSub.class", after);
    write(dir, "Old.class", before);
    // This file is new but not a class file, so it must be left out.
    write(dir, "notes.txt", after);
    // The jar sits beside the folder, not inside it, so scanning the folder never meets it.
    File jar = new File(dir.getParentFile(), dir.getName() + ".jar");
    JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
    String[] names = { "p/NewInJar.class", "p/OldInJar.class", "p/readme.txt" };
    long[] times = { after, before, after };
    for (int i = 0; i < names.length; i++) {
      ZipEntry entry = new ZipEntry(names[i]);
      // Inside a jar, the entry time is what gets compared with the last scan.
      entry.setTime(times[i]);
      out.putNextEntry(entry);
      out.write(names[i].getBytes("UTF-8"));
    }
    out.close();

    ModifiedClassFileScanner scanner = new ModifiedClassFileScanner(lastScan);
    URL elsewhere = new URL("http://localhost/beans.jar");
    // An http URL gives no scannable.
    assertNull(scanner.createScannable(elsewhere));
    AScannerDarkly darkly = new AScannerDarkly();
    TreeSet found = new TreeSet();
    // The http URL is passed here as well, to show that the iteration skips it instead of failing.
    Iterator it = darkly.getChangedFiles(new URL[] { dir.toURI().toURL(), jar.toURI().toURL(), elsewhere }, scanner);
    while (it.hasNext()) {
      InputStream in = ((AScannerDarkly.ResourceEntry) it.next()).getInputStream();
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != -1;)
        content.write(b);
      in.close();
      // A sorted set, so the expected string does not depend on scan order.
      found.add(content.toString("UTF-8"));
    }
    darkly.closeAll();
    assertEquals("[New.class, p/NewInJar.class, sub/NewInSub.class]", found.toString());
  }

  /**
   * Writes the path as the file's content and sets the file's modification time.
   */
  private static void write(File dir, String path, long time) throws Exception {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), path.getBytes("UTF-8"));
    file.setLastModified(time);
  }
}
