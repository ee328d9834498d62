/*
 * Runs the patched EJB container against modules compiled at run time and deployed on the shared
 * container. A class event on a bean or its interceptor rebuilds the bean's metadata. A session
 * bean added to a deployed module's folder is deployed once, on the next class event. Uninstalling
 * drops the module and its beans' records. The last test patches the container's bytes directly
 * with the add-EJB feature off and searches the result as text for the names the patch adds.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.compile;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.container;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.fireClassEvent;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.jrebel.websphere.WebspherePlugin;

import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.websphere.csi.J2EEName;
import com.ibm.ws.metadata.ModuleDataObject;
import com.ibm.wsspi.bootstrap.WSPreLauncher;

public class EJBContainerImplCBPTest {
  /**
   * A stateless bean with one interceptor, so that the bean class and the interceptor class can
   * each be changed on their own.
   */
  private static final String[] oldBean = { "package beans; public class Trace { }",
      "package beans; @javax.ejb.Stateless @javax.interceptor.Interceptors(Trace.class) public class OldBean { }" };

  @Test
  public void classEventOnABeanOrItsInterceptorRerunsFinishBMDInit() throws Exception {
    EJBModuleMetaDataImpl mmd = WSPreLauncher.deployModule(container, compile(oldBean), 30);
    BeanMetaData bmd = (BeanMetaData) mmd.ivComponentMetaDatas[0];
    assertNotNull(container.MDOTable.get(mmd.getJ2EEName()));

    // Index 0 is the bean's only interceptor, Trace.
    Class[] changed = { bmd.enterpriseBeanClass, bmd.ivInterceptorMetaData.ivInterceptorClasses[0] };
    for (int i = 0; i < changed.length; i++) {
      // Clearing the targets before each event lets the containsKey check prove that this event
      // rebuilt them, not an earlier one.
      bmd.ivInjectionTargets = null;
      assertTrue(fireClassEvent(changed[i]).contains("Updating EJB metadata for: " + bmd.j2eeName));
      assertTrue(bmd.ivInjectionTargets.containsKey(changed[i]));
    }
  }

  @Test
  public void newSessionBeanIsDeployedOnceAndUninstallDropsTheModule() throws Exception {
    File dir = compile(oldBean);
    EJBModuleMetaDataImpl mmd = WSPreLauncher.deployModule(container, dir, 30);
    Class oldBeanClass = ((BeanMetaData) mmd.ivComponentMetaDatas[0]).enterpriseBeanClass;
    compile(dir, "package beans; public interface Added { }",
        "package beans; @javax.ejb.Stateful(name = \"Added\") public class AddedBean implements Added { }");
    // The new class file's time is moved a minute ahead, so it counts as newer than any scan time
    // taken while deploying.
    new File(dir, "beans/AddedBean.class").setLastModified(System.currentTimeMillis() + 60000);
    // The expected name is application "app", the module named after its folder, and the bean name
    // given in @Stateful.
    J2EEName added = new J2EEName("app", dir.getName(), "Added");

    // The event is fired on the old bean, not the added one; that event is what makes the
    // container look for new beans in the module.
    String out = fireClassEvent(oldBeanClass);
    assertTrue(out, out.contains("Deployed new EJB: " + added));
    assertEquals(2, mmd.ivComponentMetaDatas.length);
    assertEquals(added, mmd.ivComponentMetaDatas[1].getJ2EEName());
    // A second event must not deploy the bean again, so the component array stays at two.
    assertFalse(fireClassEvent(oldBeanClass).contains("Found new session EJB"));
    assertEquals(2, mmd.ivComponentMetaDatas.length);

    ModuleDataObject mdo = (ModuleDataObject) container.MDOTable.get(mmd.getJ2EEName());
    container.uninstall(mdo);
    // MMDTable is read by name through reflection; after uninstall it must no longer hold the
    // module.
    assertNull(((Map) container.getClass().getField("MMDTable").get(container)).get(mmd.getJ2EEName()));
    assertNull(container.containerObj.homeOfHomes.getHomeRecord(added));
    // After uninstall the module no longer counts the added bean's wrapper as a duplicate. The
    // cast through Object lets the compiler accept a cast to an interface the class gets only by
    // patching.
    assertFalse(((JrEJBModuleMetaData) (Object) mmd).jrOnWrapperCreatedIsDuplicate(added));
  }

  @Test
  public void withoutTheAddEjbFeatureThereIsNoScanButUninstallStillDropsWrapperRecords() throws Exception {
    String name = "com.ibm.ws.runtime.component.EJBContainerImpl";
    InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class");
    // The loop fills the buffer until the stream stops giving bytes, counting them, and copyOf
    // keeps just those bytes.
    byte[] bytes = new byte[200000];
    int length = 0;
    for (int n; (n = in.read(bytes, length, bytes.length - length)) > 0;)
      length += n;
    in.close();
    // The flag is static, so finally restores it; otherwise every later test in the same JVM would
    // run without the feature.
    WebspherePlugin.Feature_AddEjb = false;
    try {
      // ISO-8859-1 maps each byte to one char, so the names in the class file's constant pool can
      // be searched as plain text.
      String patched = new String(new EJBContainerImplCBP().process(getClass().getClassLoader(), name, Arrays.copyOf(bytes, length)), "ISO-8859-1");
      // The reconfigure and undeploy hooks are added either way; only the scan method and its
      // scan-time field depend on the feature.
      assertTrue(patched.contains("jrReconfigureEJB"));
      assertFalse(patched.contains("jrScanForNewEJBs"));
      assertFalse(patched.contains("jrModuleScanTimes"));
      assertTrue(patched.contains("jrOnUndeploy"));
    } finally {
      WebspherePlugin.Feature_AddEjb = true;
    }
  }
}
