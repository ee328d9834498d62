// Stand-in for the class-reloading agent: helpers over class hierarchies.
package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.LinkedHashSet;

public class ReloaderUtil {
  /**
   * The interface itself and all its super-interfaces, each once.
   */
  public static Collection withParentInterfaces(Class iface) {
    Collection result = new LinkedHashSet();
    result.add(iface);
    Class[] parents = iface.getInterfaces();
    for (int i = 0; i < parents.length; i++)
      result.addAll(withParentInterfaces(parents[i]));
    return result;
  }
}
