/*
 * A file found under a root location. It gives the file's path relative to that root and opens one
 * input stream on first use, which the caller closes with closeStream.
 */
package zalvinia.file;

import java.io.IOException;
import java.io.InputStream;

public final class FileEntry {
  private final FileLocation root;
  private final FileLocation file;
  private InputStream stream;

  public FileEntry(FileLocation root, FileLocation file) {
    this.root = root;
    this.file = file;
  }

  /**
   * If root.getPath() is "/a" and file.getPath() is "/a/b/C.class", the result is "b/C.class"; a
   * file that is the root itself gives its name instead.
   */
  public final String relativePath() {
    String path = null;
    if (file.equals(root)) {
      path = file.getName();
    } else {
      // skip the root path and the separator after it
      int index = root.getPath().length() + "/".length();

      path = file.getPath().substring(index);
    }

    return path;
  }

  public final InputStream getStream() throws IOException {
    if (stream == null) {
      stream = file.openInputStream();
    }

    return stream;
  }

  /**
   * Needs a prior getStream call, since it closes the stream without checking it for null.
   */
  public final void closeStream() throws IOException {
    stream.close();
    stream = null;
  }

  public final String toString() {
    return this.relativePath();
  }
}
