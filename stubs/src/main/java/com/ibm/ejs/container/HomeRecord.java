// Stand-in for the application server: the record of one deployed bean; homeInternal is set once the bean is started.
package com.ibm.ejs.container;

public class HomeRecord {
  public EJSHome homeInternal;
  public String appName;
  private final BeanMetaData bmd;

  public HomeRecord(BeanMetaData bmd) {
    this.bmd = bmd;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public BeanMetaData getBeanMetaData() {
    return bmd;
  }
}
