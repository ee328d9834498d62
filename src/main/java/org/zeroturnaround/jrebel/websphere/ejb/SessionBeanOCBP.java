/*
 * Patches a WebSphere session-bean wrapper class so it implements JrBeanO through an added
 * jrReinject method. For modules whose version value is 30 or higher, that method reload-checks
 * the bean class and its interceptor classes. It then re-runs container injection for the bean
 * instance and each interceptor. shouldInject limits injection to fields that are still null.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * <p/>
 * Implement {@link JrBeanO} which triggers re-injection of class members.
 * 
 */
public class SessionBeanOCBP extends JavassistClassBytecodeProcessor {

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool,
   * java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Leaves the class unpatched when the loader has no EJB orchestrator.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      return;
    }
    // These imports let the injected source use short names such as InjectionEngine,
    // InjectionTarget and LoggerFactory.
    cp.importPackage("com.ibm.wsspi.injectionengine");
    cp.importPackage("org.zeroturnaround.javarebel");

    // A static logger with a product prefix, used by jrReinject for each injected member.
    ctClass
        .addField(CtField
            .make(
                "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");",
                ctClass));
    // jrReinject, added below, fulfils this interface.
    ctClass.addInterface(cp.get(JrBeanO.class.getName()));

    // Bean metadata comes from home, and a null home or null metadata skips all work. A module
    // version value below 30, such as 21, returns before any reload or injection. Classes are
    // reload-checked before injecting, so the injection targets are looked up after changes apply.
    // Targets are found by the instance's runtime class, and a missing entry injects nothing. Any
    // throwable becomes an EJBException with the message "Injection failure".
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {"
        + "  com.ibm.ejs.container.BeanMetaData bmd = null;"
        + "  if (this.home != null) bmd = this.home.beanMetaData;"
        + "  if (bmd != null) {"
        + "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();"
        + "    if (mmd.ivModuleVersion < 30)"
        + "      return;"
        + "    org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(bmd.enterpriseBeanClass);" + "    "
        + "    if (bmd.ivInterceptorMetaData != null && bmd.ivInterceptorMetaData.ivInterceptorClasses != null) {"
        + "      for (int i = 0; i < bmd.ivInterceptorMetaData.ivInterceptorClasses.length; i++)" + "        "
        + "org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(bmd.ivInterceptorMetaData.ivInterceptorClasses[i]);"
        + "    }" + "  }" + "  "

        + "  if (bmd != null && bmd.ivInjectionTargets != null) {" + "    try {"
        + "      InjectionEngine injectionEngine = InjectionEngineAccessor.getInstance();"
        + "      InjectionTarget[] targets = (InjectionTarget[]) bmd.ivInjectionTargets.get(this.ivEjbInstance.getClass());"
        + "      if (targets != null) {" + "        for (int i = 0; i < targets.length; i++) {"
        + "          InjectionTarget injectionTarget = targets[i];"
        + "          if (" + SessionBeanOCBP.class.getName() + ".shouldInject(this.ivEjbInstance, injectionTarget.getMember())) {"
        + "            injectionEngine.inject(this.ivEjbInstance, injectionTarget, this);"
        + "            jrLogger.log(\"Injected Bean member: \" + injectionTarget.getMember());"
        + "          }" + "        }" + "      }" + "      if (this.ivInterceptors != null) {"
        + "        for (int j = 0; j < this.ivInterceptors.length; j++) {" + "          Object interceptor = this.ivInterceptors[j];"
        + "          targets = (InjectionTarget[]) bmd.ivInjectionTargets.get(interceptor.getClass());" + "          if (targets == null) continue;"
        + "          for (int i = 0; i < targets.length; i++) {" + "            InjectionTarget injectionTarget = targets[i];"
        + "            if (" + SessionBeanOCBP.class.getName() + ".shouldInject(interceptor, injectionTarget.getMember())) {"
        + "              injectionEngine.inject(interceptor, injectionTarget, this); "
        + "              jrLogger.log(\"Injected Interceptor member: \" + injectionTarget.getMember()); " + "            }" + "          }"
        + "        }" + "      }" + "    }" + "    catch(Throwable t) {"
        + "      throw com.ibm.ejs.container.util.ExceptionUtil.EJBException(\"Injection failure\", t);"
        + "    }" + "  }" + "}", ctClass));
  }

  /**
   * Checks whether the given member of the object still needs to be injected.
   * 
   * @param object the instance owning the member
   * @param member the injection target member
   * @return <code>true</code> in case the member has not been injected already, <code>false</code> otherwise
   */
  public static boolean shouldInject(Object object, Member member) {
    // Decides per member whether injection should run again.
    try {
      if (member instanceof Field) {
        final Field f = (Field) member;
        // Injects a field only while it reads null. A field added by a reload, or never set, is
        // injected, while one already holding an object keeps its value.
        return f.get(object) == null;
      } else if (member instanceof Method) {
        // Method injection targets are never re-run.
        return false;
      } else {
        return false;
      }
    } catch (Exception ignore) {
      // Any reflective failure, such as an IllegalAccessException from a field that is not
      // accessible, counts as "do not inject".
      return false;
    }
  }
}
