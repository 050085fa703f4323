package prv.a.c;

import java.io.IOException;

import prv.a.Processor;
import prv.a.ProgramClass;

/**
 * Refuses a class with a native method: a CLDC VM links no native code of an application.
 */
public final class Checker implements Processor.Pass {
  public final void visit(ProgramClass programClass) throws IOException {
    for (int index = 0; index < programClass.methods.size(); ++index) {
      ProgramClass.Method method = (ProgramClass.Method) programClass.methods.elementAt(index);
      // ACC_NATIVE
      if ((method.accessFlags & 0x0100) != 0) {
        throw new IOException(method + ": native method");
      }
    }
  }
}
