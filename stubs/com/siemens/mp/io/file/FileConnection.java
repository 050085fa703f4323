package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Stand-in for the Siemens phones' file API, which no registry serves: only the members that
 * SiemensFileLocation calls, so that the project compiles. The phone supplies the real one; in the
 * emulator JSR-75 is detected first and this type is never used.
 */
public interface FileConnection {
  boolean exists();

  void create() throws IOException;

  InputStream openInputStream() throws IOException;

  OutputStream openOutputStream() throws IOException;

  String getName();

  boolean isDirectory();

  String getPath();

  Enumeration list() throws IOException;
}
