package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Implemented by SessionBeanO once SessionBeanOCBP has patched it; EJSContainerCBP's patch calls it
 * after a bean is activated.
 */
public interface JrBeanO {
  /**
   * Runs on every activation, so it must allow for an instance that is already injected.
   */
  public void jrReinject();
}
