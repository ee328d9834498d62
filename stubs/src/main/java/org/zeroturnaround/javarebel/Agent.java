// Stand-in for the class-reloading agent: starts the plug-in named in the agent argument and runs its processors.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Map;

public class Agent {
  static Instrumentation instrumentation;

  public static void premain(String pluginClassName, Instrumentation inst) throws Exception {
    instrumentation = inst;
    Plugin plugin = (Plugin) Class.forName(pluginClassName).newInstance();
    ClassResourceSource systemResources = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return ClassLoader.getSystemResource(className.replace('.', '/') + ".class");
      }
    };
    if (!plugin.checkDependencies(ClassLoader.getSystemClassLoader(), systemResources))
      return;
    plugin.preinit();
    final Logger logger = LoggerFactory.getInstance();
    logger.echoPrefix("Plug-in '" + plugin.getName() + "' started");

    // The transformer is added last and touches only what is loaded by now: loading a class while
    // another one loads would be circular.
    final Map processors = IntegrationFactory.getInstance().processors;
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader cl, String className, Class redefined, ProtectionDomain pd, byte[] bytecode) {
        String name = className == null || redefined != null ? null : className.replace('/', '.');
        ClassBytecodeProcessor processor = name == null ? null : (ClassBytecodeProcessor) processors.get(name);
        if (processor == null)
          return null;
        try {
          return processor.process(cl, name, bytecode);
        } catch (Throwable t) {
          logger.echoPrefix("Processor failed on '" + name + "'");
          logger.error(t);
          return null;
        }
      }
    });
  }
}
