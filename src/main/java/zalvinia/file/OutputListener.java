package zalvinia.file;

/**
 * Told of the stream that a FileOutputSink opened for it; FileOutputSink keeps it until the stream
 * closes.
 */
public interface OutputListener {
}
