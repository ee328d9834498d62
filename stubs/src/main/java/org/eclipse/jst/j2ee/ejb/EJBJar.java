// Stand-in for the application server: the deployment descriptor of an EJB module (the modules here have none).
package org.eclipse.jst.j2ee.ejb;

public interface EJBJar {
  AssemblyDescriptor getAssemblyDescriptor();
}
