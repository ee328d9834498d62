// Stand-in for the application server: the methods that a deployment descriptor excludes from calls.
package org.eclipse.jst.j2ee.ejb;

public interface ExcludeList {
}
