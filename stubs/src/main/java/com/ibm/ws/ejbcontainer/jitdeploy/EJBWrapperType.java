// Stand-in for the application server: the kinds of generated wrapper classes.
package com.ibm.ws.ejbcontainer.jitdeploy;

public enum EJBWrapperType {
  REMOTE, REMOTE_HOME, LOCAL, LOCAL_HOME, BUSINESS_REMOTE, BUSINESS_LOCAL
}
