// Stand-in for the class-reloading agent's licence check: it always refuses the enterprise licence.
package org.zeroturnaround.javarebel;

public class Licensing {
  public boolean isEnterprise() {
    return false;
  }
}
