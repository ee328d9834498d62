// Stand-in for the application server: the keys of a module data object's entries.
package com.ibm.ws.metadata;

public interface MDOFields {
  String CLASSLOADER = "CLASSLOADER";
  String MODULE_VERSION = "MODULE_VERSION";
  String METADATA_COMPLETE = "METADATA_COMPLETE";
  String APPLICATION_NAME = "APPLICATION_NAME";
}
