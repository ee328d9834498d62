// Stand-in for the class-reloading agent: told before a class is checked for changes.
package org.zeroturnaround.javarebel;

public interface ReloadCheckListener {
  void beforeCheck(ClassLoader cl, String className);
}
