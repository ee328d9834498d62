// Stand-in for the application server: wraps failures into EJB exceptions.
package com.ibm.ejs.container.util;

import javax.ejb.EJBException;

public class ExceptionUtil {
  public static EJBException EJBException(String message, Throwable cause) {
    EJBException e = new EJBException(message);
    e.initCause(cause);
    return e;
  }
}
