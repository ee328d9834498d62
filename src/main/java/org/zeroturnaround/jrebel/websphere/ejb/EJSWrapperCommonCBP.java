/*
 * Rewrites the container's EJB wrapper base class with Javassist so that each wrapper instance
 * records its generated wrapper classes and rebuilds them when their interfaces or the bean change
 * at runtime. process adds two listener interfaces, five lookup maps, static Method references
 * resolved in the class initializer, a registration helper appended to the constructor, and the
 * listener methods. At runtime the constructor fills the maps through __register. beforeCheck
 * turns a check of a wrapper class into checks of its interfaces. onClassEvent maps a reloaded
 * interface back to its wrappers and calls __redefine, which refreshes bean method metadata
 * through __update before regenerating and redefining the wrapper bytecode.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Bytecode processor whose injected source is compiled against the class being loaded, so every
 * injected field must be added before any method body that names it.
 */
public class EJSWrapperCommonCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Wrapper class name to a WeakReference of its interface, keyed by String so beforeCheck can
   * look up the plain class name it receives without holding the interface strongly.
   */
  private static final String fieldWrapperNameToInterfaceMap = "__wrapperNameToInterfaceMap";
  /**
   * Interface to the collection returned by ReloaderUtil.withParentInterfaces, which beforeCheck
   * and __isMainEvent iterate.
   */
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";
  /**
   * Interface to the generated wrapper class that __redefine regenerates and redefines.
   */
  private static final String fieldInterfaceToWrapperClassMap = "__interfaceToWrapperClassMap";
  /**
   * Interface to its EJBWrapperType; __redefine derives the remote or local choice from this
   * value's name.
   */
  private static final String fieldInterfaceToWrapperTypeMap = "__interfaceToWrapperTypeMap";
  /**
   * Reverse index from each entry of an interface's parent collection to the interfaces that list
   * it, so onClassEvent can go from a reloaded class to the wrappers affected by it.
   */
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";
  /**
   * Static field holding the container's generateClassBytes method, found by name in the class
   * initializer.
   */
  private static final String fieldMethodGenerateClassBytes = "__methodGenerateClassBytes";
  /**
   * Static field holding the EJBMDOrchestrator instance that is the invoke target for
   * initializeBeanMethodMD.
   */
  private static final String fieldOrchestrator = "__orchestrator";
  /**
   * Static field holding the orchestrator's initializeBeanMethodMD method, which __update calls to
   * rebuild bean method data.
   */
  private static final String fieldMethodInitializeBeanMethodMD = "__methodInitializeBeanMethodMD";
  /**
   * Static fields holding the local and remote post-process methods; __update calls one of them on
   * the result of initializeBeanMethodMD.
   */
  private static final String fieldMethodPostProcessLocalBeanMethodData = "__methodPostProcessLocalBeanMethodData";
  private static final String fieldMethodPostProcessRemoteBeanMethodData = "__methodPostProcessRemoteBeanMethodData";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // When the class loader has no EJB metadata orchestrator, the class is left unchanged, since
    // the injected initializers refer to orchestrator classes.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) return;

    // ==== add used classes to package imports
    cp.importPackage("java.lang.ref");
    // Package imports let the injected source use short names such as Map, WeakReference, Method,
    // Iterator and ReloaderFactory.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    // ==== add interfaces
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    // The methods these interfaces declare (beforeCheck, priority, onClassEvent) are supplied by
    // implementEventListeners at the end of process.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // ==== add fields
    ctClass.addField(
        CtField.make(
            "private Map " + fieldWrapperNameToInterfaceMap + " = new HashMap();",
            ctClass
        )
    );
    // The remaining maps are WeakHashMaps keyed by Class, so their keys are weakly referenced.
    ctClass.addField(
        CtField.make(
            "private Map " + fieldInterfaceToParentInterfacesMap + " = new WeakHashMap();",
            ctClass
        )
    );
    ctClass.addField(
        CtField.make(
            "private Map " + fieldInterfaceToWrapperClassMap + " = new WeakHashMap();",
            ctClass
        )
    );
    ctClass.addField(
        CtField.make(
            "private Map " + fieldInterfaceToWrapperTypeMap + " = new WeakHashMap();",
            ctClass
        )
    );
    ctClass.addField(
        CtField.make(
            "private Map " + fieldParentInterfaceToInterfacesMap + " = new WeakHashMap();",
            ctClass
        )
    );
    // The static references come first because the bodies of __update and __redefine name those
    // fields. Registration comes next because it defines __register and the maps' fill path.
    // Listener methods come last since onClassEvent calls __redefine.
    storeGenerateClassBytesMethodReference(ctClass);
    storeInitializeBeanMethodReferences(ctClass);
    storePostProcessMethodReferences(ctClass);
    registerWrappers(ctClass);
    implementEventListeners(cp, ctClass);
  }

  /**
   * Adds __register, then appends to the constructor the code that calls it for each wrapper class
   * the new instance stands for, choosing the calls by module version and the isHome flag.
   */
  private void registerWrappers(CtClass ctClass) throws CannotCompileException, NotFoundException {    
    // ==== add register utility method
    String methodRegister = "__register";
    // __register fills all four interface maps for one wrapper. It adds iface to the reverse-index
    // list of every class in its parent collection, creating the ArrayList on first use. It makes
    // this instance the reload check listener for the wrapper class, so beforeCheck is called when
    // that class is checked.
    ctClass.addMethod(
        CtNewMethod.make(
            "private void " + methodRegister + "(Class iface, Class wrapper, Object type) {"
          + "  Collection ifaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(iface);"
          + "  "+fieldWrapperNameToInterfaceMap+".put(wrapper.getName(), new WeakReference(iface));"
          + "  "+fieldInterfaceToParentInterfacesMap+".put(iface, ifaces);"
          + "  "+fieldInterfaceToWrapperClassMap+".put(iface, wrapper);"
          + "  "+fieldInterfaceToWrapperTypeMap+".put(iface, type);"
          + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
          + "    Class i = (Class) it.next();"
          + "    Collection list = (Collection) "+fieldParentInterfaceToInterfacesMap+".get(i);"
          + "    if (list == null) {"
          + "       list = new ArrayList();"
          + "       "+fieldParentInterfaceToInterfacesMap+".put(i, list);"
          + "    }"
          + "    list.add(iface);"
          + "  }"
          + "  ReloaderFactory.getInstance().addReloadCheckListener(wrapper, this);"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  if (log.isEnabled())"
          + "    log.log(\"Websphere-EJB: Registered \" + wrapper.getName() + \" with \" + iface.getName());"
          + "}",
          ctClass
        )
    );
    // ==== invoke register wrapper methods after construction!
    CtConstructor constructor = getConstructor(ctClass);
    // The appended block runs at the end of the constructor. $1 and $2 are the first two
    // constructor parameters, the remote and local wrapper classes, in both supported signatures.
    // The module-version-below-30 branch is compiled in only when the licence reports enterprise.
    // Module version 30 and above registers only non-home wrappers, pairing business interface i
    // with impl class i; for example, two remote impl classes give two BUSINESS_REMOTE
    // registrations. A duplicate reported by JrEJBModuleMetaData returns from the constructor
    // before any registration.
    constructor.insertAfter(
          "{"
        + "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"
        
        + (LicensingFactory.getInstance().isEnterprise()
          ? "  if (ivBMD.ivModuleVersion < 30) {"
          + "    if ($1 != null) {"
          + "      Class iface = isHome ? bmd.homeInterfaceClass : bmd.remoteInterfaceClass;"
          + "      com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType type = isHome ? com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType.REMOTE_HOME : com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType.REMOTE;"
          + "      "+methodRegister+"(iface, $1, type);"
          + "    }"
          + "    if ($2 != null) {"
          + "      Class iface = isHome ? bmd.localHomeInterfaceClass : bmd.localInterfaceClass;"
          + "      com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType type = isHome ? com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType.LOCAL_HOME : com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType.LOCAL;"
          + "      "+methodRegister+"(iface, $2, type);"
          + "    }"
          + "    ReloaderFactory.getInstance().addClassReloadListener(this);"
          + "    if (!isHome)"
          + "      LoggerFactory.getInstance().echoPrefix(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");"
          + "  }"
          : "")
        
        + "  if (ivBMD.ivModuleVersion >= 30 && !isHome) {"
        + "    com.ibm.ejs.csi.EJBModuleMetaDataImpl mmd = (com.ibm.ejs.csi.EJBModuleMetaDataImpl) bmd.getModuleMetaData();"
        + "    if (mmd instanceof org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) {"
        + "      boolean wrapperAlreadyRegistered = ((org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData) mmd).jrOnWrapperCreatedIsDuplicate(bmd.getJ2EEName());"
        + "      if (wrapperAlreadyRegistered)"
        + "        return;"
        + "    }"
        + "    Class[] ifaces =   bmd.ivBusinessRemoteInterfaceClasses;"
        + "    Class[] wrappers = bmd.ivBusinessRemoteImplClasses;"
        + "    if (wrappers != null) {"
        + "      for (int i = 0; i < wrappers.length; i++)"
        + "        "+methodRegister+"(ifaces[i], wrappers[i], com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType.BUSINESS_REMOTE);"
        + "    }"
        + "    ifaces =   bmd.ivBusinessLocalInterfaceClasses;"
        + "    wrappers = bmd.ivBusinessLocalImplClasses;"
        + "    if (wrappers != null) {"
        + "      for (int i = 0; i < wrappers.length; i++)"
        + "        "+methodRegister+"(ifaces[i], wrappers[i], com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType.BUSINESS_LOCAL);"
        + "    }"
        + "    ReloaderFactory.getInstance().addClassReloadListener(this);"
        + "    LoggerFactory.getInstance().echoPrefix(\"Watching EJB '\" + ivBMD.enterpriseBeanClassName + \"' for changes\");"
        + "  }"
        + "}"
    );
  }

  /**
   * Picks the wrapper constructor to instrument. The second descriptor adds a leading Class
   * parameter but keeps the same first two. If neither descriptor is found, NotFoundException
   * propagates out of process.
   */
  private CtConstructor getConstructor(CtClass ctClass) throws NotFoundException {
    CtConstructor ctConstructor;
    try {
      ctConstructor = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    } catch (NotFoundException e) {
      // signature with an extra Class parameter
      ctConstructor = ctClass.getConstructor("(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lcom/ibm/ejs/container/BeanId;Lcom/ibm/ejs/container/BeanMetaData;Lcom/ibm/websphere/pmi/PmiBean;Lcom/ibm/ejs/container/EJSContainer;Lcom/ibm/ejs/container/WrapperManager;Z)V");
    }
    return ctConstructor;
  }

  /**
   * Adds the ReloadCheckListener and ClassEventListener methods plus the __isMainEvent helper, all
   * reading the maps filled by __register. The name returned by addRedefineMethod is spliced into
   * onClassEvent's body.
   */
  private void implementEventListeners(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    String methodRedefine = addRedefineMethod(cp, ctClass);
    // ==== ReloadCheckListener
    ctClass.addMethod(
        CtNewMethod.make(
              "public void beforeCheck(ClassLoader cl, String className) {"
            + "  Reference ref = (Reference) "+fieldWrapperNameToInterfaceMap+".get(className);"
            + "  if (ref != null) {"
            + "    Class iface = (Class) ref.get();"
            + "    if (iface != null) {"
            + "      Collection ifaces = (Collection) "+fieldInterfaceToParentInterfacesMap+".get(iface);"
            + "      for (Iterator it = ifaces.iterator(); it.hasNext(); )"
            + "        ReloaderFactory.getInstance().checkAndReload((Class) it.next());"
            + "    }"
            + "  }"
            + "}",
            ctClass
        )
    );
    // ==== check if it's main event
    // if we reload two parents from one interface, we need to decide which waiting invokes
    String methodIsMainEvent = "__isMainEvent";
    // __isMainEvent returns false as soon as another parent of iface is currently reloading. With
    // parents {P1, P2}, an event for P1 proceeds only if P2 is not reloading at that moment.
    ctClass.addMethod(
        CtNewMethod.make(
            "private boolean "+methodIsMainEvent+"(Class iface, Class thisParentIface) {"
          + "  Reloader reloader = ReloaderFactory.getInstance();"
          + "  Collection ifaces = (Collection) "+fieldInterfaceToParentInterfacesMap+".get(iface);"
          + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
          + "    Class parentIface = (Class) it.next();"
          + "    if (!parentIface.equals(thisParentIface) && reloader.isReloadingClass(parentIface))"
          + "      return false;"
          + "  }"
          + "  return true;"
          + "}",
          ctClass
        )
    );
    // ==== ClassEventListener
    ctClass.addMethod(
        CtNewMethod.make(
            "public int priority() { return 0; }",
            ctClass
        )
    );
    // For a class found in the reverse index, each dependent interface is redefined or skipped.
    // The Throwable catch is per interface, so one failed redefinition does not stop the rest.
    // Independently, if klass is the bean class or one of its interceptor classes, the static
    // __instance of EJBContainerImpl is read reflectively and jrReconfigureEJB is invoked with
    // this wrapper's metadata. The break makes that happen at most once per event.
    ctClass.addMethod(
          CtNewMethod.make(
                "public void onClassEvent(int eventType, Class klass) {"
              + "  Collection ifaces = (Collection) "+fieldParentInterfaceToInterfacesMap+".get(klass);"
              + "  if (ifaces != null) {"
              + "    Logger log = LoggerFactory.getInstance();"
              + "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
              + "      Class iface = (Class) it.next();"
              + "      try {"
              + "        if ("+methodIsMainEvent+"(iface, klass))"
              + "          "+methodRedefine+"(iface);"
              + "        else if (log.isEnabled())"
              + "          log.log(\"Websphere-EJB: Skipping reloading event for class '\" + klass.getName() + \"'\");"
              + "      }"
              + "      catch (Throwable t) {"
              + "        log.errorEcho(t);"
              + "      }"
              + "    }"
              + "  }"
              + "  if (klass == ivBMD.enterpriseBeanClass) {"
              + "    LoggerFactory.getInstance().echo(\"Websphere-EJB: Updating EJB metadata for: \" + ivBMD.j2eeName);"
              + "    java.lang.reflect.Field conImplField = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredField(\"__instance\");"
              + "    com.ibm.ws.runtime.component.EJBContainerImpl conImpl = (com.ibm.ws.runtime.component.EJBContainerImpl) conImplField.get(null);"
              + "    java.lang.reflect.Method reconfigureMethod = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { com.ibm.ejs.container.BeanMetaData.class });"
              + "    reconfigureMethod.setAccessible(true);"
              + "    reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });"
              + "  } else if (ivBMD.ivInterceptorMetaData != null && ivBMD.ivInterceptorMetaData.ivInterceptorClasses != null) {"
              + "    for (int i = 0; i < ivBMD.ivInterceptorMetaData.ivInterceptorClasses.length; i++) {"
              + "      if (klass == ivBMD.ivInterceptorMetaData.ivInterceptorClasses[i]) {"
              + "        LoggerFactory.getInstance().echo(\"Websphere-EJB: Updating EJB metadata for: \" + ivBMD.j2eeName);"
              + "        java.lang.reflect.Field conImplField = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredField(\"__instance\");"
              + "        com.ibm.ws.runtime.component.EJBContainerImpl conImpl = (com.ibm.ws.runtime.component.EJBContainerImpl) conImplField.get(null);"
              + "        java.lang.reflect.Method reconfigureMethod = com.ibm.ws.runtime.component.EJBContainerImpl.class.getDeclaredMethod(\"jrReconfigureEJB\", new Class[] { com.ibm.ejs.container.BeanMetaData.class });"
              + "        reconfigureMethod.setAccessible(true);"
              + "        reconfigureMethod.invoke(conImpl, new Object[] { ivBMD });"
              + "        break;"
              + "      }"
              + "    }"
              + "  }"
              + "}",
              ctClass
          )
      );
  }

  /**
   * Adds __update and __redefine and returns the latter's name. The probe below fixes the
   * container variant at instrumentation time, not at run time.
   */
  private String addRedefineMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // ==== method update call
    boolean isWas7;
    // isWas7 is true only when WCCMMetaData has an ejbJarFile field. It selects which wccm field
    // goes to getActivitySessionAttributes, and whether enterpriseBeanClass.getMethods() is
    // inserted as an extra argument to initializeBeanMethodMD.
    try {
      cp.get("com.ibm.ws.metadata.ejb.WCCMMetaData").getField("ejbJarFile");
      isWas7 = true;
    }
    catch (NotFoundException e) {
      isWas7 = false;
    }
    String methodUpdate = "__update";
    // __update rebuilds method-level metadata for a non-home wrapper. The transaction, permission
    // and exclude lists stay null when the jar or its assembly descriptor is absent. Activity
    // session attributes are fetched only when the bean does not manage them itself. Its result is
    // the target of the remote or local post-process method, which receives the bean metadata. A
    // Throwable is logged with the bean class name and not rethrown, so __redefine carries on.
    ctClass.addMethod(
        CtNewMethod.make(
            "private void " + methodUpdate + "(Class iface, Method[] methods, boolean isRemote) {"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  if (!isHome) {" // home has no methods
          + "    try {"
          + "      List transactionList = null;"
          + "      List securityList = null;"
          + "      org.eclipse.jst.j2ee.ejb.ExcludeList excludeList = null;"
          + "      List activitySessionList = null;"
          + "      com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"
          + "      if (bmd.wccm == null)"
          + "        throw new IllegalStateException(\"bmd.wccm is null\");"
          + "      org.eclipse.jst.j2ee.ejb.EJBJar ejbjar = bmd.wccm.ejbjar;"
          + "      if (ejbjar != null) {"
          + "        org.eclipse.jst.j2ee.ejb.AssemblyDescriptor assemblyDescriptor = ejbjar.getAssemblyDescriptor();"
          + "        if (assemblyDescriptor != null) {"
          + "          transactionList = assemblyDescriptor.getMethodTransactions();"
          + "          securityList = assemblyDescriptor.getMethodPermissions();"
          + "          excludeList = assemblyDescriptor.getExcludeList();"
          + "        }"
          + "      }" // bmd.wccm.ejbjar != null
          + "      if (log.isEnabled()) {"
          + "        log.log(\"transactionList: \" + transactionList);"
          + "        log.log(\"securityList: \" + securityList);"
          + "        log.log(\"excludeList: \" + excludeList);"
          + "      }"
          + "      if (!(bmd.usesBeanManagedAS))"
          + "        activitySessionList = bmd.container.getContainerExtensionFactory().getActivitySessionAttributes("
          + "            bmd.wccm."+(isWas7 ? "ejbJarFile" : "ejbjar")+","
          + "            bmd.j2eeName);"
          + "      if (log.isEnabled())"
          + "        log.log(\"activitySessionList: \" + activitySessionList);"
          + "      Object result = "+fieldMethodInitializeBeanMethodMD+".invoke("
          + fieldOrchestrator+", new Object[] {"
          + "        Boolean.FALSE,"
          + "        isRemote ? com.ibm.websphere.csi.MethodInterface.REMOTE : com.ibm.websphere.csi.MethodInterface.LOCAL,"
          + "        iface,"
          + "        methods,"
          + (isWas7 ? "        bmd.enterpriseBeanClass.getMethods()," : "")
          + "        isRemote ? bmd.entityRemoteNoTxAttrMethods : bmd.entityLocalNoTxAttrMethods,"
          + "        isRemote ? bmd.entityRemoteNoTxAttrMethodSignatures : bmd.entityLocalNoTxAttrMethodSignatures,"
          + "        isRemote ? bmd.sessionRemoteNoTxAttrMethods : bmd.sessionLocalNoTxAttrMethods,"
          + "        isRemote ? bmd.sessionRemoteNoTxAttrMethodSignatures : bmd.sessionLocalNoTxAttrMethodSignatures,"
          + "        bmd.accessIntentList,"
          + "        bmd.isoLevelList,"
          + "        transactionList,"
          + "        securityList,"
          + "        excludeList,"
          + "        activitySessionList,"
          + "        bmd"
          + "      });"
          + "      Method method = isRemote ? "+fieldMethodPostProcessRemoteBeanMethodData+
                           " : "+fieldMethodPostProcessLocalBeanMethodData+";"
          + "      method.invoke(result, new Object[] { bmd });"
          + "    }"
          + "    catch (Throwable t) {"
          + "      log.echo(\"Could not update bean meta data for '\" + ivBMD.enterpriseBeanClassName + \"'\");"
          + "      log.errorEcho(t);"
          + "    }"
          + "  }"
          + "}",
          ctClass
        )
    );
    // ==== generate class bytes method call
    String methodRedefine = "__redefine";
    // __redefine derives isRemote from the wrapper type's name: REMOTE, REMOTE_HOME and
    // BUSINESS_REMOTE give true, the LOCAL variants false. It collects methods from the component
    // interface plus business interfaces (none for home). It calls __update so the method infos it
    // reads afterwards reflect the new interface. Then it regenerates bytecode through the static
    // generateClassBytes. If generation fails, bytecode stays null and redefinition is skipped; a
    // failed redefinition is logged separately.
    ctClass.addMethod(
        CtNewMethod.make(
            "private void "+methodRedefine+"(Class iface) {"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  Class wrapperClass = (Class) "+fieldInterfaceToWrapperClassMap+".get(iface);" // wrapper interface -> class
          + "  log.echoPrefix(\"Regenerating EJB class '\" + wrapperClass.getName() + \"'\");"
          + "  com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType wrapperType = (com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapperType)"
              + " "+fieldInterfaceToWrapperTypeMap+".get(iface);" // wrapper interface -> type
          + "  boolean isRemote = wrapperType.toString().indexOf(\"REMOTE\") != -1;"
          + "  com.ibm.ejs.container.BeanMetaData bmd = ivBMD;"
          + "  Method[] methods = null;"
          + "  {" // we need block here to hide variable names for compiler
          + "    Class componentInterface;"
          + "    Class[] businessInterfaces;"
          + "    if (isHome) {"
          + "      componentInterface = isRemote ? bmd.homeInterfaceClass : bmd.localHomeInterfaceClass;"
          + "      businessInterfaces = null;" // no business methods for home
          + "    }"
          + "    else {"
          + "      componentInterface = isRemote ? bmd.remoteInterfaceClass : bmd.localInterfaceClass;"
          + "      businessInterfaces = isRemote ? bmd.ivBusinessRemoteInterfaceClasses : bmd.ivBusinessLocalInterfaceClasses;"
          + "    }"
          + "    methods = com.ibm.ejs.container.util.DeploymentUtil.getMethods(componentInterface, businessInterfaces);" // method[]
          + "  }"
          + "  if (log.isEnabled()) {"
          + "    String s = (methods == null ? \"null\" : Arrays.asList(methods).toString());"
          + "    log.log(\"methods: \" + s);"
          + "  }"
          + "  __update(iface, methods, isRemote);" // before using class metadata
          + "  Object[] methodInfos = null;" // MethodInfo[]
          + "  if (isHome)"
          + "    methodInfos = isRemote ? bmd.homeMethodInfos : bmd.localHomeMethodInfos;"
          + "  else"
          + "    methodInfos = isRemote ? bmd.methodInfos : bmd.localMethodInfos;"
          + "  if (log.isEnabled()) {"
          + "    String s = (methodInfos == null ? \"null\" : Arrays.asList(methodInfos).toString());"
          + "    log.log(\"method infos: \" + s);"
          + "  }"
          + "  String ejbClassName = isHome ? bmd.homeBeanClass.getName() : bmd.enterpriseBeanClassName;"
          + "  byte[] bytecode = null;"
          + "  try {"
          + "    bytecode = (byte[]) " // generateClassBytes(
          + fieldMethodGenerateClassBytes
          + ".invoke(null, new Object[] {" // static method
          + "      wrapperClass.getName(),"
          + "      iface,"
          + "      wrapperType,"
          + "      methods,"
          + "      methodInfos,"
          + "      ejbClassName,"
          + "      bmd.j2eeName.toString()"
          + "    });"
          + "  }"
          + "  catch (Throwable t) {"
          + "    log.echo(\"Could not regenerate EJB class '\" + wrapperClass.getName() + \"'\");"
          + "    log.errorEcho(t);"
          + "  }"
          + "  try {"
          + "    if (bytecode != null)"
          + "      IntegrationFactory.getInstance().redefineReloadableClass(wrapperClass, bytecode);"
          + "  }"
          + "  catch (Throwable t) {"
          + "    log.echo(\"Could not redefine EJB class '\" + wrapperClass.getName() + \"'\");"
          + "    log.errorEcho(t);"
          + "  }"
          + "}",
          ctClass
        )
    );
    // The caller embeds this name in onClassEvent, so it must match the name used in the method
    // source above.
    return methodRedefine;
  }

  /**
   * Declares the static field and appends a scan of EJBWrapper's declared methods to the class
   * initializer. If several methods share the name, the last one in getDeclaredMethods order is
   * kept; if none match, the field stays null.
   */
  private void storeGenerateClassBytesMethodReference(CtClass ctClass) throws CannotCompileException {
    // ==== look up the needed method once in the static initializer
    ctClass.addField(CtField.make("private static Method " + fieldMethodGenerateClassBytes + ";", ctClass));
    ctClass.getClassInitializer().insertAfter(
        "{"
        + "  Class clazz = com.ibm.ws.ejbcontainer.jitdeploy.EJBWrapper.class;"
        + "  Method[] methods = clazz.getDeclaredMethods();"
        + "  for (int i = 0; i < methods.length; i++) {"
        + "    Method method = methods[i];"
        + "    if (\"generateClassBytes\".equals(method.getName())) {"
        + "      method.setAccessible(true);"
        + "      "+fieldMethodGenerateClassBytes+" = method;"
        + "      LoggerFactory.getInstance().log(\"Websphere-EJB: Found \" + method);"
        + "    }"
        + "  }"
        + "}"
    );
  }

  /**
   * Creates one EJBMDOrchestrator per instrumented class in the static initializer. All wrapper
   * instances share it as the invoke target for initializeBeanMethodMD, which is matched by name
   * the same way as generateClassBytes.
   */
  private void storeInitializeBeanMethodReferences(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(
        CtField.make(
            "private static Object " + fieldOrchestrator + ";",
            ctClass
        )
    );
    ctClass.addField(
        CtField.make(
            "private static Method " + fieldMethodInitializeBeanMethodMD + ";",
            ctClass
        )
    );
    ctClass.getClassInitializer().insertAfter(
        "{"
      + "  Class clazz = com.ibm.ws.metadata.ejb.EJBMDOrchestrator.class;"
      + "  LoggerFactory.getInstance().log(\"Websphere-EJB: Found \" + clazz);"
      + "  "+fieldOrchestrator+" = new com.ibm.ws.metadata.ejb.EJBMDOrchestrator();"
      + "  Method[] methods = clazz.getDeclaredMethods();"
      + "  for (int i = 0; i < methods.length; i++) {"
      + "    Method method = methods[i];"
      + "    if (\"initializeBeanMethodMD\".equals(method.getName())) {"
      + "      method.setAccessible(true);"
      + "      "+fieldMethodInitializeBeanMethodMD+" = method;"
      + "      LoggerFactory.getInstance().log(\"Websphere-EJB: Found \" + method);"
      + "    }"
      + "  }"
      + "}"
    );
  }

  /**
   * The nested MethodDataWrapper class is loaded with Class.forName, and both post-process methods
   * are found in a single pass over its declared methods. Either field stays null if its name is
   * absent.
   */
  private void storePostProcessMethodReferences(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(
        CtField.make(
            "private static Method " + fieldMethodPostProcessLocalBeanMethodData + ";",
            ctClass
        )
    );
    ctClass.addField(
        CtField.make(
            "private static Method " + fieldMethodPostProcessRemoteBeanMethodData + ";",
            ctClass
        )
    );
    ctClass.getClassInitializer().insertAfter(
        "{"
        // nested class, loaded by name
      + "  Class clazz = Class.forName(\"com.ibm.ws.metadata.ejb.EJBMDOrchestrator$MethodDataWrapper\");"
      + "  Method[] methods = clazz.getDeclaredMethods();"
      + "  for (int i = 0; i < methods.length; i++) {"
      + "    Method method = methods[i];"
      + "    if (\"postProcessLocalBeanMethodData\".equals(method.getName())) {"
      + "      method.setAccessible(true);"
      + "      "+fieldMethodPostProcessLocalBeanMethodData+" = method;"
      + "      LoggerFactory.getInstance().log(\"Websphere-EJB: Found \" + method);"
      + "    }"
      + "    else if (\"postProcessRemoteBeanMethodData\".equals(method.getName())) {"
      + "      method.setAccessible(true);"
      + "      "+fieldMethodPostProcessRemoteBeanMethodData+" = method;"
      + "      LoggerFactory.getInstance().log(\"Websphere-EJB: Found \" + method);"
      + "    }"
      + "  }"
      + "}"
    );
  }
}
