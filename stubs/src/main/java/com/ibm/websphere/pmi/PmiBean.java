// Stand-in for the application server: performance data of a bean (none is kept here).
package com.ibm.websphere.pmi;

public interface PmiBean {
}
