/*
 * Rewrites the WebSphere EJB container so a bean's metadata can be rebuilt in place. When the
 * feature flag is on, it also lets session beans whose class files change in a module's rebel URLs
 * be deployed into the running module. process adds a logger and a static instance reference, and
 * it stops FastHashtable removals in initializeDeferredEJB and startModule. It then adds the
 * generated methods. The resulting runtime chain is jrReconfigureEJB, then jrScanForNewEJBs, then
 * jrAddEJB for each changed class file. MMDTable shares module metadata by J2EE name between
 * createMetaData, jrAddEJB and uninstall, and jrModuleScanTimes holds each module's last scan
 * time.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJBContainerImplCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The generated source names the orchestrator's types and fields, so without that class the
    // container is left untouched.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl))
      return;

    // The import lets the field source use Logger and LoggerFactory without package names.
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make(
      "private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));

    if (WebspherePlugin.Feature_AddEjb) {
      // This field maps a module name to a Long of milliseconds. The startModule patch and
      // jrScanForNewEJBs use it, and both are generated only under the same flag.
      ctClass.addField(CtField.make("public java.util.HashMap jrModuleScanTimes = new java.util.HashMap();", ctClass));
    }

    // keep a static reference to the most recently constructed container instance
    ctClass.addField(
      CtField.make("public static com.ibm.ws.runtime.component.EJBContainerImpl __instance = null;", ctClass));

    // Constructors that delegate with this(...) are skipped, so __instance is set once per object,
    // by the constructor that calls super, rather than once per constructor in the chain.
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      if (ctConstructors[i].callsSuper())
        ctConstructors[i].insertAfter("__instance = $0;");
    }

    // In initializeDeferredEJB, writes to wccm are dropped, so the field keeps whatever value it
    // had before the call.
    CtMethod ctInitializeDeferredEJB = ctClass.getDeclaredMethod("initializeDeferredEJB");
    ctInitializeDeferredEJB.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if ("wccm".equals(f.getFieldName()) && f.isWriter()) {
          f.replace("");
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        // The remove call is not made and the caller receives null, so the entry stays in the
        // table.
        if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "remove".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        }
      }
    });

    CtMethod ctStartModule = ctClass.getDeclaredMethod("startModule");
    ctStartModule.instrument(new ExprEditor() {
      // This flag lives in the editor instance, so only the first matching get call in
      // startModule, in bytecode order, is wrapped.
      private boolean lastScanTimeSavePatched = false;

      public void edit(MethodCall m) throws CannotCompileException {
        // This applies the same removal suppression as in initializeDeferredEJB.
        if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "remove".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        }

        if (WebspherePlugin.Feature_AddEjb && !lastScanTimeSavePatched) {
          // record the module's scan time at the first FastHashtable lookup
          if ("com.ibm.ejs.util.FastHashtable".equals(m.getClassName()) && "get".equals(m.getMethodName())) {
            lastScanTimeSavePatched = true;
            // The current time is stored under the get call's first argument, then the original
            // lookup runs and its result is returned unchanged. A later scan of the module
            // therefore picks up only class files newer than that moment.
            m
                .replace("{ jrModuleScanTimes.put($1, new Long(System.currentTimeMillis())); $_ = $proceed($$); }");
          }
        }
      }
    });

    if (WebspherePlugin.Feature_AddEjb) {
      // This runs before processReconfigureEjb because, with the flag on, jrReconfigureEJB's
      // source calls jrScanForNewEJBs, and that method must already be on the class for the source
      // to compile.
      processAddEjb(cp, cl, ctClass);
    }

    // With the feature on or off, uninstall drops the duplicate-wrapper records before teardown
    // starts, so the wrappers of a module deployed again are registered again.
    ctClass.getDeclaredMethod("uninstall").insertBefore(
      "if ($1.getMetaData() instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) "
          + " ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) $1.getMetaData()).jrOnUndeploy();");

    // jrReconfigureEJB is added whether or not the feature is on; only its scan call depends on
    // the flag.
    processReconfigureEjb(cp, cl, ctClass);
  }

  private void processReconfigureEjb(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The module's data object is fetched from MDOTable by the module's J2EE name. With the flag
    // on, the module is scanned for new beans first. Then finishBMDInit runs again on the given
    // bean metadata with that bean's component data object. A module version below 30 returns at
    // once: 21 stops here, while 30 goes on. The three- or four-argument finishBMDInit call is
    // chosen once, when the class is patched.
    ctClass.addMethod(CtNewMethod.make(new StringBuffer()
      .append("public void jrReconfigureEJB(com.ibm.ejs.container.BeanMetaData bmd) {")
      .append("  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();")
      .append("  if (mmd.ivModuleVersion < 30)")
      .append("    return;")
      .append("  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) MDOTable.get(mmd.getJ2EEName());")
      .append(WebspherePlugin.Feature_AddEjb ? "  this.jrScanForNewEJBs(mdo);" : "")
      .append("  com.ibm.ws.metadata.ComponentDataObject cdo = mdo.getComponentDataObject(bmd.j2eeName);")
      .append(WebsphereUtil.hasWSHandlerResolver(cp)
          ? "  ivEJBMDOrchestrator.finishBMDInit($1, cdo, defaultCnrJndiName, ivWebServicesHandlerResolver);"
          : "  ivEJBMDOrchestrator.finishBMDInit($1, cdo, defaultCnrJndiName);")
      .append("}")
      .toString(), ctClass));        
  }


  private void processAddEjb(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This is filled by the wrapped createMetaData call and emptied per module by uninstall;
    // jrAddEJB reads it to find a module's metadata.
    ctClass.addField(CtField.make("public java.util.HashMap MMDTable = new java.util.HashMap();", ctClass));

    CtMethod createMetaDataMethod = ctClass.getDeclaredMethod("createMetaData");

    createMetaDataMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("com.ibm.ws.metadata.ejb.EJBMDOrchestrator".equals(m.getClassName())
            && "createEJBModuleMetaDataImpl".equals(m.getMethodName())) {
          // The created metadata is recorded under its own J2EE name and then returned to the
          // original caller as is.
          m
              .replace("com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = $proceed($$);MMDTable.put(mmd.getJ2EEName(), mmd);$_ = mmd;");
        }
      }
    });

    CtMethod getBatchContextMethod = ctClass.getDeclaredMethod("getBatchContext");
    // The generated local variable uses the type name that getBatchContext declares on this class,
    // so the source compiles against that return type.
    String wsnBatchModeContextTypeName = getBatchContextMethod.getReturnType().getName();

    // jrAddEJB parses one class file with the server's AnnotationConfigReader. It calls
    // getClassAdapter and getCDO by reflection with setAccessible to obtain a ClassDataObject. It
    // goes on only when the class has EJB type 2 or 3 and containerObj is set. The component name
    // is taken from EJB_NAME, or from SHORT_CLASS_NAME if that is missing. A null name is logged
    // and returns. A bean that already has a home record returns silently, so scanning an
    // unchanged bean again adds nothing.
    StringBuffer jrAddEJBSrc = new StringBuffer()
        .append("public void jrAddEJB(java.io.InputStream is, Object mdoObj) {")
        .append("  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;")
        .append("  if (mdo == null) { jrLogger.log(\"ModuleDataObject was null, can't add EJB without MDO\"); return; }")
        .append("  com.ibm.websphere.csi.J2EEName modName = mdo.iv_Key;")
        .append("  com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) MMDTable.get(modName);")
        .append("  boolean unlockNeeded = false;")
        .append("  try {")
        .append("    ivContextLock.lock();")
        .append("    unlockNeeded = true;")
        .append("    com.ibm.ws.metadata.annotations.AnnotationConfigReader acr = new com.ibm.ws.metadata.annotations.AnnotationConfigReader();")
        .append("    org.objectweb.asm.ClassReader cr = new org.objectweb.asm.ClassReader(is);")
        .append("    org.objectweb.asm.ClassWriter cw = new org.objectweb.asm.ClassWriter(true);")
        .append("    java.lang.reflect.Method getClassAdapter = acr.getClass().getDeclaredMethod(\"getClassAdapter\", new Class[] {")
        .append("      org.objectweb.asm.ClassWriter.class,")
        .append("      com.ibm.ws.metadata.annotations.AnnotationConfigReader.class,")
        .append("      com.ibm.ws.metadata.ModuleDataObject.class")
        .append("    });")
        .append("    getClassAdapter.setAccessible(true);")
        .append("    com.ibm.ws.metadata.annotations.ASMClassAdapter classAdapter = (com.ibm.ws.metadata.annotations.ASMClassAdapter) getClassAdapter.invoke(acr, new Object[] {cw, acr, mdo});")
        .append("    cr.accept(classAdapter, false);")
        .append("    java.lang.reflect.Method getCDO = classAdapter.getClass().getDeclaredMethod(\"getCDO\", new Class[0]);")
        .append("    getCDO.setAccessible(true);")
        .append("    com.ibm.ws.metadata.ClassDataObject classDataObject = (com.ibm.ws.metadata.ClassDataObject) getCDO.invoke(classAdapter, new Object[0]);")
        .append("    com.ibm.websphere.csi.J2EEName ejbName = null;")
        .append("    boolean isNewBean = false;")
        .append("    if (classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE) != null && this.containerObj != null) {")
        .append("      Integer ejbType = (Integer) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_TYPE);")
        .append("      if (ejbType.intValue() == 2 || ejbType.intValue() == 3) {")
        .append("        String componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.EJB_NAME);")
        .append("        if (componentName == null) {")
        .append("          componentName = (String) classDataObject.getEntry(com.ibm.ws.metadata.ClassDataObjectFields.SHORT_CLASS_NAME);")
        .append("        }")
        .append("        if (componentName == null) {")
        .append("          jrLogger.log(\"Component name for EJB was null\");")
        .append("          return;")
        .append("        }")
        .append("        ejbName = com.ibm.ws.metadata.MetaDataOrchestrator.sv_J2EENameFactory.create(modName.getApplication(), modName.getModule(), componentName);")
        .append("        if (containerObj.homeOfHomes.getHomeRecord(ejbName) != null) {")
        .append("          return;")
        .append("        }")
        .append("        isNewBean = true;")
        .append("        jrLogger.echo(\"Found new session EJB: \" + ejbName);")
        .append("      }")
        .append("    }")
        .append("    if (!isNewBean) return;")
        .append("    com.ibm.ws.metadata.ComponentDataObject eb = mdo.getComponentDataObject(ejbName);")
        .append("    Integer version = (Integer)mdo.getEntry(com.ibm.ws.metadata.MDOFields.MODULE_VERSION);")
        .append("    if (version.intValue() >= 30) {")
        .append("      boolean metadataComplete = ((Boolean)mdo.getEntry(com.ibm.ws.metadata.MDOFields.METADATA_COMPLETE)).booleanValue();")
        .append("      if (!(metadataComplete)) {")
        .append("        eb.finishCDO();")
        .append("      }")
        .append("    }")
        .append(WebsphereUtil.hasWSHandlerResolver(cp)
            ? "    com.ibm.ejs.container.HomeRecord homeRecord = this.ivEJBMDOrchestrator.processBean(eb, mdo, mmd, null, this.containerObj, this.defaultCnrJndiName, this.ivWebServicesHandlerResolver, this.cfjndiMap, initAtStartup, initAtStartupSet);"
            : "    com.ibm.ejs.container.HomeRecord homeRecord = this.ivEJBMDOrchestrator.processBean(eb, mdo, mmd, null, this.containerObj, this.defaultCnrJndiName, this.cfjndiMap, initAtStartup, initAtStartupSet);")
        .append("    String appName = (String)mdo.getEntry(com.ibm.ws.metadata.MDOFields.APPLICATION_NAME);").append("    homeRecord.setAppName(appName);")
        .append("    com.ibm.ejs.container.BeanMetaData bmd = homeRecord.getBeanMetaData();").append("    this.ivEJBMDOrchestrator.validateMergedMetaData(bmd, eb);")
        .append("    com.ibm.ws.runtime.service.ApplicationMgr appMgr = (com.ibm.ws.runtime.service.ApplicationMgr) getService(com.ibm.ws.runtime.service.ApplicationMgr.class);")
        .append("    boolean dobind = appMgr.doBind();").append("    javax.naming.Context ctx = getContext();")
        .append("    ").append(wsnBatchModeContextTypeName).append(" batchCtx = getBatchContext(ctx);")
        .append("    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrIncrementEJBCount();")
        .append("    if (bmd.ivDeferEJBInitialization) {")
        .append("      lazyBindRemoteInterfaces(eb, homeRecord, batchCtx, ctx, dobind, bmd);")
        .append("      lazyBindLocalInterfaces(eb, homeRecord, batchCtx, bmd);").append("    } else {")
        .append("      put(bmd.j2eeName, bmd);")
        .append("      com.ibm.websphere.csi.HomeWrapperSet home = startBean(bmd, this.containerObj);").append("      if (dobind) {")
        .append("        bindRemoteInterfaces(eb, homeRecord, home, bmd, batchCtx, ctx, dobind);")
        .append("      }").append("      Object lHome = home.getLocal();")
        .append("      bindLocalInterfaces(eb, homeRecord, lHome, batchCtx, bmd);")
        .append("      mmd.freeResourcesAfterAllBeansInitialized(bmd);").append("    }")
        .append("    bindAmbiguousReferences(homeRecord, batchCtx, ctx, dobind);")
        .append("    jrLogger.echo(\"Deployed new EJB: \" + bmd.j2eeName);").append("  } catch (Exception e) {")
        .append("    jrLogger.error(e);").append("  } finally {")
        .append("    if (unlockNeeded) ivContextLock.unlock();").append("    try {").append("      is.close();")
        .append("    } catch (Exception e) {}").append("  }").append("}");

    // jrAddEJB deploys a new bean as follows. For modules of version 30 or above that are not
    // metadata-complete, the component object is finished first. processBean then builds the home
    // record, and the module's component array grows by one. Deferred beans are bound lazily;
    // others are registered, started and bound at once. The whole body runs under ivContextLock.
    // Because of finally, every early return and every caught exception still unlocks, but only if
    // the lock was taken, and always closes the stream. Errors are logged, not thrown.
    ctClass.addMethod(CtNewMethod.make(jrAddEJBSrc.toString(), ctClass));

    // jrScanForNewEJBs passes the module's last scan time to the scanner, or 0 if none is
    // recorded. The time the scan starts is stored only after every changed entry has been
    // handled, so a class file written while the scan runs is found by the next one. Streams are
    // closed here only on failure, because jrAddEJB closes them itself. If the module has no rebel
    // URLs, nothing is scanned and the time stays unchanged.
    ctClass
        .addMethod(CtNewMethod
            .make(
                "public void jrScanForNewEJBs(Object mdoObj) {"
                    + "  com.ibm.ws.metadata.ModuleDataObject mdo = (com.ibm.ws.metadata.ModuleDataObject) mdoObj;"
                    + "  if (mdo == null) { jrLogger.log(\"ModuleDataObject was null, can't scan EJBs without MDO\"); return; }"
                    + "  if (mdo.ivScannedClasses == null) mdo.ivScannedClasses = new java.util.HashSet();"
                    + "  com.ibm.websphere.csi.J2EEName modName = mdo.iv_Key;"
                    + "  ClassLoader modCl = (ClassLoader) mdo.getEntry(com.ibm.ws.metadata.MDOFields.CLASSLOADER);"
                    + "  java.net.URL[] urls = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().getRebelURLs(modCl);"
                    + "  if (urls != null && urls.length > 0) {"
                    + "    jrLogger.log(\"Scanning for new EJBs in module: \" + modName);"
                    + "    org.zeroturnaround.jrebel.websphere.util.AScannerDarkly scanner = new org.zeroturnaround.jrebel.websphere.util.AScannerDarkly();"
                    + "    Long lastScanTime = (Long) jrModuleScanTimes.get(modName);"
                    + "    if (lastScanTime == null) lastScanTime = new Long(0L);"
                    + "    Long scanTime = new Long(System.currentTimeMillis());"
                    + "    java.util.Iterator i = scanner.getChangedFiles(urls, new org.zeroturnaround.jrebel.websphere.util.ModifiedClassFileScanner(lastScanTime.longValue()));"
                    + "    while (i.hasNext()) {"
                    + "      org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.ResourceEntry res = (org.zeroturnaround.jrebel.websphere.util.AScannerDarkly.ResourceEntry) i.next();"
                    + "      java.io.InputStream is = null;"
                    + "      try {"
                    + "        is = res.getInputStream();"
                    + "        jrAddEJB(is, mdo);"
                    + "      } catch (Exception e) {"
                    + "        jrLogger.error(e);"
                    + "        if (is!=null) try { is.close(); } catch(Exception e1) {}"
                    + "      }" + "    }" + "    jrModuleScanTimes.put(modName, scanTime);"
                    + "    scanner.closeAll();" + "  }" + "}", ctClass));

    // process adds its own uninstall insertion after this one. insertBefore prepends, so at run
    // time jrOnUndeploy runs first, then this MMDTable removal, then the original body.
    CtMethod ctUninstall = ctClass.getDeclaredMethod("uninstall");

    // Runs before the original uninstall body, so the module's metadata entry is gone before
    // teardown starts.
    ctUninstall
        .insertBefore("com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) $1.getMetaData();"
            + "MMDTable.remove(mmd.getJ2EEName());");
  }
}
