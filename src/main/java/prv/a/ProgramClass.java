package prv.a;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A class file as the passes need it. Constants are kept as their bytes (tag first; index 0 and
 * the slot after a long or double are null) and new ones are only appended, so the interfaces,
 * fields and every attribute but Code stay as they were read.
 */
public final class ProgramClass {
  public int minorVersion;
  public int majorVersion;
  public final Vector constants = new Vector();
  public int accessFlags;
  public int thisClass;
  public int superClass;
  /** interfaces_count to the end of the fields, as read */
  public byte[] fields;
  public final Vector methods = new Vector();
  /** attributes_count and the class attributes, as read */
  public byte[] attributes;
  /** The table this class was added to; superclasses are looked up there. */
  public Processor processor;

  public final String getName() {
    return this.getClassName(this.thisClass);
  }

  public final String getSuperName() {
    return this.superClass == 0 ? null : this.getClassName(this.superClass);
  }

  public final int getTag(int index) {
    return ((byte[]) this.constants.elementAt(index))[0];
  }

  /** The u2 at offset of a constant's body, e.g. offset 0 of a Class constant names its Utf8. */
  public final int getIndex(int index, int offset) {
    return u2((byte[]) this.constants.elementAt(index), 1 + offset);
  }

  public final String getString(int index) {
    byte[] bytes = (byte[]) this.constants.elementAt(index);
    try {
      return new DataInputStream(new ByteArrayInputStream(bytes, 1, bytes.length - 1)).readUTF();
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public final String getClassName(int index) {
    return this.getString(this.getIndex(index, 0));
  }

  /** The Utf8 constant that holds string, added when there is none. */
  public final int addUtf8(String string) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeByte(1);
      out.writeUTF(string);
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
    return this.addConstant(bytes.toByteArray());
  }

  /** The Class constant that names name, added with its Utf8 when there is none. */
  public final int addClass(String name) {
    int utf8 = this.addUtf8(name);
    return this.addConstant(new byte[] {7, (byte) (utf8 >> 8), (byte) utf8});
  }

  private int addConstant(byte[] constant) {
    search:
    for (int index = 1; index < this.constants.size(); ++index) {
      byte[] other = (byte[]) this.constants.elementAt(index);
      if (other != null && other.length == constant.length) {
        for (int i = 0; i < other.length; ++i) {
          if (other[i] != constant[i]) {
            continue search;
          }
        }
        return index;
      }
    }
    this.constants.addElement(constant);
    return this.constants.size() - 1;
  }

  /**
   * Lays the parsed Code of each method back into its raw attribute, so that StreamWriter writes
   * what the passes changed.
   */
  public final void prepare() throws IOException {
    for (int index = 0; index < this.methods.size(); ++index) {
      Method method = (Method) this.methods.elementAt(index);
      if (method.code != null) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(method.maxStack);
        out.writeShort(method.maxLocals);
        out.writeInt(method.code.length);
        out.write(method.code);
        out.writeShort(method.exceptions.length / 4);
        for (int entry = 0; entry < method.exceptions.length; ++entry) {
          out.writeShort(method.exceptions[entry]);
        }
        out.writeShort(method.codeAttributes.size());
        for (int attribute = 0; attribute < method.codeAttributes.size(); ++attribute) {
          out.write((byte[]) method.codeAttributes.elementAt(attribute));
        }
        byte[] code = (byte[]) method.attributes.elementAt(method.codeAttribute);
        method.attributes.setElementAt(attribute(u2(code, 0), bytes.toByteArray()), method.codeAttribute);
      }
    }
  }

  /** An attribute as a class file holds it: u2 name, u4 length, then its data. */
  public static byte[] attribute(int name, byte[] data) {
    byte[] attribute = new byte[6 + data.length];
    attribute[0] = (byte) (name >> 8);
    attribute[1] = (byte) name;
    attribute[2] = (byte) (data.length >> 24);
    attribute[3] = (byte) (data.length >> 16);
    attribute[4] = (byte) (data.length >> 8);
    attribute[5] = (byte) data.length;
    System.arraycopy(data, 0, attribute, 6, data.length);
    return attribute;
  }

  public static int u2(byte[] bytes, int offset) {
    return ((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff);
  }

  public static int s4(byte[] bytes, int offset) {
    return (u2(bytes, offset) << 16) | u2(bytes, offset + 2);
  }

  /** Lengths of the fixed-size instructions, by opcode; 0 for the variable ones. */
  private static final String LENGTHS =
      "1111111111111111232332222211111111111111111111111111112222211111111111111111111111111111111111111111"
      + "111111111111111111111111111111113111111111111111111113333333333333333200111111333333355323113311043355";

  /** The offset of the instruction after the one at offset. */
  public static int next(byte[] code, int offset) {
    int opcode = code[offset] & 0xff;
    int pad = (offset + 4) & ~3;
    switch (opcode) {
      case 0xaa: // tableswitch: default, low, high, then high - low + 1 targets
        return pad + 12 + 4 * (s4(code, pad + 8) - s4(code, pad + 4) + 1);
      case 0xab: // lookupswitch: default, npairs, then the pairs
        return pad + 8 + 8 * s4(code, pad + 4);
      case 0xc4: // wide: iinc takes two u2, the others one
        return offset + ((code[offset + 1] & 0xff) == 0x84 ? 6 : 4);
      default:
        return offset + LENGTHS.charAt(opcode) - '0';
    }
  }

  /** A method; its Code attribute, if it has one, is parsed. */
  public static final class Method {
    public final ProgramClass owner;
    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    /** Every attribute as read; prepare lays Code back into its place. */
    public final Vector attributes = new Vector();
    public int codeAttribute = -1;
    public int maxStack;
    public int maxLocals;
    public byte[] code;
    /** start, end, handler and catch type of each handler */
    public int[] exceptions;
    /** The attributes of the Code attribute, as read. */
    public final Vector codeAttributes = new Vector();

    public Method(ProgramClass owner) {
      this.owner = owner;
    }

    public final String getName() {
      return this.owner.getString(this.nameIndex);
    }

    public final String getDescriptor() {
      return this.owner.getString(this.descriptorIndex);
    }

    /** For messages, e.g. "pkg/Hello.run()V". */
    public final String toString() {
      return this.owner.getName() + "." + this.getName() + this.getDescriptor();
    }
  }
}
