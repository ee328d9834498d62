// Stand-in for the class-reloading agent: keeps the plug-ins' processors and defines and redefines classes.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

public class Integration {
  final Map processors = new HashMap();

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }

  public URL[] getRebelURLs(ClassLoader cl) {
    return cl instanceof URLClassLoader ? ((URLClassLoader) cl).getURLs() : null;
  }

  public Class defineReloadableClass(ClassLoader cl, String className, byte[] bytecode, ProtectionDomain pd) {
    try {
      Method define = ClassLoader.class.getDeclaredMethod("defineClass",
          new Class[] { String.class, byte[].class, int.class, int.class, ProtectionDomain.class });
      define.setAccessible(true);
      return (Class) define.invoke(cl, new Object[] { className, bytecode, new Integer(0), new Integer(bytecode.length), pd });
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Error)
        throw (Error) e.getCause();
      throw new RuntimeException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The JVM takes the new bytes only where they keep the class's fields and methods; either way the
   * outcome is printed.
   */
  public void redefineReloadableClass(Class klass, byte[] bytecode) {
    try {
      Agent.instrumentation.redefineClasses(new ClassDefinition[] { new ClassDefinition(klass, bytecode) });
      LoggerFactory.getInstance().echoPrefix("Redefined class '" + klass.getName() + "' (" + bytecode.length + " bytes)");
    } catch (Exception e) {
      LoggerFactory.getInstance().echoPrefix("Could not redefine class '" + klass.getName() + "': " + e);
    }
  }
}
