package prv.a.b.b;

import java.io.IOException;

import prv.a.ProgramClass;

/**
 * Hands the methods that have code to a visitor and names the method in any refusal.
 */
public final class FilterChain {
  /** Reads or changes the code of a method. */
  public interface MethodVisitor {
    void visit(ProgramClass.Method method) throws IOException;
  }

  private final MethodVisitor visitor;

  public FilterChain(MethodVisitor visitor) {
    this.visitor = visitor;
  }

  public final void visit(ProgramClass.Method method) throws IOException {
    if (method.code != null) {
      try {
        this.visitor.visit(method);
      } catch (IOException e) {
        throw new IOException(method + ": " + e.getMessage());
      }
    }
  }
}
