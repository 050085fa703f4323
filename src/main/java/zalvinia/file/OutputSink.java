package zalvinia.file;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Gives the stream into which an entry is written; close ends the last one.
 */
public interface OutputSink {
  OutputStream open(FileEntry entry) throws IOException;

  void close() throws IOException;
}
