// Stand-in for the class-reloading agent: the licensing singleton.
package org.zeroturnaround.javarebel;

public class LicensingFactory {
  private static final Licensing instance = new Licensing();

  public static Licensing getInstance() {
    return instance;
  }
}
