/*
 * Keeps the entries in the order they were added. hasOutput stops at the first entry whose
 * isOutput is true and returns false for an empty list.
 */
package zalvinia;

import java.util.Vector;

/**
 * The input and output entries, in the order they were added.
 */
public final class ClassList {
  private final Vector entries = new Vector();

  public final void add(ClassEntry entry) {
    this.entries.addElement(entry);
  }

  public final ClassEntry get(int index) {
    return (ClassEntry) this.entries.elementAt(index);
  }

  public final int size() {
    return this.entries.size();
  }

  public final boolean hasOutput() {
    for (int index = 0; index < this.entries.size(); ++index) {
      if (this.get(index).isOutput()) {
        return true;
      }
    }

    return false;
  }
}
