// Stand-in for the class-reloading agent: runs a javassist processor on the bytes of a loading class.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * The pool sees the system class path, the loader of the class and the plug-in's own loader.
   */
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      cp.appendSystemPath();
      if (cl != null)
        cp.appendClassPath(new LoaderClassPath(cl));
      cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      throw new RuntimeException("Could not process " + className, e);
    }
  }
}
