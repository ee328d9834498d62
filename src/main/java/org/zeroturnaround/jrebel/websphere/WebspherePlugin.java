/*
 * Registers bytecode processors for six WebSphere EJB container classes. The plugin is enabled
 * only when the WebSphere pre-launcher class resource can be found. A JVM system property sets the
 * add-EJB feature flag, which the processors read while they rewrite classes and which decides
 * which members they generate.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.websphere.ejb.EJBContainerImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJBModuleMetaDataImplCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSContainerCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EJSWrapperCommonCBP;
import org.zeroturnaround.jrebel.websphere.ejb.EjbCompoundClassLoaderCBP;
import org.zeroturnaround.jrebel.websphere.ejb.SessionBeanOCBP;

public class WebspherePlugin implements Plugin {
  /**
   * The processors read this when they rewrite a class, so its value at that moment fixes the
   * generated code for that class.
   */
  public static boolean Feature_AddEjb = true;

  static {  
    try {
      // An absent property defaults to "true". Boolean.valueOf is true only for "true" in any
      // letter case, so a value such as "yes" or "1" turns the feature off.
      String propValue = System.getProperty("rebel.feature.websphere.addejb", "true");
      Feature_AddEjb = Boolean.valueOf(propValue);
    }
    catch (Exception unused) {
    }
  }

  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    // Each processor is tied to the fully qualified class name it is registered under.
    integration.addIntegrationProcessor("com.ibm.ws.classloader.CompoundClassLoader", new EjbCompoundClassLoaderCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.SessionBeanO", new SessionBeanOCBP());

    integration.addIntegrationProcessor("com.ibm.ejs.container.EJSContainer", new EJSContainerCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.csi.EJBModuleMetaDataImpl", new EJBModuleMetaDataImplCBP());
    integration.addIntegrationProcessor("com.ibm.ejs.container.EJSWrapperCommon", new EJSWrapperCommonCBP());
    integration.addIntegrationProcessor("com.ibm.ws.runtime.component.EJBContainerImpl", new EJBContainerImplCBP());
  }

  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Only the resource lookup decides the result, so the class loader argument plays no part; a
    // null resource keeps the plugin off.
    return crs.getClassResource("com.ibm.wsspi.bootstrap.WSPreLauncher") != null;
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  public String getId() {
    return "websphere_plugin";
  }

  public String getName() {
    return "Websphere EJB Plugin";
  }

  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
