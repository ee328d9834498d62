// Stand-in for the application server: collects a class's session bean annotation; a session bean becomes a component of the module.
package com.ibm.ws.metadata.annotations;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassAdapter;
import org.objectweb.asm.ClassVisitor;

import com.ibm.websphere.csi.J2EEName;
import com.ibm.ws.metadata.ClassDataObject;
import com.ibm.ws.metadata.ClassDataObjectFields;
import com.ibm.ws.metadata.ComponentDataObject;
import com.ibm.ws.metadata.MetaDataOrchestrator;
import com.ibm.ws.metadata.ModuleDataObject;

public class ASMClassAdapter extends ClassAdapter {
  private final ModuleDataObject mdo;
  private final ClassDataObject cdo = new ClassDataObject();

  ASMClassAdapter(ClassVisitor cv, ModuleDataObject mdo) {
    super(cv);
    this.mdo = mdo;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    String className = name.replace('/', '.');
    cdo.setEntry(ClassDataObjectFields.CLASS_NAME, className);
    cdo.setEntry(ClassDataObjectFields.SHORT_CLASS_NAME, className.substring(className.lastIndexOf('.') + 1));
    super.visit(version, access, name, signature, superName, interfaces);
  }

  public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
    int ejbType = "Ljavax/ejb/Stateless;".equals(desc) ? 2 : "Ljavax/ejb/Stateful;".equals(desc) ? 3 : 0;
    if (ejbType == 0)
      return super.visitAnnotation(desc, visible);
    cdo.setEntry(ClassDataObjectFields.EJB_TYPE, new Integer(ejbType));
    return new AnnotationVisitor() {
      public void visit(String name, Object value) {
        if ("name".equals(name) && !"".equals(value))
          cdo.setEntry(ClassDataObjectFields.EJB_NAME, value);
      }

      public void visitEnum(String name, String desc, String value) {
      }

      public AnnotationVisitor visitAnnotation(String name, String desc) {
        return this;
      }

      public AnnotationVisitor visitArray(String name) {
        return this;
      }

      public void visitEnd() {
      }
    };
  }

  public void visitEnd() {
    if (cdo.getEntry(ClassDataObjectFields.EJB_TYPE) != null) {
      String componentName = (String) cdo.getEntry(ClassDataObjectFields.EJB_NAME);
      if (componentName == null)
        componentName = (String) cdo.getEntry(ClassDataObjectFields.SHORT_CLASS_NAME);
      J2EEName name = MetaDataOrchestrator.sv_J2EENameFactory.create(mdo.iv_Key.getApplication(), mdo.iv_Key.getModule(), componentName);
      if (mdo.getComponentDataObject(name) == null)
        mdo.ivComponentDataObjects.put(name, new ComponentDataObject(mdo, name, (String) cdo.getEntry(ClassDataObjectFields.CLASS_NAME)));
    }
    super.visitEnd();
  }

  private ClassDataObject getCDO() {
    return cdo;
  }
}
