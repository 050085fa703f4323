/*
 * Parses one class file from a FileEntry stream in class-file order and hands the finished
 * ProgramClass to the pass only after the last class attribute is read. Constants become
 * tag-prefixed byte arrays, and interfaces, fields and class attributes stay raw bytes. Each
 * method keeps the raw bytes of all of its attributes, and its Code attribute is also parsed into
 * the method's fields.
 */
package prv.a.e;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import prv.a.Processor;
import prv.a.ProgramClass;
import zalvinia.file.FileEntry;
import zalvinia.file.FileSink;

/**
 * Parses each class file entry into a ProgramClass and hands it to a pass.
 */
public final class ClassReader implements FileSink {
  /** Body lengths of the constants by tag, but for Utf8 (1), which gives its own. */
  private static final String SIZES = "0004488224444";

  private final Processor.Pass pass;

  /**
   * The classes are read for processor; the pass (a ProcessorAdapter of it) adds them.
   */
  public ClassReader(Processor processor, Processor.Pass pass) {
    this.pass = pass;
  }

  public final void accept(FileEntry entry) throws IOException {
    DataInputStream in = new DataInputStream(entry.getStream());
    // A stream too short to hold the magic fails with an EOFException from readInt, not with this
    // message.
    if (in.readInt() != 0xCAFEBABE) {
      throw new IOException("Not a class file");
    }

    ProgramClass programClass = new ProgramClass();
    programClass.minorVersion = in.readUnsignedShort();
    programClass.majorVersion = in.readUnsignedShort();
    int count = in.readUnsignedShort();
    // Slot 0 is null so that each constant's position in the Vector equals its pool index.
    programClass.constants.addElement(null);
    for (int index = 1; index < count; ++index) {
      int tag = in.readUnsignedByte();
      // A Utf8 carries its own length; any other tag is refused when it lies past the table or its
      // entry is 0.
      if (tag != 1 && (tag >= SIZES.length() || SIZES.charAt(tag) == '0')) {
        throw new IOException("Unknown constant tag " + tag);
      }
      int size = tag == 1 ? in.readUnsignedShort() : SIZES.charAt(tag) - '0';
      // A Utf8 keeps its u2 length after the tag, the layout getString reads with readUTF: "Code"
      // becomes 7 bytes, with tag, 0 and 4, then the text in bytes 3 to 6.
      byte[] constant = new byte[tag == 1 ? size + 3 : size + 1];
      constant[0] = (byte) tag;
      if (tag == 1) {
        constant[1] = (byte) (size >> 8);
        constant[2] = (byte) size;
      }
      in.readFully(constant, constant.length - size, size);
      programClass.constants.addElement(constant);
      // a long or a double takes two slots
      if (tag == 5 || tag == 6) {
        // The empty second slot keeps the indices that follow right, and skipping index keeps the
        // loop within the pool count.
        programClass.constants.addElement(null);
        ++index;
      }
    }
    programClass.accessFlags = in.readUnsignedShort();
    programClass.thisClass = in.readUnsignedShort();
    programClass.superClass = in.readUnsignedShort();

    // Interfaces and fields are only copied, with their counts, into one array that StreamWriter
    // writes back unchanged.
    ByteArrayOutputStream fields = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(fields);
    int interfaces = in.readUnsignedShort();
    out.writeShort(interfaces);
    for (int index = 0; index < interfaces; ++index) {
      out.writeShort(in.readUnsignedShort());
    }
    count = in.readUnsignedShort();
    out.writeShort(count);
    for (int index = 0; index < count; ++index) {
      byte[] field = new byte[6];
      in.readFully(field);
      out.write(field);
      out.write(readAttributes(in));
    }
    programClass.fields = fields.toByteArray();

    count = in.readUnsignedShort();
    for (int index = 0; index < count; ++index) {
      ProgramClass.Method method = new ProgramClass.Method(programClass);
      method.accessFlags = in.readUnsignedShort();
      method.nameIndex = in.readUnsignedShort();
      method.descriptorIndex = in.readUnsignedShort();
      int attributes = in.readUnsignedShort();
      for (int attribute = 0; attribute < attributes; ++attribute) {
        byte[] bytes = readAttribute(in);
        // The name can be resolved here because the whole constant pool has already been read.
        if (programClass.getString(ProgramClass.u2(bytes, 0)).equals("Code")) {
          readCode(method, new DataInputStream(new ByteArrayInputStream(bytes, 6, bytes.length - 6)));
          // The position in method.attributes is recorded so that prepare can put the rebuilt Code
          // back in the same place.
          method.codeAttribute = attribute;
        }
        method.attributes.addElement(bytes);
      }
      programClass.methods.addElement(method);
    }
    programClass.attributes = readAttributes(in);

    this.pass.visit(programClass);
  }

  private static void readCode(ProgramClass.Method method, DataInputStream in) throws IOException {
    method.maxStack = in.readUnsignedShort();
    method.maxLocals = in.readUnsignedShort();
    method.code = new byte[in.readInt()];
    in.readFully(method.code);
    // Each handler takes four ints, so prepare recovers the count by dividing by 4; two handlers
    // give 8 ints.
    method.exceptions = new int[4 * in.readUnsignedShort()];
    for (int index = 0; index < method.exceptions.length; ++index) {
      method.exceptions[index] = in.readUnsignedShort();
    }
    int attributes = in.readUnsignedShort();
    for (int attribute = 0; attribute < attributes; ++attribute) {
      method.codeAttributes.addElement(readAttribute(in));
    }
  }

  /** attributes_count and the attributes, as read. */
  private static byte[] readAttributes(DataInputStream in) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    int count = in.readUnsignedShort();
    bytes.write(count >> 8);
    bytes.write(count);
    for (int attribute = 0; attribute < count; ++attribute) {
      bytes.write(readAttribute(in));
    }
    return bytes.toByteArray();
  }

  /**
   * The bytes are rebuilt as u2 name, u4 length and data, so they match what was read.
   */
  private static byte[] readAttribute(DataInputStream in) throws IOException {
    int name = in.readUnsignedShort();
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return ProgramClass.attribute(name, data);
  }
}
