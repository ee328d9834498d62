// Stand-in for the application server: the EJB container service: creates, starts and uninstalls modules and starts and binds beans.
package com.ibm.ws.runtime.component;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.Context;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.EJSContainer;
import com.ibm.ejs.container.EJSHome;
import com.ibm.ejs.container.EJSWrapperCommon;
import com.ibm.ejs.container.HomeRecord;
import com.ibm.ejs.container.util.DeploymentUtil;
import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.ejs.util.FastHashtable;
import com.ibm.websphere.csi.HomeWrapperSet;
import com.ibm.websphere.csi.J2EEName;
import com.ibm.ws.classloader.CompoundClassLoader;
import com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapper;
import com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType;
import com.ibm.ws.metadata.ComponentDataObject;
import com.ibm.ws.metadata.MDOFields;
import com.ibm.ws.metadata.ModuleDataObject;
import com.ibm.ws.metadata.ejb.EJBMDOrchestrator;
import com.ibm.ws.runtime.metadata.ComponentMetaData;
import com.ibm.ws.runtime.service.ApplicationMgr;

public class EJBContainerImpl {
  public EJSContainer containerObj = new EJSContainer();
  /**
   * Module name -> its ModuleDataObject, from createMetaData until the module is started.
   */
  public FastHashtable MDOTable = new FastHashtable();
  public EJBMDOrchestrator ivEJBMDOrchestrator = new EJBMDOrchestrator();
  public String defaultCnrJndiName;
  public Map cfjndiMap = new HashMap();
  public boolean initAtStartup = true;
  public boolean initAtStartupSet;
  public Lock ivContextLock = new ReentrantLock();

  public EJBModuleMetaDataImpl createMetaData(ModuleDataObject mdo) {
    MDOTable.put(mdo.iv_Key, mdo);
    return ivEJBMDOrchestrator.createEJBModuleMetaDataImpl(mdo);
  }

  /**
   * Deploys every session bean of the module, then drops the module's data object.
   */
  public void startModule(EJBModuleMetaDataImpl mmd) throws Exception {
    J2EEName modName = mmd.getJ2EEName();
    ModuleDataObject mdo = (ModuleDataObject) MDOTable.get(modName);
    boolean metadataComplete = ((Boolean) mdo.getEntry(MDOFields.METADATA_COMPLETE)).booleanValue();
    HashMap batchCtx = getBatchContext(getContext());
    for (Iterator it = mdo.ivComponentDataObjects.values().iterator(); it.hasNext();) {
      ComponentDataObject cdo = (ComponentDataObject) it.next();
      if (mmd.ivModuleVersion >= 30 && !metadataComplete)
        cdo.finishCDO();
      HomeRecord homeRecord = ivEJBMDOrchestrator.processBean(cdo, mdo, mmd, null, containerObj, defaultCnrJndiName, cfjndiMap,
          initAtStartup, initAtStartupSet);
      homeRecord.setAppName((String) mdo.getEntry(MDOFields.APPLICATION_NAME));
      BeanMetaData bmd = homeRecord.getBeanMetaData();
      ivEJBMDOrchestrator.validateMergedMetaData(bmd, cdo);
      put(bmd.j2eeName, bmd);
      HomeWrapperSet home = startBean(bmd, containerObj);
      bindRemoteInterfaces(cdo, homeRecord, home, bmd, batchCtx, null, true);
      bindLocalInterfaces(cdo, homeRecord, home.getLocal(), batchCtx, bmd);
      mmd.freeResourcesAfterAllBeansInitialized(bmd);
    }
    MDOTable.remove(modName);
  }

  /**
   * Starts a bean whose start was deferred, then frees its deployment data.
   */
  public void initializeDeferredEJB(HomeRecord homeRecord) throws Exception {
    BeanMetaData bmd = homeRecord.getBeanMetaData();
    J2EEName modName = bmd.getModuleMetaData().getJ2EEName();
    ModuleDataObject mdo = (ModuleDataObject) MDOTable.get(modName);
    ivEJBMDOrchestrator.finishBMDInit(bmd, mdo.getComponentDataObject(bmd.j2eeName), defaultCnrJndiName);
    startBean(bmd, containerObj);
    bmd.wccm = null;
    MDOTable.remove(modName);
  }

  public void uninstall(ModuleDataObject mdo) {
    EJBModuleMetaDataImpl mmd = (EJBModuleMetaDataImpl) mdo.getMetaData();
    for (int i = 0; i < mmd.ivComponentMetaDatas.length; i++) {
      if (mmd.ivComponentMetaDatas[i] != null)
        containerObj.homeOfHomes.ivHomeRecords.remove(mmd.ivComponentMetaDatas[i].getJ2EEName());
    }
    MDOTable.remove(mmd.getJ2EEName());
  }

  /**
   * Fills the bean's slot in its module's component metadata.
   */
  public void put(J2EEName name, BeanMetaData bmd) {
    ComponentMetaData[] cmds = bmd.getModuleMetaData().ivComponentMetaDatas;
    for (int i = 0; i < cmds.length; i++) {
      if (cmds[i] == null) {
        cmds[i] = bmd;
        return;
      }
    }
  }

  /**
   * Defines the bean's business wrapper classes in its module's loader and makes its home and its
   * wrappers' common state.
   */
  public HomeWrapperSet startBean(BeanMetaData bmd, EJSContainer container) throws Exception {
    CompoundClassLoader loader = (CompoundClassLoader) bmd.enterpriseBeanClass.getClassLoader();
    bmd.ivBusinessLocalImplClasses = defineWrappers(loader, bmd, false);
    bmd.ivBusinessRemoteImplClasses = defineWrappers(loader, bmd, true);
    EJSHome home = new EJSHome(bmd);
    container.homeOfHomes.getHomeRecord(bmd.j2eeName).homeInternal = home;
    new EJSWrapperCommon(null, null, new BeanId(home), bmd, null, container, null, false);
    return home;
  }

  private Class[] defineWrappers(CompoundClassLoader loader, BeanMetaData bmd, boolean remote) {
    Class[] ifaces = remote ? bmd.ivBusinessRemoteInterfaceClasses : bmd.ivBusinessLocalInterfaceClasses;
    if (ifaces == null)
      return null;
    Method[] methods = DeploymentUtil.getMethods(remote ? bmd.remoteInterfaceClass : bmd.localInterfaceClass, ifaces);
    String beanName = bmd.enterpriseBeanClassName;
    int dot = beanName.lastIndexOf('.') + 1;
    Class[] wrappers = new Class[ifaces.length];
    for (int i = 0; i < ifaces.length; i++) {
      String name = beanName.substring(0, dot) + (remote ? "EJSRemote" : "EJSLocal") + i + beanName.substring(dot);
      wrappers[i] = loader.defineApplicationClass(name, EJBWrapper.generateClassBytes(name, ifaces[i],
          remote ? EJBWrapperType.BUSINESS_REMOTE : EJBWrapperType.BUSINESS_LOCAL, methods,
          remote ? bmd.methodInfos : bmd.localMethodInfos, beanName, bmd.j2eeName.toString()));
    }
    return wrappers;
  }

  public Object getService(Class serviceClass) {
    return serviceClass == ApplicationMgr.class ? new ApplicationMgr() : null;
  }

  /**
   * There is no naming server here: names are bound in the container's name space only.
   */
  public Context getContext() {
    return null;
  }

  public HashMap getBatchContext(Context ctx) {
    return containerObj.ivNameSpace;
  }

  public void bindRemoteInterfaces(ComponentDataObject cdo, HomeRecord homeRecord, HomeWrapperSet home, BeanMetaData bmd,
      HashMap batchCtx, Context ctx, boolean dobind) throws Exception {
    bind(batchCtx, bmd.ivBusinessRemoteInterfaceClasses, bmd.ivBusinessRemoteImplClasses);
  }

  public void bindLocalInterfaces(ComponentDataObject cdo, HomeRecord homeRecord, Object localHome, HashMap batchCtx,
      BeanMetaData bmd) throws Exception {
    bind(batchCtx, bmd.ivBusinessLocalInterfaceClasses, bmd.ivBusinessLocalImplClasses);
  }

  private static void bind(HashMap batchCtx, Class[] ifaces, Class[] wrappers) throws Exception {
    for (int i = 0; ifaces != null && i < ifaces.length; i++)
      batchCtx.put(ifaces[i].getName(), wrappers[i].newInstance());
  }

  /**
   * No bean starts deferred here, so there is nothing to bind before its start.
   */
  public void lazyBindRemoteInterfaces(ComponentDataObject cdo, HomeRecord homeRecord, HashMap batchCtx, Context ctx,
      boolean dobind, BeanMetaData bmd) {
  }

  public void lazyBindLocalInterfaces(ComponentDataObject cdo, HomeRecord homeRecord, HashMap batchCtx, BeanMetaData bmd) {
  }

  /**
   * Names are bound by full interface name only, so none is ambiguous.
   */
  public void bindAmbiguousReferences(HomeRecord homeRecord, HashMap batchCtx, Context ctx, boolean dobind) {
  }
}
