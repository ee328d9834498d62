package org.zeroturnaround.jrebel.websphere.ejb;

/**
 * Implemented by EJBModuleMetaDataImpl once EJBModuleMetaDataImplCBP has patched it.
 */
public interface JrEJBModuleMetaData {
  /**
   * Gives false for a name seen before once jrOnUndeploy has run, as the uninstall test checks.
   */
  public boolean jrOnWrapperCreatedIsDuplicate(Object beanName);

  public void jrIncrementEJBCount();

  public void jrOnUndeploy();
}
