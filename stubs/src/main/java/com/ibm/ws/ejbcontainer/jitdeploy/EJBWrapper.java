// Stand-in for the application server: generates wrapper classes with ASM; no call reaches a bean through them here.
package com.ibm.ws.ejbcontainer.jitdeploy;

import java.lang.reflect.Method;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class EJBWrapper implements Opcodes {
  /**
   * A public class that implements the interface with the given methods, each of which throws an
   * UnsupportedOperationException naming it.
   */
  public static byte[] generateClassBytes(String wrapperClassName, Class wrapperInterface, EJBWrapperType wrapperType,
      Method[] methods, Object[] methodInfos, String beanClassName, String beanName) {
    ClassWriter cw = new ClassWriter(true);
    cw.visit(V1_5, ACC_PUBLIC | ACC_SUPER, wrapperClassName.replace('.', '/'), null, "java/lang/Object",
        new String[] { Type.getInternalName(wrapperInterface) });
    MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
    mv.visitCode();
    mv.visitVarInsn(ALOAD, 0);
    mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
    mv.visitInsn(RETURN);
    mv.visitMaxs(0, 0);
    mv.visitEnd();
    for (int i = 0; i < methods.length; i++) {
      mv = cw.visitMethod(ACC_PUBLIC, methods[i].getName(), Type.getMethodDescriptor(methods[i]), null, null);
      mv.visitCode();
      mv.visitTypeInsn(NEW, "java/lang/UnsupportedOperationException");
      mv.visitInsn(DUP);
      mv.visitLdcInsn(wrapperClassName + "." + methods[i].getName() + " reaches no bean in this stand-in");
      mv.visitMethodInsn(INVOKESPECIAL, "java/lang/UnsupportedOperationException", "<init>", "(Ljava/lang/String;)V");
      mv.visitInsn(ATHROW);
      mv.visitMaxs(0, 0);
      mv.visitEnd();
    }
    cw.visitEnd();
    return cw.toByteArray();
  }
}
