// Stand-in for the application server: the keys of a class data object's entries.
package com.ibm.ws.metadata;

public interface ClassDataObjectFields {
  String CLASS_NAME = "CLASS_NAME";
  String SHORT_CLASS_NAME = "SHORT_CLASS_NAME";
  /**
   * An Integer: 2 for a stateless and 3 for a stateful session bean; absent for other classes.
   */
  String EJB_TYPE = "EJB_TYPE";
  String EJB_NAME = "EJB_NAME";
}
