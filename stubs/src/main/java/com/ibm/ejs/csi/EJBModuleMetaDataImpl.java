// Stand-in for the application server: the metadata of one EJB module.
package com.ibm.ejs.csi;

import java.util.HashMap;
import java.util.Map;

import com.ibm.websphere.csi.J2EEName;
import com.ibm.ws.runtime.metadata.ComponentMetaData;

public class EJBModuleMetaDataImpl {
  public int ivModuleVersion;
  /**
   * One slot per bean, filled as the bean is deployed.
   */
  public ComponentMetaData[] ivComponentMetaDatas;
  /**
   * Bean name -> its interceptor metadata, kept while the module's beans are initialized.
   */
  public Map ivInterceptorTypeMap = new HashMap();
  private final J2EEName ivJ2EEName;
  private int ivInitializedBeans;

  public EJBModuleMetaDataImpl(J2EEName name, int moduleVersion, int beanCount) {
    ivJ2EEName = name;
    ivModuleVersion = moduleVersion;
    ivComponentMetaDatas = new ComponentMetaData[beanCount];
  }

  public J2EEName getJ2EEName() {
    return ivJ2EEName;
  }

  /**
   * Once every bean of the module is initialized, the interceptor table is freed.
   */
  public void freeResourcesAfterAllBeansInitialized(ComponentMetaData bmd) {
    if (++ivInitializedBeans >= ivComponentMetaDatas.length)
      ivInterceptorTypeMap = null;
  }
}
