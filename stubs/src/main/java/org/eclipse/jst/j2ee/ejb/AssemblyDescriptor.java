// Stand-in for the application server: the assembly part of a deployment descriptor.
package org.eclipse.jst.j2ee.ejb;

import java.util.List;

public interface AssemblyDescriptor {
  List getMethodTransactions();

  List getMethodPermissions();

  ExcludeList getExcludeList();
}
