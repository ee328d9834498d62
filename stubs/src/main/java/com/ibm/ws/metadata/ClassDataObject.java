// Stand-in for the application server: what the annotation reader found in one class file.
package com.ibm.ws.metadata;

import java.util.HashMap;

public class ClassDataObject {
  private final HashMap entries = new HashMap();

  public Object getEntry(Object key) {
    return entries.get(key);
  }

  public void setEntry(Object key, Object value) {
    entries.put(key, value);
  }
}
