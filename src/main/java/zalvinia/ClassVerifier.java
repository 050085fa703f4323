package zalvinia;

import prv.a.ProgramClass;
import prv.a.b.b.FilterChain;

public final class ClassVerifier implements FilterChain.MethodVisitor {
  public final void visit(ProgramClass.Method method) {
  }
}
