// Stand-in for the application server: the deployment descriptors of a bean; ejbjar is null where a module has none.
package com.ibm.ws.metadata.ejb;

import org.eclipse.jst.j2ee.ejb.EJBJar;

public class WCCMMetaData {
  public EJBJar ejbjar;
}
