/*
 * Tests the patched wrapper-common class. Deploying a version-30 module registers its bean for
 * watching exactly once, and building a further wrapper for the same bean registers nothing more.
 * A class event on the bean's business interface rebuilds its local method infos and redefines the
 * generated local wrapper. The deploy output is captured so that these messages can be counted.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.capture;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.compile;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.container;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.fireClassEvent;

import java.io.File;

import org.junit.Test;
import org.zeroturnaround.jrebel.websphere.EjbTestSupport;

import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.EJSWrapperCommon;
import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.wsspi.bootstrap.WSPreLauncher;

public class EJSWrapperCommonCBPTest {
  private static final String[] shop = { "package shop; public interface Shop { int price(); }",
      "package shop; @javax.ejb.Stateless public class ShopBean implements Shop { public int price() { return 1; } }" };

  /**
   * A one-slot array, so the anonymous action can hand the deployed bean's metadata back to the
   * test.
   */
  private BeanMetaData[] bean = new BeanMetaData[1];

  private String deploy(final File dir, final int moduleVersion) throws Exception {
    return capture(new EjbTestSupport.Action() {
      public void run() throws Exception {
        EJBModuleMetaDataImpl mmd = WSPreLauncher.deployModule(container, dir, moduleVersion);
        bean[0] = (BeanMetaData) mmd.ivComponentMetaDatas[0];
      }
    });
  }

  @Test
  public void wrapperIsRegisteredOnceAndRegeneratedWhenItsBusinessInterfaceChanges() throws Exception {
    // split(...).length - 1 counts occurrences of the message: one occurrence splits the text into
    // two parts, giving 1.
    assertEquals(1, deploy(compile(shop), 30).split("Watching EJB 'shop.ShopBean' for changes").length - 1);
    final BeanMetaData bmd = bean[0];
    // A second wrapper for a bean that is already watched must print nothing at all.
    assertEquals("", capture(new EjbTestSupport.Action() {
      public void run() {
        new EJSWrapperCommon(null, null, null, bmd, null, bmd.container, null, false);
      }
    }));

    String out = fireClassEvent(bmd.ivBusinessLocalInterfaceClasses[0]);
    // The rebuilt infos list the interface's only method in its Method.toString form, prefixed
    // with LOCAL.
    assertArrayEquals(new String[] { "LOCAL public abstract int shop.Shop.price()" }, bmd.localMethodInfos);
    assertTrue(out, out.contains("Redefined class 'shop.EJSLocal0ShopBean'"));
  }

  /**
   * EJB 2.x wrappers need the enterprise licence, which the agent refuses.
   */
  @Test
  public void moduleVersionBelow30RegistersNothing() throws Exception {
    // With version 21 no watch message is printed, and a later class event on the bean class
    // leaves its metadata untouched.
    assertFalse(deploy(compile(shop), 21).contains("Watching EJB"));
    assertFalse(fireClassEvent(bean[0].enterpriseBeanClass).contains("Updating EJB metadata"));
  }
}
