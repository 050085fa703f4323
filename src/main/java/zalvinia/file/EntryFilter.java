package zalvinia.file;

import java.io.IOException;

/**
 * Hands an entry to the sink that reads it, then closes the entry's stream.
 */
public final class EntryFilter implements FileSink {
  private final FileSink sink;

  public EntryFilter(FileSink sink) {
    this.sink = sink;
  }

  public final void accept(FileEntry entry) throws IOException {
    this.sink.accept(entry);
    entry.closeStream();
  }
}
