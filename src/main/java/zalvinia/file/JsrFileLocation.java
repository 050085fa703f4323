/*
 * A FileLocation backed by a JSR 75 FileConnection opened in the constructor. Each operation
 * forwards to that single connection, so the location and the connection it holds live together.
 */
package zalvinia.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class JsrFileLocation extends FileLocation {

  private FileConnection connection;

  public JsrFileLocation(String path) throws IOException {
    super(path);

    // a connection is opened only for a non-empty path
    if (this.path.length() > 0) {
      // An IOException from opening the URL propagates out of FileLocation.open to its caller.
      connection = (FileConnection) Connector.open(this.path);
    }
  }

  public final boolean exists() {
    return connection.exists();
  }

  public final void create() throws IOException {
    connection.create();
  }

  public final InputStream openInputStream() throws IOException {
    return connection.openInputStream();
  }

  public final OutputStream openOutputStream() throws IOException {
    return connection.openOutputStream();
  }

  public final String getName() {
    return connection.getName();
  }

  public final boolean isDirectory() {
    return connection.isDirectory();
  }

  public final String getPath() {
    // This comes from the connection, so it can differ from the path field that equals compares.
    return connection.getPath();
  }

  public final String[] list() throws IOException {
    // The connection's enumeration is copied into an array in the same order.
    return names(connection.list());
  }
}
