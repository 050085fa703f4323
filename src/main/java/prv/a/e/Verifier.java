package prv.a.e;

import java.io.IOException;

import prv.a.Processor;
import prv.a.ProgramClass;

/**
 * Refuses code that the stack map builder can't handle: the subroutines of jsr, jsr_w and ret,
 * which CLDC forbids and which are not inlined here.
 */
public final class Verifier implements Processor.Pass {
  public final void visit(ProgramClass programClass) throws IOException {
    for (int index = 0; index < programClass.methods.size(); ++index) {
      ProgramClass.Method method = (ProgramClass.Method) programClass.methods.elementAt(index);
      byte[] code = method.code;
      for (int offset = 0; code != null && offset < code.length; offset = ProgramClass.next(code, offset)) {
        int opcode = code[offset] & 0xff;
        // jsr, ret, jsr_w, and ret behind wide
        if (opcode == 0xa8 || opcode == 0xa9 || opcode == 0xc9 || opcode == 0xc4 && (code[offset + 1] & 0xff) == 0xa9) {
          throw new IOException(method + ": jsr/ret subroutine at offset " + offset + " (compile with inlined JSR)");
        }
      }
    }
  }
}
