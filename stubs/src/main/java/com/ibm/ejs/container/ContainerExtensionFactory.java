// Stand-in for the application server: container extensions; no activity sessions are configured here.
package com.ibm.ejs.container;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jst.j2ee.ejb.EJBJar;

import com.ibm.websphere.csi.J2EEName;

public class ContainerExtensionFactory {
  public List getActivitySessionAttributes(EJBJar ejbJar, J2EEName beanName) {
    return new ArrayList();
  }
}
