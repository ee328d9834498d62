// Stand-in for the application server: the manager of bean wrappers (none is kept here).
package com.ibm.ejs.container;

public interface WrapperManager {
}
