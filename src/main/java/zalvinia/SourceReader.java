package zalvinia;

import zalvinia.file.FileSink;

/**
 * Chooses the sink through which an input entry is read.
 */
public final class SourceReader {
  /**
   * Entries are plain class files or folders of them (CLDC has no archive reader), so the sink
   * reads them as they are.
   */
  public static FileSink wrap(ClassEntry entry, FileSink fileSink) {
    return fileSink;
  }
}
