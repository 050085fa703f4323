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
        // Sized 13 so that tags up to 12 fit; slots 0 and 2 keep the default 0, the same value tag
        // 3 is given.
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

    public final int kind;
    public final Constant context;

    /**
     * Both values are stored as given, with no check for null or range.
     */
    public CheckingVisitor(int kind, Constant context) {
        this.kind = kind;
        this.context = context;
    }

    public final void visitLabel(ClassFile frame, IntegerConstant label) {}

    public final void visitGoto(ClassFile frame, LongConstant jump) {}

    public final void visitFloatCompare(ClassFile frame, FloatConstant floatCmp) {
        Float lhs = new Float(floatCmp.value);
        FloatConstant rhsInstr = (FloatConstant) context;
        Float rhs = new Float(rhsInstr.value);
        // If either value is NaN, both comparisons are false and neither branch is taken.
        if (lhs.floatValue() < rhs.floatValue()) {} else if (lhs.floatValue() > rhs
                .floatValue()) {}
    }

    public final void visitDoubleCompare(ClassFile frame, DoubleConstant doubleCmp) {
        Double lhs = new Double(doubleCmp.value);
        DoubleConstant rhsInstr = (DoubleConstant) context;
        Double rhs = new Double(rhsInstr.value);
        // If either value is NaN, both comparisons are false and neither branch is taken.
        if (lhs.doubleValue() < rhs.doubleValue()) {} else if (lhs.doubleValue() > rhs
                .doubleValue()) {}
    }

    public final void visitInvoke(ClassFile frame, StringConstant invoke) {
        invoke.getString(frame);
        StringConstant invokeRight = (StringConstant) context;
        invokeRight.getString(frame);

    }

    public final void visitReturn(ClassFile frame, Utf8Constant ret) {
        ret.getString();
        Utf8Constant retInstr = (Utf8Constant) context;
        retInstr.getString();

    }

    public final void visitStringConcat(ClassFile frame, RefConstant strings) {
        // The text takes the form "class name type", with one space between parts.
        new StringBuffer().append(strings.getClassName(frame)).append(' ')
                .append(strings.getName(frame)).append(' ').append(strings.getType(frame));
        RefConstant instrRight = (RefConstant) context;
        new StringBuffer().append(instrRight.getClassName(frame)).append(' ')
                .append(instrRight.getName(frame)).append(' ').append(instrRight.getType(frame));

    }

    public final void visitFieldAccess(ClassFile frame, ClassConstant access) {
        access.getName(frame);
        ClassConstant accessRight = (ClassConstant) context;
        accessRight.getName(frame);
    }

    public final void visitPairConcat(ClassFile frame, NameAndTypeConstant pair) {
        // The text takes the form "name type", with one space between the two parts.
        new StringBuffer().append(pair.getName(frame)).append(' ').append(pair.getType(frame));

        NameAndTypeConstant instrRight = (NameAndTypeConstant) context;
        new StringBuffer().append(instrRight.getName(frame)).append(' ').append(instrRight.getType(frame));

    }



}
