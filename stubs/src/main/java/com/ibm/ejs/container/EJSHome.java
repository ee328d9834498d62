// Stand-in for the application server: the home of a started bean; it keeps one pooled bean instance.
package com.ibm.ejs.container;

import com.ibm.websphere.csi.HomeWrapperSet;

public class EJSHome implements HomeWrapperSet {
  public BeanMetaData beanMetaData;
  BeanO ivBeanO;

  public EJSHome(BeanMetaData bmd) {
    beanMetaData = bmd;
  }

  public Object getLocal() {
    return this;
  }

  /**
   * A new instance of the bean class and of each of its interceptor classes; injection is left to
   * whoever activates it.
   */
  SessionBeanO createBeanO() throws Exception {
    Class[] classes = beanMetaData.ivInterceptorMetaData == null ? new Class[0] : beanMetaData.ivInterceptorMetaData.ivInterceptorClasses;
    Object[] interceptors = new Object[classes.length];
    for (int i = 0; i < classes.length; i++)
      interceptors[i] = classes[i].newInstance();
    return new SessionBeanO(this, beanMetaData.enterpriseBeanClass.newInstance(), interceptors);
  }
}
