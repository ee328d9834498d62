// Stand-in for the application server: builds the metadata of modules and beans.
package com.ibm.ws.metadata.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.interceptor.Interceptors;

import org.eclipse.jst.j2ee.ejb.ExcludeList;

import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.container.HomeRecord;
import com.ibm.ejs.container.InterceptorMetaData;
import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.websphere.csi.MethodInterface;
import com.ibm.ws.metadata.ComponentDataObject;
import com.ibm.ws.metadata.MDOFields;
import com.ibm.ws.metadata.ModuleDataObject;
import com.ibm.wsspi.injectionengine.InjectionTarget;

public class EJBMDOrchestrator {
  public EJBModuleMetaDataImpl createEJBModuleMetaDataImpl(ModuleDataObject mdo) {
    EJBModuleMetaDataImpl mmd = new EJBModuleMetaDataImpl(mdo.iv_Key, ((Integer) mdo.getEntry(MDOFields.MODULE_VERSION)).intValue(),
        mdo.ivComponentDataObjects.size());
    mdo.ivMetaData = mmd;
    return mmd;
  }

  /**
   * Makes the bean's metadata from its component data, loaded through the given loader or else the
   * module's, and registers its home record with the container's home of homes.
   */
  public HomeRecord processBean(ComponentDataObject cdo, ModuleDataObject mdo, EJBModuleMetaDataImpl mmd, ClassLoader classLoader,
      EJSContainer container, String defaultCnrJndiName, Map cfjndiMap, boolean initAtStartup, boolean initAtStartupSet)
      throws Exception {
    ClassLoader loader = classLoader != null ? classLoader : (ClassLoader) mdo.getEntry(MDOFields.CLASSLOADER);
    BeanMetaData bmd = new BeanMetaData();
    bmd.j2eeName = cdo.ivJ2EEName;
    bmd.enterpriseBeanClassName = cdo.ivClassName;
    bmd.enterpriseBeanClass = loader.loadClass(cdo.ivClassName);
    bmd.ivModuleMetaData = mmd;
    bmd.ivModuleVersion = mmd.ivModuleVersion;
    bmd.container = container;
    bmd.wccm = new WCCMMetaData();
    bmd.ivBusinessLocalInterfaceClasses = cdo.ivLocalInterfaces;
    bmd.ivBusinessRemoteInterfaceClasses = cdo.ivRemoteInterfaces;
    Interceptors interceptors = (Interceptors) bmd.enterpriseBeanClass.getAnnotation(Interceptors.class);
    if (interceptors != null)
      bmd.ivInterceptorMetaData = new InterceptorMetaData(interceptors.value());
    mmd.ivInterceptorTypeMap.put(bmd.j2eeName, bmd.ivInterceptorMetaData);
    finishBMDInit(bmd, cdo, defaultCnrJndiName);
    HomeRecord hr = new HomeRecord(bmd);
    container.homeOfHomes.addHomeRecord(hr);
    return hr;
  }

  /**
   * Finds the injection targets anew: the @EJB fields of the bean class and of its interceptor
   * classes.
   */
  public void finishBMDInit(BeanMetaData bmd, ComponentDataObject cdo, String defaultCnrJndiName) {
    HashMap targets = new HashMap();
    Class[] interceptors = bmd.ivInterceptorMetaData == null ? new Class[0] : bmd.ivInterceptorMetaData.ivInterceptorClasses;
    for (int i = -1; i < interceptors.length; i++) {
      Class klass = i < 0 ? bmd.enterpriseBeanClass : interceptors[i];
      ArrayList list = new ArrayList();
      Field[] fields = klass.getDeclaredFields();
      for (int j = 0; j < fields.length; j++) {
        if (fields[j].isAnnotationPresent(EJB.class)) {
          fields[j].setAccessible(true);
          list.add(new InjectionTarget(fields[j], bmd.container.ivNameSpace));
        }
      }
      targets.put(klass, list.toArray(new InjectionTarget[list.size()]));
    }
    bmd.ivInjectionTargets = targets;
  }

  public void validateMergedMetaData(BeanMetaData bmd, ComponentDataObject cdo) {
    if (Modifier.isAbstract(bmd.enterpriseBeanClass.getModifiers()))
      throw new IllegalStateException("The bean class " + bmd.enterpriseBeanClassName + " is abstract");
  }

  /**
   * One method info per method: its view and signature. The descriptor lists are empty here, so no
   * method gets other attributes.
   */
  private MethodDataWrapper initializeBeanMethodMD(boolean isEntity, MethodInterface methodInterface, Class iface, Method[] methods,
      Method[] entityNoTxAttrMethods, String[] entityNoTxAttrMethodSignatures, Method[] sessionNoTxAttrMethods,
      String[] sessionNoTxAttrMethodSignatures, List accessIntentList, List isoLevelList, List transactionList,
      List securityList, ExcludeList excludeList, List activitySessionList, BeanMetaData bmd) {
    String[] methodInfos = new String[methods.length];
    for (int i = 0; i < methods.length; i++)
      methodInfos[i] = methodInterface + " " + methods[i];
    return new MethodDataWrapper(methodInfos);
  }

  static class MethodDataWrapper {
    private final String[] methodInfos;

    MethodDataWrapper(String[] methodInfos) {
      this.methodInfos = methodInfos;
    }

    void postProcessLocalBeanMethodData(BeanMetaData bmd) {
      bmd.localMethodInfos = methodInfos;
    }

    void postProcessRemoteBeanMethodData(BeanMetaData bmd) {
      bmd.methodInfos = methodInfos;
    }
  }
}
