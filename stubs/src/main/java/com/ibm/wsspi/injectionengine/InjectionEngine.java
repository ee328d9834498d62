// Stand-in for the application server: injects into a field the object bound under the name of its type.
package com.ibm.wsspi.injectionengine;

import java.lang.reflect.Field;

import javax.naming.NameNotFoundException;

public class InjectionEngine {
  public void inject(Object instance, InjectionTarget target, Object targetContext) throws Exception {
    Field field = (Field) target.getMember();
    Object bound = target.ivNameSpace.get(field.getType().getName());
    if (bound == null)
      throw new NameNotFoundException("Nothing is bound for " + field);
    field.set(instance, bound);
  }
}
