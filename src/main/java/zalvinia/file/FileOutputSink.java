/*
 * Gives out one stream at a time for file entries. In overwrite mode every entry goes to the
 * single given location. Otherwise each entry goes to a file named by that location's path and
 * name plus the entry's relative path. An open stream is reused until the target changes or close
 * is called.
 */
package zalvinia.file;

import java.io.IOException;
import java.io.OutputStream;

public final class FileOutputSink implements OutputSink {
  private final FileLocation location;
  private final boolean overwrite;
  private FileLocation current;
  private OutputStream stream;
  private OutputListener listener;

  public FileOutputSink(FileLocation location, boolean overwrite) {
    this.location = location;
    this.overwrite = overwrite;
  }

  public final OutputStream open(FileEntry entry) throws IOException {
    return this.open(entry, null);
  }

  public final OutputStream open(FileEntry entry, OutputListener listener) throws IOException {
    // In non-overwrite mode, an entry that resolves to a different location closes the previous
    // stream. The entry is resolved once, so no second connection is opened for it.
    FileLocation target = this.resolve(entry);
    // In overwrite mode the stream is never replaced before close, so all entries share one
    // stream.
    if (!this.overwrite && this.current != null && !this.current.equals(target)) {
      this.closeStream();
    }

    if (this.stream == null) {
      target.create();

      this.stream = target.openOutputStream();
      this.listener = listener;
      this.current = target;
    }

    return this.stream;
  }

  public final void close() throws IOException {
    this.closeStream();
  }

  private FileLocation resolve(FileEntry entry) throws IOException {
    FileLocation res = null;

    if (this.overwrite) {
      res = location;
    } else {
      String resString = "file://" + location.getPath() + location.getName() + entry.relativePath();
      res = FileLocation.open(resString);
    }

    return res;
  }

  /**
   * Also clears current, so the next open starts without comparing against a closed target.
   */
  private void closeStream() throws IOException {
    if (this.stream != null) {
      this.listener = null;

      this.stream.close();
      this.stream = null;
      this.current = null;
    }
  }
}
