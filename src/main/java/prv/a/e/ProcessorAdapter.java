package prv.a.e;

import prv.a.Processor;
import prv.a.ProgramClass;

/**
 * Adds each class that is handed to it to a Processor.
 */
public final class ProcessorAdapter implements Processor.Pass {
  private final Processor processor;

  public ProcessorAdapter(Processor processor) {
    this.processor = processor;
  }

  public final void visit(ProgramClass programClass) {
    this.processor.addClass(programClass);
  }
}
