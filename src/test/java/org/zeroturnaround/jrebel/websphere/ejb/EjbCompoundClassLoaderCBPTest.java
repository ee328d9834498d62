package org.zeroturnaround.jrebel.websphere.ejb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.compile;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.fireClassEvent;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassIdentityFilter;

import com.ibm.ws.classloader.CompoundClassLoader;

public class EjbCompoundClassLoaderCBPTest {
  @Test
  public void stubIsDefinedForItsRemoteInterfaceAndRegeneratedWhenTheInterfaceOrAParentChanges() throws Exception {
    File dir = compile("package j2; public interface Base { void ping(); }",
        "package j2; public interface Calc extends Base { int add(int a, int b); }");
    CompoundClassLoader loader = new CompoundClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());

    Class stub = loader.loadClass("j2._Calc_Stub");
    Class iface = loader.loadClass("j2.Calc");
    assertTrue(iface.isAssignableFrom(stub));
    assertSame(loader, stub.getClassLoader());

    assertTrue(fireClassEvent(iface).contains("Redefined class 'j2._Calc_Stub'"));
    assertTrue(fireClassEvent(loader.loadClass("j2.Base")).contains("Redefined class 'j2._Calc_Stub'"));
  }

  @Test
  public void loaderClaimsStubAndEjsClassesOfItsOwnOnly() throws Exception {
    CompoundClassLoader loader = new CompoundClassLoader(new URL[0], getClass().getClassLoader());
    ClassIdentityFilter filter = (ClassIdentityFilter) (Object) loader;
    assertTrue(filter.matches(loader, "j2._Calc_Stub"));
    assertTrue(filter.matches(loader, "j2.EJSLocal0CalcBean"));
    assertFalse(filter.matches(loader, "j2.Calc"));
    assertFalse(filter.matches(getClass().getClassLoader(), "j2._Calc_Stub"));
  }
}
