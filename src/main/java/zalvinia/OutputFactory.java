package zalvinia;

import java.io.IOException;

import zalvinia.file.FileLocation;
import zalvinia.file.FileOutputSink;
import zalvinia.file.OutputSink;

/**
 * Makes the sink for the outputs in [from, to) of a list.
 */
public final class OutputFactory {
  /**
   * The checks in the MIDlets leave one output in the range. A folder is written into by entry
   * name; any other location receives the class itself. A folder path (ending in '/') that names
   * no folder is refused rather than written as a file.
   */
  public static OutputSink create(ClassList list, int from, int to) throws IOException {
    FileLocation location = list.get(from).getLocation();
    if (!location.isDirectory() && location.path.endsWith("/")) {
      throw new IOException("No such file or directory");
    }
    return new FileOutputSink(location, !location.isDirectory());
  }
}
