package zalvinia.file;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import zalvinia.Zalvinia;
import prv.a.Processor;
import prv.a.ProgramClass;
import prv.a.g.StreamWriter;

public final class ClassWriter implements FileSink {
  private final Processor classes;
  private final OutputSink output;

  public ClassWriter(Processor classes, OutputSink output) {
    this.classes = classes;
    this.output = output;
  }

  /**
   * Writes the class named after the input file, or after the entry when no input file is set.
   * Nothing is written if the class is not found or the sink returns no stream.
   */
  public final void accept(FileEntry entry) throws IOException {
    // the class name is the input file name without its ".class" extension
    String fileName = Zalvinia.fileName;
    // prv.Zalvinia sets no fileName: the entry being written names the class
    fileName = fileName != null ? fileName : entry.relativePath();
    // For example, "Foo.class" becomes "Foo". The name must end with the six-character ".class"
    // extension.
    String className = fileName.substring(0, fileName.length() - ".class".length());
    ProgramClass programClass;
    if ((programClass = this.classes.findClass(className)) != null) {
      programClass.prepare();
      OutputStream os;
      if ((os = this.output.open(entry)) != null) {
        DataOutputStream dos = new DataOutputStream(os);
        new StreamWriter(dos).write(programClass);
        // The stream is flushed but left open because the sink owns and closes it.
        dos.flush();
      }
    }
  }
}
