package zalvinia;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import prv.a.ProgramClass;
import prv.a.b.b.FilterChain;

/**
 * Computes the CLDC StackMap attribute of a method: the types of the locals and the stack at every
 * branch target and exception handler, found by data flow over the instructions.
 *
 * A type is a String: "-" Top (also the second word of a long or double), "I", "F", "J", "D",
 * "N" null, "u" uninitialized this, "U" + offset of the new that made the object, and "L" + the
 * internal name of a class or the descriptor of an array ("Ljava/lang/String", "L[I").
 */
public final class ClassVerifier implements FilterChain.MethodVisitor {
  private ProgramClass owner;
  private byte[] code;
  private int maxLocals;
  /** The frame at the start of each instruction: the locals, then the stack words. */
  private String[][] frames;
  private boolean[] changed;
  private boolean[] targets;

  private String[] locals;
  private String[] stack;
  private int depth;

  public final void visit(ProgramClass.Method method) throws IOException {
    this.owner = method.owner;
    this.code = method.code;
    this.maxLocals = method.maxLocals;
    this.frames = new String[this.code.length][];
    this.changed = new boolean[this.code.length];
    this.targets = new boolean[this.code.length];
    this.stack = new String[method.maxStack];

    // the frame that the descriptor gives: this, then the parameters
    this.locals = new String[this.maxLocals];
    for (int index = 0; index < this.maxLocals; ++index) {
      this.locals[index] = "-";
    }
    int local = 0;
    String className = this.owner.getName();
    if ((method.accessFlags & 0x0008) == 0) {
      this.locals[local++] = method.getName().equals("<init>") && !className.equals("java/lang/Object") ? "u" : "L" + className;
    }
    String descriptor = method.getDescriptor();
    for (int index = 1; descriptor.charAt(index) != ')'; index = skip(descriptor, index)) {
      String type = type(descriptor.substring(index, skip(descriptor, index)));
      this.locals[local++] = type;
      if (wide(type)) {
        this.locals[local++] = "-";
      }
    }
    this.depth = 0;
    this.merge(0, this.frame());

    int[] exceptions = method.exceptions;
    for (int index = 0; index < exceptions.length; index += 4) {
      this.targets[exceptions[index + 2]] = true;
    }

    // sweep until no frame changes; a sweep also follows the forward branches it meets
    for (boolean again = true; again;) {
      again = false;
      for (int offset = 0; offset < this.code.length; ++offset) {
        if (this.changed[offset]) {
          again = true;
          this.changed[offset] = false;
          String[] frame = this.frames[offset];
          this.depth = frame.length - this.maxLocals;
          System.arraycopy(frame, 0, this.locals, 0, this.maxLocals);
          System.arraycopy(frame, this.maxLocals, this.stack, 0, this.depth);
          // a handler gets the locals that hold before each instruction it protects
          for (int index = 0; index < exceptions.length; index += 4) {
            if (exceptions[index] <= offset && offset < exceptions[index + 1]) {
              String[] handler = new String[this.maxLocals + 1];
              System.arraycopy(this.locals, 0, handler, 0, this.maxLocals);
              handler[this.maxLocals] = "L" + (exceptions[index + 3] == 0 ? "java/lang/Throwable" : this.owner.getClassName(exceptions[index + 3]));
              this.merge(exceptions[index + 2], handler);
            }
          }
          if (this.execute(offset)) {
            this.merge(ProgramClass.next(this.code, offset), this.frame());
          }
        }
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    int count = 0;
    for (int offset = 0; offset < this.code.length; ++offset) {
      if (this.targets[offset] && this.frames[offset] != null) {
        ++count;
      }
    }
    if (count > 0) {
      out.writeShort(count);
      for (int offset = 0; offset < this.code.length; ++offset) {
        String[] frame = this.frames[offset];
        if (this.targets[offset] && frame != null) {
          int end = this.maxLocals;
          // undefined locals at the end are left off
          while (end > 0 && frame[end - 1].equals("-")) {
            --end;
          }
          out.writeShort(offset);
          this.writeTypes(out, frame, 0, end);
          this.writeTypes(out, frame, this.maxLocals, frame.length);
        }
      }
      method.codeAttributes.addElement(ProgramClass.attribute(this.owner.addUtf8("StackMap"), bytes.toByteArray()));
    }
  }

  /** A long or double is one entry; the Top of its second word is not written. */
  private void writeTypes(DataOutputStream out, String[] frame, int from, int to) throws IOException {
    int count = 0;
    for (int index = from; index < to; ++index) {
      ++count;
      if (wide(frame[index])) {
        ++index;
      }
    }
    out.writeShort(count);
    for (int index = from; index < to; ++index) {
      String type = frame[index];
      char kind = type.charAt(0);
      if (kind == 'L') {
        out.writeByte(7);
        out.writeShort(this.owner.addClass(type.substring(1)));
      } else if (kind == 'U') {
        out.writeByte(8);
        out.writeShort(Integer.parseInt(type.substring(1)));
      } else {
        out.writeByte("-IFDJNu".indexOf(kind));
        if (kind == 'J' || kind == 'D') {
          ++index;
        }
      }
    }
  }

  /**
   * Applies the instruction at offset to the locals and the stack and merges the result into the
   * branch targets. Returns whether control falls through to the next instruction.
   */
  private boolean execute(int offset) throws IOException {
    byte[] code = this.code;
    int opcode = code[offset] & 0xff;
    int index;
    int pad = (offset + 4) & ~3;
    String type;
    switch (opcode) {
      case 0x00: // nop
      case 0x84: // iinc
        break;
      case 0x01: // aconst_null
        this.push("N");
        break;
      case 0x12: // ldc
      case 0x13: // ldc_w
      case 0x14: // ldc2_w
        index = opcode == 0x12 ? code[offset + 1] & 0xff : ProgramClass.u2(code, offset + 1);
        this.push(new String[] {"I", "F", "J", "D", "Ljava/lang/Class", "Ljava/lang/String"}[this.owner.getTag(index) - 3]);
        break;
      case 0x15: // iload, lload, fload, dload, aload
      case 0x16:
      case 0x17:
      case 0x18:
      case 0x19:
        this.push(this.locals[code[offset + 1] & 0xff]);
        break;
      case 0x32: // aaload
        this.pop();
        type = this.pop();
        this.push(type.equals("N") ? "N" : type(type.substring(2)));
        break;
      case 0x36: // istore, lstore, fstore, dstore, astore
      case 0x37:
      case 0x38:
      case 0x39:
      case 0x3a:
        this.store(code[offset + 1] & 0xff, this.pop());
        break;
      case 0x57: // pop
        --this.depth;
        break;
      case 0x58: // pop2
        this.depth -= 2;
        break;
      case 0x59: // dup, dup_x1, dup_x2, dup2, dup2_x1, dup2_x2: copy n words below k others
      case 0x5a:
      case 0x5b:
      case 0x5c:
      case 0x5d:
      case 0x5e:
        int words = (opcode - 0x59) / 3 + 1;
        int below = (opcode - 0x59) % 3;
        int base = this.depth - words - below;
        System.arraycopy(this.stack, base, this.stack, base + words, words + below);
        System.arraycopy(this.stack, this.depth, this.stack, base, words);
        this.depth += words;
        break;
      case 0x5f: // swap
        type = this.stack[this.depth - 1];
        this.stack[this.depth - 1] = this.stack[this.depth - 2];
        this.stack[this.depth - 2] = type;
        break;
      case 0xa7: // goto
        this.branch(offset + (short) ProgramClass.u2(code, offset + 1));
        return false;
      case 0xc8: // goto_w
        this.branch(offset + ProgramClass.s4(code, offset + 1));
        return false;
      case 0xaa: // tableswitch: default, low, high, then the targets
      case 0xab: // lookupswitch: default, npairs, then pairs of a match and a target
        this.pop();
        for (int target = pad + 12; target < ProgramClass.next(code, offset); target += opcode == 0xaa ? 4 : 8) {
          this.branch(offset + ProgramClass.s4(code, target));
        }
        this.branch(offset + ProgramClass.s4(code, pad));
        return false;
      case 0xac: // ireturn, lreturn, freturn, dreturn, areturn, return, athrow
      case 0xad:
      case 0xae:
      case 0xaf:
      case 0xb0:
      case 0xb1:
      case 0xbf:
        return false;
      case 0xb2: // getstatic
      case 0xb3: // putstatic
      case 0xb4: // getfield
      case 0xb5: // putfield
        index = this.owner.getIndex(ProgramClass.u2(code, offset + 1), 2);
        type = type(this.owner.getString(this.owner.getIndex(index, 2)));
        if (opcode == 0xb3 || opcode == 0xb5) {
          this.pop();
        }
        if (opcode >= 0xb4) {
          this.pop();
        }
        if (opcode == 0xb2 || opcode == 0xb4) {
          this.push(type);
        }
        break;
      case 0xb6: // invokevirtual, invokespecial, invokestatic, invokeinterface
      case 0xb7:
      case 0xb8:
      case 0xb9:
        index = this.owner.getIndex(ProgramClass.u2(code, offset + 1), 2);
        String descriptor = this.owner.getString(this.owner.getIndex(index, 2));
        for (int argument = 1; descriptor.charAt(argument) != ')'; argument = skip(descriptor, argument)) {
          this.pop();
        }
        if (opcode != 0xb8) {
          type = this.pop();
          if (this.owner.getString(this.owner.getIndex(index, 0)).equals("<init>")) {
            // every copy of the new object, or of this, is now of its class
            String initialized = "L" + (type.equals("u") ? this.owner.getName() : this.owner.getClassName(ProgramClass.u2(code, Integer.parseInt(type.substring(1)) + 1)));
            for (int word = 0; word < this.maxLocals + this.depth; ++word) {
              String[] frame = word < this.maxLocals ? this.locals : this.stack;
              int at = word < this.maxLocals ? word : word - this.maxLocals;
              if (frame[at].equals(type)) {
                frame[at] = initialized;
              }
            }
          }
        }
        this.push(type(descriptor.substring(descriptor.indexOf(')') + 1)));
        break;
      case 0xbb: // new
        this.push("U" + offset);
        break;
      case 0xbc: // newarray
        this.pop();
        this.push("L[" + "ZCFDBSIJ".charAt(code[offset + 1] - 4));
        break;
      case 0xbd: // anewarray
        this.pop();
        type = this.owner.getClassName(ProgramClass.u2(code, offset + 1));
        this.push("L[" + (type.charAt(0) == '[' ? type : "L" + type + ";"));
        break;
      case 0xc0: // checkcast
        this.pop();
        this.push("L" + this.owner.getClassName(ProgramClass.u2(code, offset + 1)));
        break;
      case 0xc4: // wide
        index = ProgramClass.u2(code, offset + 2);
        opcode = code[offset + 1] & 0xff;
        if (opcode < 0x36) {
          this.push(this.locals[index]);
        } else if (opcode != 0x84) { // iinc changes no type
          this.store(index, this.pop());
        }
        break;
      case 0xc5: // multianewarray
        for (int dimension = 0; dimension < (code[offset + 3] & 0xff); ++dimension) {
          this.pop();
        }
        this.push("L" + this.owner.getClassName(ProgramClass.u2(code, offset + 1)));
        break;
      default:
        if (opcode >= 0x99 && opcode <= 0xa6 || opcode == 0xc6 || opcode == 0xc7) {
          // if<cond>, if_icmp<cond>, if_acmp<cond>, ifnull, ifnonnull
          this.pop();
          if (opcode >= 0x9f && opcode <= 0xa6) {
            this.pop();
          }
          this.branch(offset + (short) ProgramClass.u2(code, offset + 1));
        } else if (opcode >= 0x1a && opcode <= 0x2d) { // <x>load_<n>
          this.push(this.locals[(opcode - 0x1a) % 4]);
        } else if (opcode >= 0x3b && opcode <= 0x4e) { // <x>store_<n>
          this.store((opcode - 0x3b) % 4, this.pop());
        } else {
          // the rest pop values and push one of the types in SIMPLE
          int pops = SIMPLE.charAt(2 * opcode) - '0';
          for (int value = 0; value < pops; ++value) {
            this.pop();
          }
          this.push(type(SIMPLE.substring(2 * opcode + 1, 2 * opcode + 2)));
        }
    }
    return true;
  }

  /**
   * For the other opcodes up to monitorexit, by pairs: how many values they pop, then the type they
   * push ('V': none).
   */
  private static final String SIMPLE =
      "0V0V0I0I0I0I0I0I0I0J0J0F0F0F0D0D0I0I0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V"
      + "0V0V2I2J2F2D2V2I2I2I0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V3V3V3V3V3V3V3V3V0V"
      + "0V0V0V0V0V0V0V0V2I2J2F2D2I2J2F2D2I2J2F2D2I2J2F2D2I2J2F2D1I1J1F1D2I2J2I2J2I2J2I2J2I2J2I2J"
      + "0V1J1F1D1I1F1D1I1J1D1I1J1F1I1I1I2I2I2I2I2I0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V0V"
      + "0V0V0V0V0V0V0V0V0V0V0V0V0V0V1I0V0V1I1V1V";

  private void branch(int target) throws IOException {
    this.targets[target] = true;
    this.merge(target, this.frame());
  }

  private String[] frame() {
    String[] frame = new String[this.maxLocals + this.depth];
    System.arraycopy(this.locals, 0, frame, 0, this.maxLocals);
    System.arraycopy(this.stack, 0, frame, this.maxLocals, this.depth);
    return frame;
  }

  private void merge(int offset, String[] frame) throws IOException {
    String[] old = this.frames[offset];
    if (old == null) {
      this.frames[offset] = frame;
      this.changed[offset] = true;
    } else if (old.length != frame.length) {
      throw new IOException("stack heights differ at offset " + offset);
    } else {
      for (int index = 0; index < old.length; ++index) {
        String type = this.merge(old[index], frame[index]);
        if (!type.equals(old[index])) {
          old[index] = type;
          this.changed[offset] = true;
        }
      }
    }
  }

  /**
   * Equal types stay; null gives way to a reference; two classes give their closest common
   * superclass among the classes the Processor holds; other references give java/lang/Object and
   * anything else Top.
   */
  private String merge(String one, String other) {
    if (one.equals(other) || other.equals("N") && one.charAt(0) == 'L') {
      return one;
    }
    if (one.equals("N") && other.charAt(0) == 'L') {
      return other;
    }
    if (one.charAt(0) != 'L' || other.charAt(0) != 'L') {
      return "-";
    }
    if (one.charAt(1) != '[' && other.charAt(1) != '[') {
      for (String name = one.substring(1); name != null;) {
        for (String superName = other.substring(1); superName != null;) {
          if (superName.equals(name)) {
            return "L" + name;
          }
          ProgramClass superClass = this.owner.processor.findClass(superName);
          superName = superClass == null ? null : superClass.getSuperName();
        }
        ProgramClass programClass = this.owner.processor.findClass(name);
        name = programClass == null ? null : programClass.getSuperName();
      }
    }
    return "Ljava/lang/Object";
  }

  private void push(String type) {
    if (type != null) {
      this.stack[this.depth++] = type;
      if (wide(type)) {
        this.stack[this.depth++] = "-";
      }
    }
  }

  /** Pops one value: a long or a double takes two words. */
  private String pop() {
    String type = this.stack[--this.depth];
    return type.equals("-") ? this.stack[--this.depth] : type;
  }

  private void store(int index, String type) {
    // a long or a double that held this slot, or the one before it, is lost
    if (index > 0 && wide(this.locals[index - 1])) {
      this.locals[index - 1] = "-";
    }
    this.locals[index] = type;
    if (wide(type)) {
      this.locals[index + 1] = "-";
    }
  }

  private static boolean wide(String type) {
    return type.equals("J") || type.equals("D");
  }

  /** The end of the field descriptor that starts at index. */
  private static int skip(String descriptor, int index) {
    while (descriptor.charAt(index) == '[') {
      ++index;
    }
    return descriptor.charAt(index) == 'L' ? descriptor.indexOf(';', index) + 1 : index + 1;
  }

  /** The type of a field descriptor; null for void. */
  private static String type(String descriptor) {
    switch (descriptor.charAt(0)) {
      case 'L':
        return descriptor.substring(0, descriptor.length() - 1);
      case '[':
        return "L" + descriptor;
      case 'F':
      case 'J':
      case 'D':
        return descriptor;
      case 'V':
        return null;
      default:
        return "I";
    }
  }
}
