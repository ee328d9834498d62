// Stand-in for the application server: the state that the wrappers of one bean share.
package com.ibm.ejs.container;

import com.ibm.websphere.pmi.PmiBean;

public class EJSWrapperCommon {
  private static final String CLASS_NAME = EJSWrapperCommon.class.getName();

  public BeanMetaData ivBMD;
  public boolean isHome;

  public EJSWrapperCommon(Class remoteWrapperClass, Class localWrapperClass, BeanId id, BeanMetaData bmd, PmiBean pmiBean,
      EJSContainer container, WrapperManager wrapperManager, boolean isHome) {
    ivBMD = bmd;
    this.isHome = isHome;
  }

  public String toString() {
    return CLASS_NAME + "(" + ivBMD.j2eeName + ")";
  }
}
