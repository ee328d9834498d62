// Stand-in for the application server: the class loader of an application module.
package com.ibm.ws.classloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;

import com.ibm.ws.ejbcontainer.jitdeploy.JIT_StubPluginImpl;

public class CompoundClassLoader extends URLClassLoader {
  /**
   * Null: application classes get the default domain.
   */
  static ProtectionDomain svPD;

  JIT_StubPluginImpl JIT_StubPlugin;

  public CompoundClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    return localFindClass(name);
  }

  Class localFindClass(String name) throws ClassNotFoundException {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null)
      throw new ClassNotFoundException(name);
    try {
      InputStream in = url.openStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) > 0;)
        out.write(buffer, 0, n);
      in.close();
      return defineApplicationClass(name, out.toByteArray());
    } catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
  }

  public Class defineApplicationClass(String name, byte[] bytes) {
    return defineClass(name, bytes, 0, bytes.length, svPD);
  }
}
