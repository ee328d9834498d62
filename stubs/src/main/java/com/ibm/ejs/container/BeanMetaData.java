// Stand-in for the application server: the metadata of one deployed bean.
package com.ibm.ejs.container;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.websphere.csi.J2EEName;
import com.ibm.ws.metadata.ejb.WCCMMetaData;
import com.ibm.ws.runtime.metadata.ComponentMetaData;

public class BeanMetaData implements ComponentMetaData {
  public J2EEName j2eeName;
  public String enterpriseBeanClassName;
  public Class enterpriseBeanClass;
  public int ivModuleVersion;
  public EJBModuleMetaDataImpl ivModuleMetaData;
  public EJSContainer container;
  public WCCMMetaData wccm;
  public boolean usesBeanManagedAS;
  public boolean ivDeferEJBInitialization;

  public Class homeInterfaceClass;
  public Class remoteInterfaceClass;
  public Class localHomeInterfaceClass;
  public Class localInterfaceClass;
  public Class homeBeanClass;
  public Class[] ivBusinessRemoteInterfaceClasses;
  public Class[] ivBusinessRemoteImplClasses;
  public Class[] ivBusinessLocalInterfaceClasses;
  public Class[] ivBusinessLocalImplClasses;

  public InterceptorMetaData ivInterceptorMetaData;
  /**
   * Class of the bean or of an interceptor -> InjectionTarget[] of its fields.
   */
  public HashMap ivInjectionTargets;

  public Method[] entityRemoteNoTxAttrMethods;
  public Method[] entityLocalNoTxAttrMethods;
  public Method[] sessionRemoteNoTxAttrMethods;
  public Method[] sessionLocalNoTxAttrMethods;
  public String[] entityRemoteNoTxAttrMethodSignatures;
  public String[] entityLocalNoTxAttrMethodSignatures;
  public String[] sessionRemoteNoTxAttrMethodSignatures;
  public String[] sessionLocalNoTxAttrMethodSignatures;
  public List accessIntentList;
  public List isoLevelList;

  public String[] methodInfos;
  public String[] localMethodInfos;
  public String[] homeMethodInfos;
  public String[] localHomeMethodInfos;

  public EJBModuleMetaDataImpl getModuleMetaData() {
    return ivModuleMetaData;
  }

  public J2EEName getJ2EEName() {
    return j2eeName;
  }
}
