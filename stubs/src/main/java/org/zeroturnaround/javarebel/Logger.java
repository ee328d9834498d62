// Stand-in for the class-reloading agent: prints echoes and errors; log lines only with -Drebel.log=true.
package org.zeroturnaround.javarebel;

public class Logger {
  private static final boolean enabled = Boolean.getBoolean("rebel.log");

  /**
   * Null for the agent's own logger, whose echoes print as they are.
   */
  private final String product;

  Logger(String product) {
    this.product = product;
  }

  public Logger productPrefix(String productPrefix) {
    return new Logger(productPrefix);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void log(String msg) {
    if (enabled)
      echoPrefix(msg);
  }

  public void echo(String msg) {
    System.out.println(product == null ? msg : product + ": " + msg);
  }

  public void echoPrefix(String msg) {
    System.out.println((product == null ? "agent" : product) + ": " + msg);
  }

  public void error(Throwable t) {
    System.err.print((product == null ? "agent" : product) + ": ");
    t.printStackTrace();
  }

  public void errorEcho(Throwable t) {
    error(t);
  }
}
