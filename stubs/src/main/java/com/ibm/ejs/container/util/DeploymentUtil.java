// Stand-in for the application server: lists the methods of a bean's views.
package com.ibm.ejs.container.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class DeploymentUtil {
  /**
   * The instance methods of the component interface and of the business interfaces (either may be
   * null), one per name and parameter types.
   */
  public static Method[] getMethods(Class componentInterface, Class[] businessInterfaces) {
    LinkedHashMap methods = new LinkedHashMap();
    Class[] ifaces = businessInterfaces == null ? new Class[0] : businessInterfaces;
    for (int i = -1; i < ifaces.length; i++) {
      Class iface = i < 0 ? componentInterface : ifaces[i];
      Method[] all = iface == null ? new Method[0] : iface.getMethods();
      for (int j = 0; j < all.length; j++) {
        String key = all[j].getName() + Arrays.asList(all[j].getParameterTypes());
        if (!Modifier.isStatic(all[j].getModifiers()) && !methods.containsKey(key))
          methods.put(key, all[j]);
      }
    }
    return (Method[]) methods.values().toArray(new Method[methods.size()]);
  }
}
