// Stand-in for the class-reloading agent: rewrites the bytes of a class as it loads.
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode);
}
