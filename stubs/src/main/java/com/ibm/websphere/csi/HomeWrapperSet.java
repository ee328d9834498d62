// Stand-in for the application server: the homes of a started bean.
package com.ibm.websphere.csi;

public interface HomeWrapperSet {
  Object getLocal();
}
