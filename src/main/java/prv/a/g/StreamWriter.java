/*
 * Writes a ProgramClass back in class-file order, from its constants, header, raw fields, methods
 * and raw class attributes. prepare must run first: only the method attributes are written, so
 * changes to a method's parsed code, such as an added StackMap, would otherwise be lost.
 */
package prv.a.g;

import java.io.DataOutputStream;
import java.io.IOException;

import prv.a.ProgramClass;

/**
 * Writes a prepared ProgramClass as a class file.
 */
public final class StreamWriter {
  private final DataOutputStream out;

  public StreamWriter(DataOutputStream out) {
    this.out = out;
  }

  public final void write(ProgramClass programClass) throws IOException {
    this.out.writeInt(0xCAFEBABE);
    this.out.writeShort(programClass.minorVersion);
    this.out.writeShort(programClass.majorVersion);
    // The count includes slot 0 and the empty second slots of longs and doubles, as the pool count
    // does. Those null slots are skipped below.
    this.out.writeShort(programClass.constants.size());
    for (int index = 1; index < programClass.constants.size(); ++index) {
      byte[] constant = (byte[]) programClass.constants.elementAt(index);
      if (constant != null) {
        this.out.write(constant);
      }
    }
    this.out.writeShort(programClass.accessFlags);
    this.out.writeShort(programClass.thisClass);
    this.out.writeShort(programClass.superClass);
    // This array begins with interfaces_count.
    this.out.write(programClass.fields);
    this.out.writeShort(programClass.methods.size());
    for (int index = 0; index < programClass.methods.size(); ++index) {
      ProgramClass.Method method = (ProgramClass.Method) programClass.methods.elementAt(index);
      this.out.writeShort(method.accessFlags);
      this.out.writeShort(method.nameIndex);
      this.out.writeShort(method.descriptorIndex);
      this.out.writeShort(method.attributes.size());
      for (int attribute = 0; attribute < method.attributes.size(); ++attribute) {
        this.out.write((byte[]) method.attributes.elementAt(attribute));
      }
    }
    this.out.write(programClass.attributes);
  }
}
