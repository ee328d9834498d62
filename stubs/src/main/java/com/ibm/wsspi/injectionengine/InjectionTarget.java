// Stand-in for the application server: a field to inject and the name space that its value is looked up in.
package com.ibm.wsspi.injectionengine;

import java.lang.reflect.Member;
import java.util.Map;

public class InjectionTarget {
  final Map ivNameSpace;
  private final Member ivMember;

  public InjectionTarget(Member member, Map nameSpace) {
    ivMember = member;
    ivNameSpace = nameSpace;
  }

  public Member getMember() {
    return ivMember;
  }
}
