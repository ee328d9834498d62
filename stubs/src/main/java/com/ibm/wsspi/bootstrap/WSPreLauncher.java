// Stand-in for the application server: its pre-launcher deploys each folder as an EJB 3 module and keeps calling its beans.
package com.ibm.wsspi.bootstrap;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.HomeRecord;
import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.ws.classloader.CompoundClassLoader;
import com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub;
import com.ibm.ws.metadata.MDOFields;
import com.ibm.ws.metadata.MetaDataOrchestrator;
import com.ibm.ws.metadata.ModuleDataObject;
import com.ibm.ws.metadata.annotations.AnnotationConfigReader;
import com.ibm.ws.runtime.component.EJBContainerImpl;

public class WSPreLauncher {
  /**
   * Once a second until stopped, each deployed bean is activated for a call, and its class and
   * business interfaces are checked for changes.
   */
  public static void main(String[] folders) throws Exception {
    EJBContainerImpl container = new EJBContainerImpl();
    for (int i = 0; i < folders.length; i++)
      deployModule(container, new File(folders[i]), 30);
    Reloader reloader = ReloaderFactory.getInstance();
    while (true) {
      Object[] homeRecords = container.containerObj.homeOfHomes.ivHomeRecords.values().toArray();
      for (int i = 0; i < homeRecords.length; i++) {
        HomeRecord hr = (HomeRecord) homeRecords[i];
        BeanMetaData bmd = hr.getBeanMetaData();
        container.containerObj.preInvokeActivate(new BeanId(hr.homeInternal), 0, new EJSDeployedSupport());
        reloader.checkAndReload(bmd.enterpriseBeanClass);
        for (int j = 0; bmd.ivBusinessLocalInterfaceClasses != null && j < bmd.ivBusinessLocalInterfaceClasses.length; j++)
          reloader.checkAndReload(bmd.ivBusinessLocalInterfaceClasses[j]);
        for (int j = 0; bmd.ivBusinessRemoteInterfaceClasses != null && j < bmd.ivBusinessRemoteInterfaceClasses.length; j++)
          reloader.checkAndReload(bmd.ivBusinessRemoteInterfaceClasses[j]);
      }
      Thread.sleep(1000);
    }
  }

  /**
   * Deploys the session beans of a folder of class files as one module "app#<folder name>" and loads
   * the stubs of their remote interfaces through the module's loader.
   */
  public static EJBModuleMetaDataImpl deployModule(EJBContainerImpl container, File folder, int moduleVersion) throws Exception {
    CompoundClassLoader loader = new CompoundClassLoader(new URL[] { folder.toURI().toURL() }, WSPreLauncher.class.getClassLoader());
    ModuleDataObject mdo = new ModuleDataObject(MetaDataOrchestrator.sv_J2EENameFactory.create("app", folder.getName(), null));
    mdo.setEntry(MDOFields.CLASSLOADER, loader);
    mdo.setEntry(MDOFields.MODULE_VERSION, new Integer(moduleVersion));
    mdo.setEntry(MDOFields.METADATA_COMPLETE, Boolean.FALSE);
    mdo.setEntry(MDOFields.APPLICATION_NAME, "app");
    new AnnotationConfigReader().readFolder(folder, mdo);
    EJBModuleMetaDataImpl mmd = container.createMetaData(mdo);
    container.startModule(mmd);
    for (int i = 0; i < mmd.ivComponentMetaDatas.length; i++) {
      BeanMetaData bmd = (BeanMetaData) mmd.ivComponentMetaDatas[i];
      for (int j = 0; bmd.ivBusinessRemoteInterfaceClasses != null && j < bmd.ivBusinessRemoteInterfaceClasses.length; j++)
        loader.loadClass(JIT_Stub.getStubClassName(bmd.ivBusinessRemoteInterfaceClasses[j].getName()));
      System.out.println("Deployed EJB " + bmd.j2eeName + " (" + bmd.enterpriseBeanClassName + ")");
    }
    return mmd;
  }
}
