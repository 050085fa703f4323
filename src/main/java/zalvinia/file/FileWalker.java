/*
 * Passes one non-folder location to a sink as an entry rooted at itself. A folder is not walked
 * into, so nothing is passed for it.
 */
package zalvinia.file;

import java.io.IOException;

public final class FileWalker {
  private final FileLocation location;

  public FileWalker(FileLocation location) {
    this.location = location;
  }

  public final void walk(FileSink fileSink) throws IOException {
    // readProgram wraps this error with the entry's name.
    if (!this.location.exists()) {
      throw new IOException("No such file or directory");
    } else {
      this.visit(this.location, fileSink);
    }
  }

  private void visit(FileLocation location, FileSink fileSink) throws IOException {
    if (!location.isDirectory()) {
      FileEntry entry = new FileEntry(this.location, location);
      fileSink.accept(entry);
    }
  }
}
