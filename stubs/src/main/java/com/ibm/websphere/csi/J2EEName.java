// Stand-in for the application server: the name of an application, module or bean; equal names are equal keys.
package com.ibm.websphere.csi;

public class J2EEName {
  private final String application;
  private final String module;
  private final String component;

  public J2EEName(String application, String module, String component) {
    this.application = application;
    this.module = module;
    this.component = component;
  }

  public String getApplication() {
    return application;
  }

  public String getModule() {
    return module;
  }

  public String getComponent() {
    return component;
  }

  public boolean equals(Object o) {
    return o instanceof J2EEName && toString().equals(o.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }

  public String toString() {
    return application + "#" + module + (component == null ? "" : "#" + component);
  }
}
