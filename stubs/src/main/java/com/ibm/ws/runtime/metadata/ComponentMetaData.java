// Stand-in for the application server: the metadata of one component of a module.
package com.ibm.ws.runtime.metadata;

import com.ibm.websphere.csi.J2EEName;

public interface ComponentMetaData {
  J2EEName getJ2EEName();
}
