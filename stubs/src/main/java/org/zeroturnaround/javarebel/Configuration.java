// Stand-in for the class-reloading agent: keeps the filters of the classes that plug-ins claim as managed.
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
  private final List includeManagedFilters = new ArrayList();

  public void addIncludeManagedFilter(ClassIdentityFilter filter) {
    includeManagedFilters.add(filter);
  }
}
