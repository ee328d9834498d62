// Stand-in for the application server: the home records of every deployed bean, by bean name.
package com.ibm.ejs.container;

import java.util.LinkedHashMap;

import com.ibm.websphere.csi.J2EEName;

public class HomeOfHomes {
  public LinkedHashMap ivHomeRecords = new LinkedHashMap();

  public HomeRecord getHomeRecord(J2EEName name) {
    return (HomeRecord) ivHomeRecords.get(name);
  }

  public void addHomeRecord(HomeRecord hr) {
    ivHomeRecords.put(hr.getBeanMetaData().j2eeName, hr);
  }
}
