/*
 * Adds a logger to the EJB container and appends a step to preInvokeActivate. That step takes the
 * bean object from the third argument and, if it is a JrBeanO, calls jrReinject. Nothing is
 * changed when the orchestrator class is absent.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJSContainerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (WebsphereUtil.hasNoEJBOrchestrator(cl))
      return;

    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));

    // after activation, let a JrBeanO re-inject itself
    CtMethod ctPreInvokeActivate = ctClass.getDeclaredMethod("preInvokeActivate");
    // Code added by insertAfter runs only when the method returns normally, so a throwing
    // activation skips the re-injection.
    ctPreInvokeActivate
        .insertAfter("com.ibm.ejs.container.BeanO beanO = $3.getBeanO();if (beanO instanceof org.zeroturnaround.jrebel.websphere.ejb.JrBeanO) {  ((org.zeroturnaround.jrebel.websphere.ejb.JrBeanO) beanO).jrReinject();}");
  }
}
