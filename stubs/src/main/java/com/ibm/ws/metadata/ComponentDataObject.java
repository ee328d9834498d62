// Stand-in for the application server: the deployment data of one bean of a module.
package com.ibm.ws.metadata;

import java.util.ArrayList;
import java.util.Arrays;

import javax.ejb.Remote;

import com.ibm.websphere.csi.J2EEName;

public class ComponentDataObject {
  public final J2EEName ivJ2EEName;
  public final String ivClassName;
  public Class[] ivLocalInterfaces;
  public Class[] ivRemoteInterfaces;
  private final ModuleDataObject mdo;

  public ComponentDataObject(ModuleDataObject mdo, J2EEName name, String className) {
    this.mdo = mdo;
    ivJ2EEName = name;
    ivClassName = className;
  }

  /**
   * Completes the component from its class: the interfaces it implements that are marked @Remote,
   * or that its own @Remote names, are its remote business interfaces; the others, but for the JDK's
   * own, are its local ones.
   */
  public void finishCDO() throws ClassNotFoundException {
    Class beanClass = ((ClassLoader) mdo.getEntry(MDOFields.CLASSLOADER)).loadClass(ivClassName);
    Remote remote = (Remote) beanClass.getAnnotation(Remote.class);
    ArrayList remotes = new ArrayList();
    ArrayList locals = new ArrayList();
    Class[] ifaces = beanClass.getInterfaces();
    for (int i = 0; i < ifaces.length; i++) {
      if (ifaces[i].isAnnotationPresent(Remote.class) || remote != null && Arrays.asList(remote.value()).contains(ifaces[i]))
        remotes.add(ifaces[i]);
      else if (!ifaces[i].getName().startsWith("java"))
        locals.add(ifaces[i]);
    }
    ivRemoteInterfaces = (Class[]) remotes.toArray(new Class[remotes.size()]);
    ivLocalInterfaces = (Class[]) locals.toArray(new Class[locals.size()]);
  }
}
