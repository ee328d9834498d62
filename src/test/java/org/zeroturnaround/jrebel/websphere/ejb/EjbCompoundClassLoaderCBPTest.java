/*
 * Tests the patched compound class loader. Asked for _Name_Stub in a remote interface's package,
 * it defines that class itself, implementing the interface. A class event on the interface, or on
 * one of its parent interfaces, redefines the stub. For the loader itself, only stub names and
 * EJS-prefixed names are claimed.
 */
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
    // Calc extends Base, so a change to a parent interface can be seen reaching Calc's stub.
    File dir = compile("package calc; public interface Base { void ping(); }",
        "package calc; public interface Calc extends Base { int add(int a, int b); }");
    CompoundClassLoader loader = new CompoundClassLoader(new URL[] { dir.toURI().toURL() }, getClass().getClassLoader());

    // No such class was compiled; the loader builds it from calc.Calc, found through the
    // _Name_Stub pattern.
    Class stub = loader.loadClass("calc._Calc_Stub");
    Class iface = loader.loadClass("calc.Calc");
    assertTrue(iface.isAssignableFrom(stub));
    assertSame(loader, stub.getClassLoader());

    assertTrue(fireClassEvent(iface).contains("Redefined class 'calc._Calc_Stub'"));
    // The stub is redefined when Base, the interface Calc extends, changes.
    assertTrue(fireClassEvent(loader.loadClass("calc.Base")).contains("Redefined class 'calc._Calc_Stub'"));
  }

  @Test
  public void loaderClaimsStubAndEjsClassesOfItsOwnOnly() throws Exception {
    CompoundClassLoader loader = new CompoundClassLoader(new URL[0], getClass().getClassLoader());
    ClassIdentityFilter filter = (ClassIdentityFilter) (Object) loader;
    // A stub-form name or an EJS-prefixed simple name matches for this loader; a plain class name,
    // or any other loader, does not.
    assertTrue(filter.matches(loader, "calc._Calc_Stub"));
    assertTrue(filter.matches(loader, "calc.EJSLocal0CalcBean"));
    assertFalse(filter.matches(loader, "calc.Calc"));
    assertFalse(filter.matches(getClass().getClassLoader(), "calc._Calc_Stub"));
  }
}
