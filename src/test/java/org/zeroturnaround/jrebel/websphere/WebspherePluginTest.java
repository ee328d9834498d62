package org.zeroturnaround.jrebel.websphere;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

public class WebspherePluginTest {
  @Test
  public void enabledOnlyWhereThePreLauncherIsFound() {
    ClassLoader cl = getClass().getClassLoader();
    assertTrue(new WebspherePlugin().checkDependencies(cl, new ClassResourceSource() {
      public URL getClassResource(String className) {
        return ClassLoader.getSystemResource(className.replace('.', '/') + ".class");
      }
    }));
    assertFalse(new WebspherePlugin().checkDependencies(cl, new ClassResourceSource() {
      public URL getClassResource(String className) {
        return null;
      }
    }));
  }
}
