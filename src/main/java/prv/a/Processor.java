package prv.a;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The classes read, by internal name (e.g. "Hello" or "pkg/Hello"), and the passes run over them.
 */
public final class Processor {
  /** A pass over the classes, e.g. a check or a change of their methods. */
  public interface Pass {
    void visit(ProgramClass programClass) throws IOException;
  }

  private final Hashtable classes = new Hashtable();

  public final void addClass(ProgramClass programClass) {
    programClass.processor = this;
    this.classes.put(programClass.getName(), programClass);
  }

  public final ProgramClass findClass(String name) {
    return (ProgramClass) this.classes.get(name);
  }

  /** Hands every class to pass; the first refusal stops the run. */
  public final void apply(Pass pass) throws IOException {
    for (Enumeration e = this.classes.elements(); e.hasMoreElements();) {
      pass.visit((ProgramClass) e.nextElement());
    }
  }
}
