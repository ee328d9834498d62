// Stand-in for the application server: a session bean instance with its interceptor instances.
package com.ibm.ejs.container;

public class SessionBeanO extends BeanO {
  public EJSHome home;
  public Object ivEjbInstance;
  public Object[] ivInterceptors;

  public SessionBeanO(EJSHome home, Object ejbInstance, Object[] interceptors) {
    this.home = home;
    ivEjbInstance = ejbInstance;
    ivInterceptors = interceptors;
  }
}
