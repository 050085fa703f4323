package zalvinia.file;

import java.io.IOException;

/**
 * Hands class files to the first sink and every other file to the second one, if there is one.
 */
public final class SinkPair implements FileSink {
  private final FileSink classSink;
  private final FileSink otherSink;

  public SinkPair(FileSink classSink) {
    this(classSink, null);
  }

  public SinkPair(FileSink classSink, FileSink otherSink) {
    this.classSink = classSink;
    this.otherSink = otherSink;
  }

  public final void accept(FileEntry entry) throws IOException {
    if (entry.relativePath().endsWith(".class")) {
      this.classSink.accept(entry);
    } else if (this.otherSink != null) {
      this.otherSink.accept(entry);
    }
  }
}
