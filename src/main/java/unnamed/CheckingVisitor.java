/*
 * Visits one class-file constant and, for each handled constant type, reads the same values from
 * it and from the context constant given at construction. The context must have the same runtime
 * type as the visited constant, or the cast in that visit throws ClassCastException. Integer and
 * long visits do nothing. Names are resolved through the ClassFile passed to each visit.
 */
package unnamed;

import prv.classfile.ClassFile;
import prv.classfile.constant.ClassConstant;
import prv.classfile.constant.Constant;
import prv.classfile.constant.DoubleConstant;
import prv.classfile.constant.FloatConstant;
import prv.classfile.constant.IntegerConstant;
import prv.classfile.constant.LongConstant;
import prv.classfile.constant.NameAndTypeConstant;
import prv.classfile.constant.RefConstant;
import prv.classfile.constant.StringConstant;
import prv.classfile.constant.Utf8Constant;
import prv.classfile.constant.visitor.ConstantVisitor;
import prv.classfile.util.AbstractVisitor;

/*
  Constant visitor that holds a kind and a context constant. Each visit reads the
  visited constant and then the same members of the context constant.
*/
public final class CheckingVisitor extends AbstractVisitor implements ConstantVisitor {

    // Maps constant tag values to dense indices; never read.
    private static final int[] indexTable;

    static {
        // The array has 13 slots, so tags 0 through 12 are valid indices; slots 0 and 2 keep the
        // default 0, the same value stored for tag 3.
        indexTable = new int[13];
        indexTable[3] = 0;
        indexTable[4] = 1;
        indexTable[5] = 2;
        indexTable[6] = 3;
        indexTable[8] = 4;
        indexTable[7] = 5;
        indexTable[9] = 6;
        indexTable[10] = 7;
        indexTable[11] = 8;
        indexTable[12] = 9;
        indexTable[1] = 10;
    }

    /**
     * Set once by the constructor; no method here reads it.
     */
    public final int kind;
    /**
     * Every visit except the integer and long ones casts this to the visited constant's own type.
     */
    public final Constant context;

    /**
     * A null context passes the later casts, but the first member access on it then throws
     * NullPointerException.
     */
    public CheckingVisitor(int kind, Constant context) {
        this.kind = kind;
        this.context = context;
    }

    public final void visitIntegerConstant(ClassFile classFile, IntegerConstant integerConstant) {}

    public final void visitLongConstant(ClassFile classFile, LongConstant longConstant) {}

    public final void visitFloatConstant(ClassFile classFile, FloatConstant floatConstant) {
        Float lhs = new Float(floatConstant.value);
        // This throws ClassCastException when the context is of another type, such as a
        // DoubleConstant.
        FloatConstant contextConstant = (FloatConstant) context;
        Float rhs = new Float(contextConstant.value);
        // The comparisons are on primitives, so a NaN on either side makes both tests false, and
        // 0.0f against -0.0f counts as neither less nor greater.
        if (lhs.floatValue() < rhs.floatValue()) {} else if (lhs.floatValue() > rhs
                .floatValue()) {}
    }

    public final void visitDoubleConstant(ClassFile classFile, DoubleConstant doubleConstant) {
        Double lhs = new Double(doubleConstant.value);
        DoubleConstant contextConstant = (DoubleConstant) context;
        Double rhs = new Double(contextConstant.value);
        if (lhs.doubleValue() < rhs.doubleValue()) {} else if (lhs.doubleValue() > rhs
                .doubleValue()) {}
    }

    public final void visitStringConstant(ClassFile classFile, StringConstant stringConstant) {
        // The text is looked up through classFile, so both constants are resolved against the same
        // class file's pool.
        stringConstant.getString(classFile);
        StringConstant contextConstant = (StringConstant) context;
        contextConstant.getString(classFile);

    }

    public final void visitUtf8Constant(ClassFile classFile, Utf8Constant utf8Constant) {
        utf8Constant.getString();
        Utf8Constant contextConstant = (Utf8Constant) context;
        contextConstant.getString();

    }

    public final void visitRefConstant(ClassFile classFile, RefConstant refConstant) {
        // This builds class name, member name and type separated by single spaces, e.g.
        // "java/lang/String length ()I".
        new StringBuffer().append(refConstant.getClassName(classFile)).append(' ')
                .append(refConstant.getName(classFile)).append(' ').append(refConstant.getType(classFile));
        RefConstant contextConstant = (RefConstant) context;
        new StringBuffer().append(contextConstant.getClassName(classFile)).append(' ')
                .append(contextConstant.getName(classFile)).append(' ').append(contextConstant.getType(classFile));

    }

    public final void visitClassConstant(ClassFile classFile, ClassConstant classConstant) {
        classConstant.getName(classFile);
        ClassConstant contextConstant = (ClassConstant) context;
        contextConstant.getName(classFile);
    }

    public final void visitNameAndTypeConstant(ClassFile classFile, NameAndTypeConstant nameAndTypeConstant) {
        // Same layout as the reference case, with only the name and the type.
        new StringBuffer().append(nameAndTypeConstant.getName(classFile)).append(' ').append(nameAndTypeConstant.getType(classFile));

        NameAndTypeConstant contextConstant = (NameAndTypeConstant) context;
        new StringBuffer().append(contextConstant.getName(classFile)).append(' ').append(contextConstant.getType(classFile));

    }



}
