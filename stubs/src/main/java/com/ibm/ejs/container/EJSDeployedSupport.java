// Stand-in for the application server: the state of one call: the bean activated for it.
package com.ibm.ejs.container;

public class EJSDeployedSupport {
  BeanO ivBeanO;

  public BeanO getBeanO() {
    return ivBeanO;
  }
}
