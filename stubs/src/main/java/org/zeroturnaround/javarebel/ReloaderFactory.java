// Stand-in for the class-reloading agent: the reloader singleton.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  private static final Reloader instance = new Reloader();

  public static Reloader getInstance() {
    return instance;
  }
}
