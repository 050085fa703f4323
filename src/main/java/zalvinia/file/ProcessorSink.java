package zalvinia.file;

/**
 * Takes the entries that are no class files and skips them: the classes come from the processor
 * and no resources are copied.
 */
public final class ProcessorSink implements FileSink {
  public final void accept(FileEntry entry) {
  }
}
