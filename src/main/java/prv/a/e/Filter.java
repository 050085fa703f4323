/*
 * Runs a FilterChain over each method of a class in order, so that methods without code are
 * skipped and a refusal names its method.
 */
package prv.a.e;

import java.io.IOException;

import prv.a.Processor;
import prv.a.ProgramClass;
import prv.a.b.b.FilterChain;

/**
 * Hands the methods of each class to a FilterChain.
 */
public final class Filter implements Processor.Pass {
  private final FilterChain chain;

  public Filter(FilterChain chain) {
    this.chain = chain;
  }

  public final void visit(ProgramClass programClass) throws IOException {
    for (int index = 0; index < programClass.methods.size(); ++index) {
      this.chain.visit((ProgramClass.Method) programClass.methods.elementAt(index));
    }
  }
}
