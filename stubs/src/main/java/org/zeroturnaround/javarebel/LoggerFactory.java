// Stand-in for the class-reloading agent: the logger singleton.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger instance = new Logger(null);

  public static Logger getInstance() {
    return instance;
  }
}
