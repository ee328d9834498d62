/*
 * Probes for the EJB metadata orchestrator class, either through a class loader or through a
 * Javassist pool, and checks whether its finishBMDInit takes four parameters, which selects the
 * call forms the processors generate.
 */
package org.zeroturnaround.jrebel.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;

public class WebsphereUtil {
  public static boolean hasNoEJBOrchestrator(ClassLoader cl) {
    return !hasEJBOrchestrator(cl);
  }

  public static boolean hasEJBOrchestrator(ClassLoader cl) {
    try {
      cl.loadClass("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
    } catch (ClassNotFoundException e) {
      return false;
    }

    return true;
  }

  public static boolean hasWSHandlerResolver(ClassPool cp) {
    try {
      CtClass ctClass = cp.get("com.ibm.ws.metadata.ejb.EJBMDOrchestrator");
      CtMethod method = ctClass.getDeclaredMethod("finishBMDInit");
      // Four parameters selects the generated calls that pass ivWebServicesHandlerResolver. Any
      // failure, such as a missing class or method, gives false.
      return (method != null && method.getParameterTypes().length == 4);
    } catch (Exception e) {
      return false;
    }
  }
}
