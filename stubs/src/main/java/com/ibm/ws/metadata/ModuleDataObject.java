// Stand-in for the application server: the deployment data of one EJB module: its entries and its beans' component data.
package com.ibm.ws.metadata;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import com.ibm.ejs.csi.EJBModuleMetaDataImpl;
import com.ibm.websphere.csi.J2EEName;

public class ModuleDataObject {
  public J2EEName iv_Key;
  public Set ivScannedClasses;
  public LinkedHashMap ivComponentDataObjects = new LinkedHashMap();
  public EJBModuleMetaDataImpl ivMetaData;
  private final HashMap entries = new HashMap();

  public ModuleDataObject(J2EEName key) {
    iv_Key = key;
  }

  public Object getEntry(Object key) {
    return entries.get(key);
  }

  public void setEntry(Object key, Object value) {
    entries.put(key, value);
  }

  public ComponentDataObject getComponentDataObject(J2EEName name) {
    return (ComponentDataObject) ivComponentDataObjects.get(name);
  }

  public EJBModuleMetaDataImpl getMetaData() {
    return ivMetaData;
  }
}
