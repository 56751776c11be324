/*
 * Compilation-phase operation that stamps each top-level class that is not an interface with a
 * public static synthetic int field. The field's name carries the compile time in milliseconds,
 * and getTimestamp reads that time back from a loaded class through reflection. INSTANCE is a
 * single shared operation.
 */
package io.toro.martini;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.InnerClassNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.SourceUnit;
import org.objectweb.asm.Opcodes;

public class ClassTimestampAdder extends CompilationUnit.PrimaryClassNodeOperation implements Opcodes {

    public static final ClassTimestampAdder INSTANCE = new ClassTimestampAdder();
    public static final String TIMESTAMP_KEY = "$TORO_martini_timestamp__";

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) throws CompilationFailedException {
        if ((classNode.getModifiers() & ACC_INTERFACE) > 0) {
            return;
        }
        // Inner classes are skipped, so only top-level classes get the field.
        if (!(classNode instanceof InnerClassNode)) {
            addTimeStamp(classNode);
        }
    }

    private void addTimeStamp(ClassNode node) {
        if (node.getDeclaredField(TIMESTAMP_KEY) != null) {
            return;
        }
        // The timestamp lives in the field name, not in its constant value 0; e.g. a compile at
        // millisecond 12345 adds a field named TIMESTAMP_KEY followed by 12345.
        FieldNode timestampField = new FieldNode(TIMESTAMP_KEY + System.currentTimeMillis(), ACC_SYNTHETIC | ACC_PUBLIC | ACC_STATIC, ClassHelper.int_TYPE, node, new ConstantExpression(0));
        timestampField.setSynthetic(true);
        node.addField(timestampField);
    }

    /**
     * Scans public fields, inherited ones included, and returns the first static one whose name
     * starts with the key and whose suffix Long.decode accepts; a suffix of 12345 yields 12345.
     * Returns Long.MIN_VALUE when no field qualifies.
     */
    public static long getTimestamp(Class clazz) {
        Field[] fields = clazz.getFields();
        for (int i = 0; i != fields.length; ++i) {
            if (!Modifier.isStatic(fields[i].getModifiers())) {
                continue;
            }
            String fieldName = fields[i].getName();
            if (fieldName.startsWith(TIMESTAMP_KEY)) {
                try {
                    return Long.decode(fieldName.substring(TIMESTAMP_KEY.length()));
                } catch (NumberFormatException ignoredException) {
                    // ignored
                }
            }
        }
        return Long.MIN_VALUE;
    }
}
