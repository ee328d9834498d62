// Stand-in for the class-reloading agent: checks class files for changes and sends class events to listeners.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Reloader {
  private static final int EVENT_RELOADED = 1;

  private final List classReloadListeners = new ArrayList();
  private final Map reloadCheckListeners = new WeakHashMap();
  private final Map checkedTimes = new WeakHashMap();
  private final Set reloadingClasses = new HashSet();

  public void addClassReloadListener(ClassEventListener listener) {
    classReloadListeners.add(listener);
  }

  public void addReloadCheckListener(Class klass, ReloadCheckListener listener) {
    List listeners = (List) reloadCheckListeners.get(klass);
    if (listeners == null)
      reloadCheckListeners.put(klass, listeners = new ArrayList());
    listeners.add(listener);
  }

  public boolean isReloadingClass(Class klass) {
    return reloadingClasses.contains(klass);
  }

  /**
   * The first check of a class records the time of its class file; a later check that finds the
   * file newer sends the class event to every class reload listener.
   */
  public boolean checkAndReload(Class klass) {
    List checkListeners = (List) reloadCheckListeners.get(klass);
    if (checkListeners != null) {
      Object[] listeners = checkListeners.toArray();
      for (int i = 0; i < listeners.length; i++)
        ((ReloadCheckListener) listeners[i]).beforeCheck(klass.getClassLoader(), klass.getName());
    }
    long time = classFileTime(klass);
    Long lastTime = (Long) checkedTimes.put(klass, new Long(time));
    if (lastTime == null || time <= lastTime.longValue())
      return false;

    reloadingClasses.add(klass);
    try {
      // listeners may register more listeners while they handle the event
      Object[] listeners = classReloadListeners.toArray();
      for (int i = 0; i < listeners.length; i++) {
        try {
          ((ClassEventListener) listeners[i]).onClassEvent(EVENT_RELOADED, klass);
        } catch (Throwable t) {
          LoggerFactory.getInstance().error(t);
        }
      }
    } finally {
      reloadingClasses.remove(klass);
    }
    return true;
  }

  private static long classFileTime(Class klass) {
    String name = klass.getName().replace('.', '/') + ".class";
    ClassLoader cl = klass.getClassLoader();
    URL url = cl == null ? ClassLoader.getSystemResource(name) : cl.getResource(name);
    try {
      return url != null && "file".equals(url.getProtocol()) ? new File(url.toURI()).lastModified() : 0;
    } catch (Exception e) {
      return 0;
    }
  }
}
