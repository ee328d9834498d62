// Stand-in for the application server: makes J2EENames.
package com.ibm.websphere.csi;

public class J2EENameFactory {
  public J2EEName create(String application, String module, String component) {
    return new J2EEName(application, module, component);
  }
}
