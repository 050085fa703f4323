/*
 * The base type for file locations. open picks a JSR 75 or a Siemens subclass, whichever
 * detectFileApi found. Equality and hashing use the path string given to the constructor. The
 * names helper turns a connection's enumeration of names into the array that list returns.
 */
package zalvinia.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class FileLocation {

    public String path;
    // 0: no file API, 1: JSR 75, 2: Siemens
    private static int apiMode = 0;

    /**
     * apiMode starts at 0, so open throws until detectFileApi has found one of the two APIs.
     */
    public static FileLocation open(String path) throws IOException {

        if (apiMode == 0) throw new IOException();

        if (apiMode == 2) {
            return new SiemensFileLocation(path);
        } else {
            return new JsrFileLocation(path);
        }
    }

    public FileLocation(String path) {
        this.path = path;
    }

    /**
     * Two locations are equal when they were opened with the same path.
     */
    public boolean equals(Object o) {
        return o instanceof FileLocation && path.equals(((FileLocation) o).path);
    }

    public int hashCode() {
        return path.hashCode();
    }

    public abstract boolean exists();

    public abstract void create() throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract OutputStream openOutputStream() throws IOException;

    /**
     * Resets the mode first so that each call reflects only what it finds now. JSR 75 is tried
     * first, so a device with both APIs uses JSR 75.
     */
    public static void detectFileApi() {

        apiMode = 0;

        // look up the JSR 75 FileConnection class
        try {
            // Class.forName throws rather than returning null when the class is absent, so this
            // test passes whenever it is reached.
            if (Class.forName("javax.microedition.io.file.FileConnection") != null) {
                apiMode = 1;
                return;
            }
        } catch (ClassNotFoundException e) {
        }

        // look up the Siemens FileConnection class
        try {
            if (Class.forName("com.siemens.mp.io.file.FileConnection") != null) {
                apiMode = 2;
                return;
            }
        } catch (ClassNotFoundException e) {
        }
    }

    public abstract String getName();

    public abstract boolean isDirectory();

    public abstract String getPath();

    /**
     * The names in this folder; a folder's name ends with '/'.
     */
    public abstract String[] list() throws IOException;

    /**
     * Keeps the order in which the enumeration yields the names.
     */
    protected static String[] names(Enumeration e) {
        Vector names = new Vector();
        while (e.hasMoreElements()) {
            names.addElement(e.nextElement());
        }
        String[] list = new String[names.size()];
        names.copyInto(list);
        return list;
    }
}
