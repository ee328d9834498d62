/*
 * Makes the EJB module metadata class implement JrEJBModuleMetaData. A static set records bean
 * names whose wrappers have been created, so a second creation for the same name is reported as a
 * duplicate until jrOnUndeploy clears the set. jrIncrementEJBCount grows the component metadata
 * array, and jrAddEJB calls it once for each bean it adds. The patched
 * freeResourcesAfterAllBeansInitialized no longer resets ivInterceptorTypeMap.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJBModuleMetaDataImplCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (WebsphereUtil.hasNoEJBOrchestrator(cl))
      return;

    cp.importPackage("java.util");

    // The set is static, so one set is shared by every module metadata instance of this class, and
    // jrOnUndeploy from any module empties it for all of them.
    ctClass.addField(CtField.make("private static Set __registeredWrapperSet = new HashSet();", ctClass));

    // keep ivInterceptorTypeMap after all beans are initialized
    CtMethod ctFreeResources = ctClass.getDeclaredMethod("freeResourcesAfterAllBeansInitialized");
    // jrAddEJB calls this method after starting each new bean, so the map stays present across
    // those repeated calls as well.
    ctFreeResources.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isWriter() && "ivInterceptorTypeMap".equals(f.getFieldName())) {
          f.replace("");
        }
      }
    });

    ctClass.addInterface(cp.getCtClass(JrEJBModuleMetaData.class.getName()));

    // The first call for a name records it and returns false. Later calls with an equal name, by
    // equals and hashCode, return true until the set is cleared.
    ctClass.addMethod(CtNewMethod.make("public boolean jrOnWrapperCreatedIsDuplicate(Object beanName) {"
        + "  if (__registeredWrapperSet.contains(beanName)) {" + "    return true;" + "  } else {"
        + "    __registeredWrapperSet.add(beanName);" + "    return false;" + "  }" + "}", ctClass));

    // The array grows by one and the existing entries are copied. A length of 3 becomes 4, with
    // indexes 0 to 2 copied and index 3 left null.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrIncrementEJBCount() {"
          + "  int newTotalBeanCount = ivComponentMetaDatas.length + 1;"
          + "  com.ibm.ws.runtime.metadata.ComponentMetaData[] newCMDs = new com.ibm.ws.runtime.metadata.ComponentMetaData[newTotalBeanCount];"
          + "  System.arraycopy(ivComponentMetaDatas, 0, newCMDs, 0, newTotalBeanCount - 1);"
          + "  ivComponentMetaDatas = newCMDs;" + "}", ctClass)); 

    // This empties the duplicate-wrapper set; the container's patched uninstall calls it before
    // module teardown.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrOnUndeploy() {"
            + "  __registeredWrapperSet.clear();"
            + "}", ctClass));
  }
}
