/*
 * Checks that activating a session bean injects the @EJB fields of the bean and of its
 * interceptors. Each test deploys compiled sources on the shared container and activates a bean
 * through its home. Injection fills only fields that are null at activation and is skipped for
 * module versions below 30. A reference that cannot be resolved surfaces as an EJBException.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.compile;
import static org.zeroturnaround.jrebel.websphere.EjbTestSupport.container;

import java.lang.reflect.Field;

import javax.ejb.EJBException;
import javax.naming.NameNotFoundException;

import org.junit.Test;

import com.ibm.ejs.container.BeanId;
import com.ibm.ejs.container.BeanMetaData;
import com.ibm.ejs.container.EJSDeployedSupport;
import com.ibm.ejs.container.SessionBeanO;
import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.wsspi.bootstrap.WSPreLauncher;

public class SessionBeanOCBPTest {
  private static final String[] beans = { "package users; public interface Dep { }",
      "package users; @javax.ejb.Stateless public class DepBean implements Dep { }",
      "package users; public class Audit { @javax.ejb.EJB Dep dep; }",
      "package users; @javax.ejb.Stateless @javax.interceptor.Interceptors(Audit.class) public class UserBean { @javax.ejb.EJB Dep a; @javax.ejb.EJB Dep b; }" };

  /**
   * Deploys the sources as one module and activates the bean whose class name matches, through the
   * started home in its home record. A name that matches no bean ends in an AssertionError.
   */
  private static SessionBeanO activate(String beanClassName, int moduleVersion, String... sources) throws Exception {
    EJBModuleMetaDataImpl mmd = WSPreLauncher.deployModule(container, compile(sources), moduleVersion);
    for (int i = 0; i < mmd.ivComponentMetaDatas.length; i++) {
      BeanMetaData bmd = (BeanMetaData) mmd.ivComponentMetaDatas[i];
      if (bmd.enterpriseBeanClassName.equals(beanClassName))
        return (SessionBeanO) container.containerObj.preInvokeActivate(
            new BeanId(container.containerObj.homeOfHomes.getHomeRecord(bmd.j2eeName).homeInternal), 0, new EJSDeployedSupport());
    }
    throw new AssertionError(beanClassName + " is not deployed");
  }

  /**
   * Looks only at fields declared by the object's own class; inherited fields are not found.
   */
  private static Field field(Object o, String name) throws Exception {
    Field field = o.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  @Test
  public void activationInjectsTheNullTargetsOfTheBeanAndItsInterceptors() throws Exception {
    SessionBeanO beanO = activate("users.UserBean", 30, beans);
    Object bean = beanO.ivEjbInstance;
    // Field a is one of two @EJB Dep fields; after the first activation it must hold a bound
    // reference.
    Object bound = field(bean, "a").get(bean);
    assertNotNull(bound);
    // The interceptor's dep field receives the very same object as the bean's field.
    assertSame(bound, field(beanO.ivInterceptors[0], "dep").get(beanO.ivInterceptors[0]));

    // A second Dep object, made from the bound one's class, tells a value set by hand apart from
    // an injected one.
    Object other = bound.getClass().newInstance();
    field(bean, "a").set(bean, null);
    field(bean, "b").set(bean, other);
    // Reactivating through the same home reuses the pooled instance. Field a, now null, gets the
    // binding back, while b, already set, keeps the object set by hand.
    container.containerObj.preInvokeActivate(new BeanId(beanO.home), 0, new EJSDeployedSupport());
    assertSame(bound, field(bean, "a").get(bean));
    assertSame(other, field(bean, "b").get(bean));
  }

  @Test
  public void moduleVersionBelow30InjectsNothing() throws Exception {
    // At version 21 the @EJB field stays null after activation.
    Object bean = activate("users.UserBean", 21, beans).ivEjbInstance;
    assertNull(field(bean, "a").get(bean));
  }

  @Test
  public void failedInjectionIsAnEJBException() throws Exception {
    try {
      // No bean implements Missing, so the reference to it cannot be looked up.
      activate("users.LonelyBean", 30, "package users; public interface Missing { }",
          "package users; @javax.ejb.Stateful public class LonelyBean { @javax.ejb.EJB Missing missing; }");
      // Getting here means activation returned normally, which must not happen.
      fail();
    } catch (EJBException e) {
      assertEquals("Injection failure", e.getMessage());
      // The lookup's NameNotFoundException is kept as the cause of the EJBException.
      assertEquals(NameNotFoundException.class, e.getCause().getClass());
    }
  }
}
