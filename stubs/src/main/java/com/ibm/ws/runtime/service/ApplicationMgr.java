// Stand-in for the application server: the application manager; it has every bean's names bound.
package com.ibm.ws.runtime.service;

public class ApplicationMgr {
  public boolean doBind() {
    return true;
  }
}
