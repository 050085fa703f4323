package zalvinia.file;

import java.io.IOException;

/**
 * Receives the entries that a FileWalker delivers.
 */
public interface FileSink {
  void accept(FileEntry entry) throws IOException;
}
