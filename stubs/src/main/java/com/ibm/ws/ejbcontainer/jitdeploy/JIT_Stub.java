// Stand-in for the application server: names and generates the _Stub class of a remote interface.
package com.ibm.ws.ejbcontainer.jitdeploy;

import com.ibm.ejs.container.util.DeploymentUtil;

public class JIT_Stub {
  /**
   * pkg.Foo -> pkg._Foo_Stub
   */
  public static String getStubClassName(String remoteInterfaceName) {
    int dot = remoteInterfaceName.lastIndexOf('.') + 1;
    return remoteInterfaceName.substring(0, dot) + "_" + remoteInterfaceName.substring(dot) + "_Stub";
  }

  /**
   * pkg._Foo_Stub -> pkg.Foo; null for a name of another form.
   */
  public static String getRemoteInterfaceName(String stubClassName) {
    int dot = stubClassName.lastIndexOf('.') + 1;
    if (!stubClassName.startsWith("_", dot) || !stubClassName.endsWith("_Stub") || stubClassName.length() - dot < 7)
      return null;
    return stubClassName.substring(0, dot) + stubClassName.substring(dot + 1, stubClassName.length() - 5);
  }

  public static byte[] generateStubBytes(Class remoteInterface) {
    return EJBWrapper.generateClassBytes(getStubClassName(remoteInterface.getName()), remoteInterface, EJBWrapperType.REMOTE,
        DeploymentUtil.getMethods(remoteInterface, null), null, null, null);
  }
}
