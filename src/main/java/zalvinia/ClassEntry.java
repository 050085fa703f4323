/*
 * Pairs a file location with a flag marking it as input or output, so one ordered list can hold
 * both kinds of entry; the entry's name comes from its location.
 */
package zalvinia;

import zalvinia.file.FileLocation;

public final class ClassEntry {
  private FileLocation location;
  private boolean output;

  public ClassEntry(FileLocation location, boolean output) {
    this.location = location;
    this.output = output;
  }

  public final String getName() {
    String name = null;

    // Any exception from the location leaves the name null, so getName and toString can return
    // null.
    try {
      name = location.getName();
    } catch (Exception e) {
    }

    return name;
  }

  public final FileLocation getLocation() {
    return location;
  }

  public final boolean isOutput() {
    return output;
  }

  public final String toString() {
    return this.getName();
  }
}
