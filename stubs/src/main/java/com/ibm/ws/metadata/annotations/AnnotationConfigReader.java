// Stand-in for the application server: reads the annotations of a module's class files with ASM.
package com.ibm.ws.metadata.annotations;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

import com.ibm.ws.metadata.ModuleDataObject;

public class AnnotationConfigReader {
  /**
   * Reads every class file in the folder and its subfolders into the module's data object.
   */
  public void readFolder(File folder, ModuleDataObject mdo) throws IOException {
    File[] files = folder.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      if (files[i].isDirectory()) {
        readFolder(files[i], mdo);
      } else if (files[i].getName().endsWith(".class")) {
        InputStream is = new FileInputStream(files[i]);
        try {
          new ClassReader(is).accept(getClassAdapter(new ClassWriter(true), this, mdo), false);
        } finally {
          is.close();
        }
      }
    }
  }

  private ASMClassAdapter getClassAdapter(ClassWriter cw, AnnotationConfigReader acr, ModuleDataObject mdo) {
    return new ASMClassAdapter(cw, mdo);
  }
}
