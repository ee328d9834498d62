/*
 * Patches a WebSphere compound class loader with Javassist so that EJB stub classes are
 * regenerated whenever their remote interfaces change. process adds five bookkeeping fields and
 * makes the loader a class-identity filter, a reload-check listener and a class-event listener. It
 * also hooks every constructor so the loader registers itself with the JRebel factories. The
 * find-class hook defines "_Stub" classes through the JIT stub plugin and records them with
 * __register. After that, beforeCheck reloads a stub's interfaces when the stub is checked, and
 * onClassEvent calls __redefine for each interface that extends a changed class.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * <p>
 * For CompoundClassLoader.
 * Register the listeners, so that upon class schema change, stub classes will be recreated in the VM.
 * </p>
 *
 */
public class EjbCompoundClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Name of the map of stub class names to EJB interfaces.
   */
  private static final String fieldStubNameToInterfaceMap = "__stubNameToInterfaceMap";

  /**
   * Name of the map of EJB interfaces to their parent interfaces.
   */
  private static final String fieldInterfaceToParentInterfacesMap = "__interfaceToParentInterfacesMap";

  /**
   * Name of the map of EJB interfaces to stub classes.
   */
  private static final String fieldInterfaceToStubClassMap = "__interfaceToStubClassMap";

  /**
   * Name of the map of parent interfaces to the EJB interfaces extending them.
   */
  private static final String fieldParentInterfaceToInterfacesMap = "__parentInterfaceToInterfacesMap";

  /**
   * Name of the set of interfaces which are currently being redefined.
   */
  private static final String fieldRedefiningInterfaceSet = "__redefiningInterface";

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool,
   * java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Returns before touching the bytecode, so a loader for which hasNoEJBOrchestrator is true
    // keeps its original class unchanged.
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      return;
    }
    // These imports let the injected source strings use short names such as Map, WeakReference,
    // Logger and ReloaderFactory. They must come before the CtField and CtNewMethod compilations
    // below.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The methods added later (matches, beforeCheck, priority and onClassEvent) fulfil these
    // interfaces. The constructor hook casts $0 to ClassIdentityFilter, so the interface must
    // already be present.
    ctClass.addInterface(cp.get(ClassIdentityFilter.class.getName()));
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // Values in the stub-name map are WeakReferences, and the three interface-keyed maps are
    // WeakHashMaps, so none of these entries holds interface classes alive. The HashSet only
    // serves as a re-entry guard in __redefine.
    ctClass.addField(CtField.make("private Map " + fieldStubNameToInterfaceMap + " = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToParentInterfacesMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldInterfaceToStubClassMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + fieldParentInterfaceToInterfacesMap + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Set " + fieldRedefiningInterfaceSet + " = new HashSet();", ctClass));

    // insertAfter runs the block at the end of each constructor. It fills the JIT_StubPlugin field
    // that the find-class hook later reads, then registers the loader as an include filter and as
    // a class reload listener.
    final CtConstructor[] constructors = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      final CtConstructor constructor = constructors[i];
      constructor
          .insertAfter("{" + "  JIT_StubPlugin = new com.ibm.ws.ejbcontainer.jitdeploy.JIT_StubPluginImpl($0);" + "  "
              + "ConfigurationFactory.getInstance().addIncludeManagedFilter((ClassIdentityFilter)$0);"
              + "  ReloaderFactory.getInstance().addClassReloadListener($0);" + "}");
    }

    // Claims a class only when this exact loader is asked and the name ends in "_Stub" or contains
    // "EJS". For example, "FooBean_Stub" from this loader matches, while the same name from
    // another loader does not.
    ctClass.addMethod(CtNewMethod.make("public boolean matches(ClassLoader cl, String className) {"
        + "  return ("
        + "    $0.equals(cl)"
        + "    && (className.endsWith(\"_Stub\") || className.indexOf(\"EJS\") != -1)"
        + "    );"
        + "}", ctClass));

    // Runs before implementEventListeners; the generated bodies refer only to the fields added
    // above and to the methods each step adds itself.
    findAndRegisterStubClasses(cp, ctClass);

    implementEventListeners(ctClass);
  }

  /**
   * Finds methods which create and register stub classes and process those.
   * 
   * @throws CannotCompileException
   * @throws NotFoundException
   */
  private void findAndRegisterStubClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The find-class hook compiled below calls this method by name, so the method is added first.
    final String methodRegister = "__register";

    // __register does four things. It stores the stub name mapped to a weak reference to iface,
    // stores iface mapped to the collection from withParentInterfaces, and stores iface mapped to
    // stub. It then appends iface to the reverse list of every class in that collection.
    // Registering the same interface twice appends it a second time to those lists. Finally it
    // subscribes this loader as reload-check listener for the stub, so beforeCheck runs for it.
    ctClass.addMethod(CtNewMethod.make("public void " + methodRegister
        + "(Class iface, Class stub) {"
        + "  Collection ifaces = "
        + ReloaderUtil.class.getName()
        + ".withParentInterfaces(iface);"
        + "  "
        + fieldStubNameToInterfaceMap
        + ".put(stub.getName(), new WeakReference(iface));"
        + "  "
        + fieldInterfaceToParentInterfacesMap
        + ".put(iface, ifaces);"
        + "  "
        + fieldInterfaceToStubClassMap
        + ".put(iface, stub);"
        + "  for (Iterator it = ifaces.iterator(); it.hasNext(); ) {"
        + "    Class i = (Class) it.next();"
        + "    Collection list = (Collection) "
        + fieldParentInterfaceToInterfacesMap
        + ".get(i);"
        + "    if (list == null) {"
        + "       list = new ArrayList();"
        + "       "
        + fieldParentInterfaceToInterfacesMap
        + ".put(i, list);"
        + "    }"
        + "    list.add(iface);"
        + "  }"
        + "  ReloaderFactory.getInstance().addReloadCheckListener(stub, this);"
        + "  Logger log = LoggerFactory.getInstance();"
        + "  if (log.isEnabled())"
        + "    log.log(\"Websphere-EJB: Registered Stub \" + stub + \" with \" + iface);" + "}", ctClass));

    // Prepended to the find-class method. For a "_Stub" name it asks the JIT plugin to define the
    // class. A non-null result has its remote interface loaded and registered, and is then
    // returned without running the original lookup. A null result, or any other name, falls
    // through to the original body.
    getFindClassMethod(cp, ctClass).insertBefore(
        "{"
            + "  if ($1.endsWith(\"_Stub\")) {"
            + "    Logger log = LoggerFactory.getInstance();"
            + "    if (log.isEnabled())"
            + "      log.log(\"Websphere-EJB: Defining Stub class '\" + $1 + \"'\");"
            + "    Class result = this.JIT_StubPlugin.defineStubClass($1);"
            + "    if (result != null) {"
            + "      String ifaceName = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.getRemoteInterfaceName($1);"
            + "      Class iface = loadClass(ifaceName, true);"
            + "      "
            + methodRegister
            + "(iface, result);"
            + "      return result;"
            + "    }"
            + "  }"
            + "}");

    // Application classes are defined as reloadable classes
    ctClass.getDeclaredMethod("defineApplicationClass").setBody(
        "{"
            + "  return IntegrationFactory.getInstance().defineReloadableClass($0, $1, $2, svPD);"
            + "}");
  }

  /**
   * Gets the method which is used to find stub classes.
   * 
   * @return the <code>CtMethod</code>
   * @throws NotFoundException in case of the problem
   */
  private CtMethod getFindClassMethod(ClassPool cp, CtClass ctClass) throws NotFoundException {
    // Prefers a declared localFindClass. If that is absent, it uses findClass(String, boolean). If
    // neither exists, the second NotFoundException propagates and process fails.
    CtMethod result = null;
    try {
      result = ctClass.getDeclaredMethod("localFindClass");
    } catch (NotFoundException e) {
      result = ctClass.getDeclaredMethod("findClass", cp.get(new String[] { String.class.getName(),
          boolean.class.getName() }));
    }

    return result;
  }

  /**
   * Implement event and reload listeners to the class loader.
   * 
   * @throws CannotCompileException
   */
  private void implementEventListeners(CtClass ctClass) throws CannotCompileException {
    // beforeCheck looks up the checked class name in the stub map. An unknown name or a cleared
    // reference does nothing. Otherwise it reload-checks each class stored for that interface, so
    // interface edits are picked up when the stub is checked.
    ctClass.addMethod(CtNewMethod.make("public void beforeCheck(ClassLoader cl, String className) {"
        + "  Reference ref = (Reference) " + fieldStubNameToInterfaceMap + ".get(className);" + "  if (ref != null) {"
        + "    Class iface = (Class) ref.get();" + "    if (iface != null) {" + "      Collection ifaces = (Collection) "
        + fieldInterfaceToParentInterfacesMap + ".get(iface);" + "      for (Iterator it = ifaces.iterator(); it.hasNext(); )"
        + "        ReloaderFactory.getInstance().checkAndReload((Class) it.next());" + "    }" + "  }" + "}", ctClass));

    // onClassEvent calls this method by name, so it is added first.
    final String methodRedefine = "__redefine";
    // The set blocks re-entry for an interface already being regenerated, and the finally block
    // always clears it. Generation errors leave bytecode null, so the redefine step is skipped.
    // Both kinds of failure are logged rather than thrown.
    ctClass.addMethod(CtNewMethod.make("public void " + methodRedefine + "(Class iface) {" + "  if (" + fieldRedefiningInterfaceSet
        + ".contains(iface))" + "    return;" + "  " + fieldRedefiningInterfaceSet + ".add(iface);" + "  try {"
        + "    Logger log = LoggerFactory.getInstance();" + "    Class stub = (Class) " + fieldInterfaceToStubClassMap
        + ".get(iface); " + "    String stubName = stub.getName(); "
        + "    log.echoPrefix(\"Regenerating EJB class '\" + stubName + \"'\"); " + "    byte[] bytecode = null;" + "    try {"
        + "      bytecode = com.ibm.ws.ejbcontainer.jitdeploy.JIT_Stub.generateStubBytes(iface);" + "    }"
        + "    catch (Throwable t) { "
        + "      log.echoPrefix(\"Could not regenerate EJB class '\" + stubName + \"'\"); "
        + "      log.errorEcho(t); "
        + "    }"
        + "    try {"
        + "      if (bytecode != null)"
        + "        IntegrationFactory.getInstance().redefineReloadableClass(stub, bytecode); "
        + "    }"
        + "    catch (Throwable t) {"
        + "      log.echoPrefix(\"Could not redefine EJB class '\" + stubName + \"'\"); "
        + "      log.errorEcho(t); "
        + "    }"
        + "  }  "
        + "  finally {"
        + "    "
        + fieldRedefiningInterfaceSet
        + ".remove(iface); "
        + "  }" + "}", ctClass));

    // Fixed priority for the class event listener.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));
    // Ignores eventType and looks up the reverse index for the changed class. For example, if Foo
    // was registered with Base among its collected interfaces, an event for Base regenerates Foo's
    // stub. Each __redefine call is wrapped separately, so one failure does not stop the remaining
    // interfaces.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {"
        + "  Collection ifaces = (Collection) " + fieldParentInterfaceToInterfacesMap + ".get(klass); " + "  if (ifaces != null) {"
        + "    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {" + "      Class iface = (Class) it.next();" + "      try {"
        + "        " + methodRedefine + "(iface); " + "      }"
        + "      catch (Throwable t) { LoggerFactory.getInstance().errorEcho(t); }" + "    }" + "  }" + "}", ctClass));
  }
}
