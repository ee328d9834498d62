// Stand-in for the class-reloading agent: claims classes of a loader.
package org.zeroturnaround.javarebel;

public interface ClassIdentityFilter {
  boolean matches(ClassLoader cl, String className);
}
