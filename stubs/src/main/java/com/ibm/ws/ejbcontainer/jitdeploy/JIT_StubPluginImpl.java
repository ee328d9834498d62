// Stand-in for the application server: defines the _Stub classes that a module's class loader is asked for.
package com.ibm.ws.ejbcontainer.jitdeploy;

import com.ibm.ws.classloader.CompoundClassLoader;

public class JIT_StubPluginImpl {
  private final CompoundClassLoader loader;

  public JIT_StubPluginImpl(CompoundClassLoader loader) {
    this.loader = loader;
  }

  /**
   * Null where the name is no stub name or its remote interface cannot be loaded.
   */
  public Class defineStubClass(String stubClassName) {
    String ifaceName = JIT_Stub.getRemoteInterfaceName(stubClassName);
    try {
      return ifaceName == null ? null : loader.defineApplicationClass(stubClassName, JIT_Stub.generateStubBytes(loader.loadClass(ifaceName)));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
