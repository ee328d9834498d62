// Stand-in for the application server: the EJB container: its homes, its name space and bean activation.
package com.ibm.ejs.container;

import java.util.HashMap;

public class EJSContainer {
  public HomeOfHomes homeOfHomes = new HomeOfHomes();
  /**
   * Business interface name -> the wrapper bound for it.
   */
  public HashMap ivNameSpace = new HashMap();
  private ContainerExtensionFactory ivContainerExtensionFactory = new ContainerExtensionFactory();

  public ContainerExtensionFactory getContainerExtensionFactory() {
    return ivContainerExtensionFactory;
  }

  /**
   * Activates the bean of the id for a call: the home's pooled instance, made on first use, is handed
   * to the call's deployed support. The method id takes no part here.
   */
  public BeanO preInvokeActivate(BeanId beanId, int methodId, EJSDeployedSupport s) throws Exception {
    EJSHome home = beanId.home;
    if (home.ivBeanO == null)
      home.ivBeanO = home.createBeanO();
    s.ivBeanO = home.ivBeanO;
    return s.ivBeanO;
  }
}
