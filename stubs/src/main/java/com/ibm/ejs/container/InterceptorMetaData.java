// Stand-in for the application server: the interceptor classes of a bean.
package com.ibm.ejs.container;

public class InterceptorMetaData {
  public Class[] ivInterceptorClasses;

  public InterceptorMetaData(Class[] interceptorClasses) {
    ivInterceptorClasses = interceptorClasses;
  }
}
