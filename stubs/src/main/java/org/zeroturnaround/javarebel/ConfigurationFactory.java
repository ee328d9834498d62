// Stand-in for the class-reloading agent: the configuration singleton.
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final Configuration instance = new Configuration();

  public static Configuration getInstance() {
    return instance;
  }
}
