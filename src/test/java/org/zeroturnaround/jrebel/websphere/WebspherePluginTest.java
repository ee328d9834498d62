/*
 * Checks the plug-in's wiring from outside. The first test shows that the dependency check passes
 * only when the class resource source finds classes. The second test asks each of six server
 * classes, once the agent has loaded them, for a member their patch adds: an interface, a field or
 * a method. Nothing is patched by hand here, so the second test relies entirely on the running
 * agent.
 */
package org.zeroturnaround.jrebel.websphere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.jrebel.websphere.ejb.JrBeanO;
import org.zeroturnaround.jrebel.websphere.ejb.JrEJBModuleMetaData;

public class WebspherePluginTest {
  @Test
  public void enabledOnlyWhereThePreLauncherIsFound() {
    ClassLoader cl = getClass().getClassLoader();
    // The source maps a class name to its .class resource on the system class path, for example
    // a.b.C to a/b/C.class, so the check finds every class the test class path holds.
    assertTrue(new WebspherePlugin().checkDependencies(cl, new ClassResourceSource() {
      public URL getClassResource(String className) {
        return ClassLoader.getSystemResource(className.replace('.', '/') + ".class");
      }
    }));
    // A source that finds no class at all must make the check fail.
    assertFalse(new WebspherePlugin().checkDependencies(cl, new ClassResourceSource() {
      public URL getClassResource(String className) {
        return null;
      }
    }));
  }

  /**
   * The agent started the plug-in, so each of the six server classes is patched as it loads.
   */
  @Test
  public void eachOfTheSixServerClassesIsPatchedAsItLoads() throws Exception {
    // Each line probes one patch by what it adds. getDeclaredField and getDeclaredMethod throw
    // when the member is absent, which fails the test with no assert needed.
    assertTrue(ClassIdentityFilter.class.isAssignableFrom(Class.forName("com.ibm.ws.classloader.CompoundClassLoader")));
    assertTrue(JrBeanO.class.isAssignableFrom(Class.forName("com.ibm.ejs.container.SessionBeanO")));
    Class.forName("com.ibm.ejs.container.EJSContainer").getDeclaredField("jrLogger");
    assertTrue(JrEJBModuleMetaData.class.isAssignableFrom(Class.forName("com.ibm.ejs.csi.EJBModuleMetaDataImpl")));
    assertTrue(ClassEventListener.class.isAssignableFrom(Class.forName("com.ibm.ejs.container.EJSWrapperCommon")));
    Class.forName("com.ibm.ws.runtime.component.EJBContainerImpl").getDeclaredMethod("jrScanForNewEJBs", Object.class);
  }
}
