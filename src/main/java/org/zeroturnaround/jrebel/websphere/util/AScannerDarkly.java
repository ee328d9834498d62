/*
 * Gathers readable entries for changed class files from a list of URLs, each turned into a
 * Scannable (a jar or a directory tree) by the given ModifiedClassFileScanner. getChangedFiles
 * keeps these scannables in a field and returns one iterator over all their ResourceEntry objects.
 * closeAll must come after getChangedFiles, because jar entries read from the JarFile kept open
 * until then. A ScanFilter decides, per file name and per timestamp, which files are kept.
 */
package org.zeroturnaround.jrebel.websphere.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class AScannerDarkly {
  private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  /**
   * Parallel to the urls array of the last getChangedFiles call, with null where no scanner was
   * created; null until that method runs.
   */
  private Scannable[] scannables;

  public AScannerDarkly() {
  }

  /**
   * Get iterator over all modified files
   */
  public Iterator getChangedFiles(URL[] urls, ModifiedClassFileScanner filter) {
    jrLogger.log("Scanning rebel.xml sources for modified class files.");
    scannables = new Scannable[urls.length];
    ArrayList allEntries = new ArrayList();

    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      // A null scannable is logged and skipped, so with three URLs where the second fails, the
      // array holds [scanner, null, scanner] and only the first and third add entries.
      Scannable scannable = filter.createScannable(url);
      scannables[i] = scannable;
      if (scannable != null) {
        Collection col = scannable.entries();
        jrLogger.log("Scanned '" + url + "' for modified class files, found: " + col.size());
        allEntries.addAll(col);
      } else {
        jrLogger.log("Could not create a scanner for url: " + url);
      }
    }
    return allEntries.iterator();
  }

  /**
   * Throws NullPointerException if getChangedFiles was never called; Dir inherits the no-op close,
   * so only Jar releases anything.
   */
  public void closeAll() {
    for (int i = 0; i < scannables.length; i++) {
      Scannable scannable = scannables[i];
      if (scannable != null) {
        scannable.close();
      }
    }
  }

  public interface ScanFilter {

    public boolean accept(String filename);

    public boolean accept(long lastModified);

  }

  public interface ResourceEntry {

    public InputStream getInputStream() throws IOException;

  }

  public abstract static class Scannable {
    /**
     * The default ignores the filter; both subclasses take theirs through the constructor instead.
     */
    public void setFilter(ScanFilter filter) { }

    public abstract Collection entries();

    public void close() { }

  }

  public static class Jar extends Scannable {
    private ScanFilter filter;
    private JarFile file;

    public Jar(JarFile file, ScanFilter filter) {
      this.filter = filter;
      this.file = file;
    }

    public Collection entries() {
      ArrayList ret = new ArrayList();
      for (Enumeration files = file.entries(); files.hasMoreElements();) {
        ZipEntry entry = (ZipEntry)files.nextElement();
        // Directory entries are dropped, and the name test runs only for entries whose timestamp
        // passed.
        if (!entry.isDirectory() && filter.accept(entry.getTime())) {
          if (filter.accept(entry.getName())) {
            ret.add(new JarEntry(file, entry));
          }
        }
      }
      return ret;
    }

    public void close() {
      try {
        file.close();
      } catch (IOException e) {
        jrLogger.error(e);
      }
    }
  }

  public static class Dir extends Scannable {
    private ScanFilter filter;
    private File file;

    public Dir(File file, ScanFilter filter) {
      this.filter = filter;
      this.file = file;
    }

    public Collection entries() {
      ArrayList ret = new ArrayList();
      File[] files = file.listFiles();
      // listFiles() yields null for missing or unreadable directories
      if (files == null) {
        return ret;
      }
      for (int i = 0; i < files.length; i++) {
        File child = files[i];
        if (child.isDirectory()) {
          // Recurses with the same filter, so the whole tree below the root is flattened into one
          // list.
          ret.addAll(new Dir(child, filter).entries());
        } else {
          // Unlike Jar, which tests the entry name relative to the archive, this tests the
          // absolute path.
          if (filter.accept(child.getAbsolutePath()) && filter.accept(child.lastModified())) {
            ret.add(new FileEntry(child));
          }
        }
      }
      return ret;
    }
  }

  public static class FileEntry implements ResourceEntry {

    private File file;

    public FileEntry(File file) {
      this.file = file;
    }

    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }
  }

  public static class JarEntry implements ResourceEntry {

    private JarFile file;
    private ZipEntry entry;

    public JarEntry(JarFile file, ZipEntry entry) {
      this.file = file;
      this.entry = entry;
    }

    public InputStream getInputStream() throws IOException {
      // Reads from the shared JarFile, so the stream must be opened before Jar.close runs.
      return file.getInputStream(entry);
    }
  }
}
