// Stand-in for the application server: the identity of a bean instance: the home it belongs to.
package com.ibm.ejs.container;

public class BeanId {
  public final EJSHome home;

  public BeanId(EJSHome home) {
    this.home = home;
  }
}
