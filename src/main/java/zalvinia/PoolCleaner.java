package zalvinia;

import prv.a.ProgramClass;
import prv.a.b.b.FilterChain;

/**
 * Removes the stack maps that a compiler left in the code: StackMap and StackMapTable are made anew
 * by ClassVerifier.
 */
public final class PoolCleaner implements FilterChain.MethodVisitor {
  public final void visit(ProgramClass.Method method) {
    for (int index = method.codeAttributes.size() - 1; index >= 0; --index) {
      String name = method.owner.getString(ProgramClass.u2((byte[]) method.codeAttributes.elementAt(index), 0));
      if (name.equals("StackMap") || name.equals("StackMapTable")) {
        method.codeAttributes.removeElementAt(index);
      }
    }
  }
}
