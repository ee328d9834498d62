// Stand-in for the application server: the injection engine singleton.
package com.ibm.wsspi.injectionengine;

public class InjectionEngineAccessor {
  private static final InjectionEngine instance = new InjectionEngine();

  public static InjectionEngine getInstance() {
    return instance;
  }
}
