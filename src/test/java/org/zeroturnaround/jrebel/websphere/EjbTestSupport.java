package org.zeroturnaround.jrebel.websphere;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

import com.ibm.ws.runtime.component.EJBContainerImpl;

/**
 * What the tests share: one container, as in the server (the patched wrappers reach the last one
 * made), bean classes compiled at run time, and the output of what they run.
 */
public class EjbTestSupport {
  /**
   * Modules deployed by earlier tests stay deployed, so no test may assume the container is empty.
   */
  public static final EJBContainerImpl container = new EJBContainerImpl();

  public interface Action {
    void run() throws Exception;
  }

  /**
   * Compiles the sources, for Java 8 as the server's ASM reads them, into a new folder.
   */
  public static File compile(String... sources) throws IOException {
    return compile(Files.createTempDirectory("module").toFile(), sources);
  }

  public static File compile(File classes, String... sources) throws IOException {
    File src = Files.createTempDirectory("src").toFile();
    // The seven option slots come first, then one path per source; keep 7 in step with the options
    // array.
    String[] args = new String[sources.length + 7];
    // Sources compile only against the jar named by the stubs.jar system property.
    String[] options = { "--release", "8", "-nowarn", "-cp", System.getProperty("stubs.jar"), "-d", classes.getPath() };
    System.arraycopy(options, 0, args, 0, options.length);
    // The file is named from the first class or interface after the package, e.g.
    // beans/OldBean.java. An annotation argument such as X.class followed by a space and a word
    // would be taken as the name.
    Pattern name = Pattern.compile("package (\\w+);.*?(class|interface) (\\w+)", Pattern.DOTALL);
    for (int i = 0; i < sources.length; i++) {
      Matcher m = name.matcher(sources[i]);
      // Every source needs a package declaration; without a match, group throws
      // IllegalStateException.
      m.find();
      File file = new File(src, m.group(1) + "/" + m.group(3) + ".java");
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), sources[i].getBytes("UTF-8"));
      args[options.length + i] = file.getPath();
    }
    // Zero is the compiler's success code; with null streams, its diagnostics go to System.err.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
    return classes;
  }

  /**
   * What the action prints.
   */
  public static String capture(Action action) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try {
      action.run();
    } finally {
      // Restored in finally so a failing action does not leave System.out captured for later
      // tests.
      System.setOut(out);
    }
    return bytes.toString();
  }

  /**
   * Makes the agent see the class changed: checks it, moves its class file's time on and checks it
   * again. Returns what the class event prints.
   */
  public static String fireClassEvent(final Class klass) throws Exception {
    final Reloader reloader = ReloaderFactory.getInstance();
    reloader.checkAndReload(klass);
    // The class must be loaded from a folder: a class from a jar gives a jar: URI, which the File
    // constructor rejects.
    File file = new File(klass.getClassLoader().getResource(klass.getName().replace('.', '/') + ".class").toURI());
    // Two seconds on, so a file system with coarse timestamps still records a later time.
    file.setLastModified(file.lastModified() + 2000);
    return capture(new Action() {
      public void run() {
        reloader.checkAndReload(klass);
      }
    });
  }
}
