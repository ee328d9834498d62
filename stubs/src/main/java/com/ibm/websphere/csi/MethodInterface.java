// Stand-in for the application server: the view through which a bean method is called.
package com.ibm.websphere.csi;

public enum MethodInterface {
  REMOTE, LOCAL
}
