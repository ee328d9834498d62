// Stand-in for the class-reloading agent: told when a class has changed.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  void onClassEvent(int eventType, Class klass);

  int priority();
}
