// Stand-in for the class-reloading agent: finds the class file of a class by its name.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  URL getClassResource(String className);
}
