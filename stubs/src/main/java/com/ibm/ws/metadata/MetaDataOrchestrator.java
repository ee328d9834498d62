// Stand-in for the application server: the server's metadata services.
package com.ibm.ws.metadata;

import com.ibm.websphere.csi.J2EENameFactory;

public class MetaDataOrchestrator {
  public static J2EENameFactory sv_J2EENameFactory = new J2EENameFactory();
}
