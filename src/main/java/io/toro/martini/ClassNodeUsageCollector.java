/*
 * Walks a class's AST and gathers the types it references: the class itself, its generics,
 * superclass and interfaces, member signatures and annotations, and types found in expressions,
 * casts, catches, loops and closure parameters. Each type goes through
 * addClassNodesAndGenericsTypes or addGenericsType. These strip arrays, skip type placeholders and
 * descend into generic arguments, then pass each node to addClassNode. addClassNode drops
 * primitives and invisible nodes, wraps the rest as ReadOnlyClassNode and keeps those the filter
 * accepts. Results build up in one set that getClassesUsage returns.
 */
package io.toro.martini;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassCodeVisitorSupport;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.ConstructorNode;
import org.codehaus.groovy.ast.FieldNode;
import org.codehaus.groovy.ast.GenericsType;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.Parameter;
import org.codehaus.groovy.ast.expr.ArrayExpression;
import org.codehaus.groovy.ast.expr.CastExpression;
import org.codehaus.groovy.ast.expr.ClassExpression;
import org.codehaus.groovy.ast.expr.ClosureExpression;
import org.codehaus.groovy.ast.expr.ConstructorCallExpression;
import org.codehaus.groovy.ast.expr.Expression;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.ast.expr.VariableExpression;
import org.codehaus.groovy.ast.stmt.CatchStatement;
import org.codehaus.groovy.ast.stmt.ForStatement;
import org.codehaus.groovy.control.SourceUnit;

final class ClassNodeUsageCollector extends ClassCodeVisitorSupport {

    private final Predicate<ReadOnlyClassNode> filter;
    /**
     * Filled across all visits and never cleared; getClassesUsage hands out this same set, not a
     * copy.
     */
    private final Set<ReadOnlyClassNode> classesUsage = new HashSet<>();

    ClassNodeUsageCollector(Predicate<ReadOnlyClassNode> filter) {
        this.filter = Objects.requireNonNull(filter, "filter is null");
    }

    @Override
    protected SourceUnit getSourceUnit() {
        // Inherited code that needs the source unit, such as error reporting, ends in this
        // AssertionError instead.
        throw new AssertionError("Not allowed to call because there's no sourceUnit here");
    }

    public Set<ReadOnlyClassNode> getClassesUsage() {
        return classesUsage;
    }

    @Override
    public void visitClass(ClassNode node) {
        // For a script body class only its run() method is walked; other classes get the full
        // inherited traversal. The type references below are recorded either way.
        if (node.isScript() && node.isScriptBody()) {
            visitMethod(node.getMethod("run", Parameter.EMPTY_ARRAY));
        } else {
            super.visitClass(node);
        }
        addGenericsType(node.getGenericsTypes());
        addClassNodesAndGenericsTypes(node.getUnresolvedSuperClass());
        addClassNodesAndGenericsTypes(node.getUnresolvedInterfaces());
        addClassNode(node);
    }

    @Override
    public void visitConstructor(ConstructorNode node) {
        super.visitConstructor(node);
        for (Parameter parameter : node.getParameters()) {
            // Parameters declared without a type are dynamic and skipped, so untyped parameters
            // add nothing.
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
        addClassNode(node.getDeclaringClass());
    }

    @Override
    public void visitField(FieldNode node) {
        super.visitField(node);
        addClassNodesAndGenericsTypes(node.getType());
    }

    @Override
    public void visitMethod(MethodNode node) {
        super.visitMethod(node);
        if (!node.isDynamicReturnType()) {
            addClassNodesAndGenericsTypes(node.getReturnType());
        }
        for (Parameter para : node.getParameters()) {
            if (!para.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(para.getType());
            }
        }
        addGenericsType(node.getGenericsTypes());
    }

    @Override
    public void visitClassExpression(ClassExpression expression) {
        super.visitClassExpression(expression);
        addClassNode(expression.getType());
    }

    @Override
    public void visitAnnotations(AnnotatedNode node) {
        super.visitAnnotations(node);
        for (AnnotationNode annotationNode : node.getAnnotations()) {
            if (ReadOnlyASTNode.isInvisible(annotationNode)) {
                continue;
            }
            addClassNode(annotationNode.getClassNode());
        }
    }

    @Override
    public void visitConstructorCallExpression(ConstructorCallExpression call) {
        super.visitConstructorCallExpression(call);
        addClassNodesAndGenericsTypes(call.getType());
    }

    @Override
    public void visitVariableExpression(VariableExpression expression) {
        // The inherited visit is not called here; only the declared origin type of a typed
        // variable is recorded.
        if (!expression.isDynamicTyped()) {
            addClassNodesAndGenericsTypes(expression.getOriginType());
        }
    }

    @Override
    public void visitArrayExpression(ArrayExpression expression) {
        super.visitArrayExpression(expression);
        addClassNodesAndGenericsTypes(expression.getType());
    }

    @Override
    public void visitCastExpression(CastExpression expression) {
        super.visitCastExpression(expression);
        addClassNodesAndGenericsTypes(expression.getType());
    }

    @Override
    public void visitCatchStatement(CatchStatement statement) {
        super.visitCatchStatement(statement);
        addClassNodesAndGenericsTypes(statement.getExceptionType());
    }

    @Override
    public void visitForLoop(ForStatement forLoop) {
        super.visitForLoop(forLoop);
        addClassNodesAndGenericsTypes(forLoop.getVariableType());
    }

    @Override
    public void visitMethodCallExpression(MethodCallExpression call) {
        super.visitMethodCallExpression(call);
        Expression expression = call.getObjectExpression();
        // The receiver's type is copied through ClassNodeRedirector under the same qualified name.
        // For example, a receiver of type java.util.List becomes a new node named java.util.List,
        // so the source position set next can point at the receiver without changing the shared
        // type node.
        ClassNode classNode = ClassNodeRedirector.redirect(expression.getType(), expression.getType().getNameWithoutPackage());
        classNode.setSourcePosition(expression);
        addClassNodesAndGenericsTypes(classNode);
    }

    @Override
    public void visitClosureExpression(ClosureExpression expression) {
        super.visitClosureExpression(expression);
        for (Parameter parameter : expression.getParameters()) {
            if (!parameter.isDynamicTyped()) {
                addClassNodesAndGenericsTypes(parameter.getType());
            }
        }
    }

    private void addClassNode(ClassNode node) {
        // getTypeClass is asked only of resolved nodes, since Groovy's getTypeClass fails on a
        // node with no class set; primitives such as int are not recorded.
        if (node.isResolved() && node.getTypeClass().isPrimitive()) {
            return;
        }
        if (ReadOnlyASTNode.isInvisible(node)) {
            return;
        }
        ReadOnlyClassNode readOnlyClassNode = ReadOnlyClassNode.of(node);
        if (!filter.test(readOnlyClassNode)) {
            return;
        }
        classesUsage.add(readOnlyClassNode);
    }

    /**
     * Concrete type arguments are recorded and their own arguments walked; placeholders and
     * wildcards add only their bounds that are not placeholders themselves. Example: for
     * Map<String, ? extends Number>, String is recorded and then Number through the wildcard's
     * upper bound. For <T extends Comparable<T>>, Comparable is recorded and T is skipped. A null
     * array adds nothing.
     */
    private void addGenericsType(GenericsType... genericsTypes) {
        if (genericsTypes == null) {
            return;
        }
        for (GenericsType genericsType : genericsTypes) {
            if (!genericsType.isPlaceholder() && !genericsType.isWildcard()) {
                addClassNode(genericsType.getType());
                addGenericsType(genericsType.getType().getGenericsTypes());
                continue;
            }
            ClassNode lowerBound = genericsType.getLowerBound();
            if (lowerBound != null && !lowerBound.isGenericsPlaceHolder()) {
                addClassNode(lowerBound);
                addGenericsType(lowerBound.getGenericsTypes());
            }
            ClassNode[] upperBounds = genericsType.getUpperBounds();
            if (upperBounds == null) {
                continue;
            }
            for (ClassNode upperBound : upperBounds) {
                if (!upperBound.isGenericsPlaceHolder()) {
                    addClassNode(upperBound);
                    addGenericsType(upperBound.getGenericsTypes());
                }
            }
        }
    }

    private void addClassNodesAndGenericsTypes(ClassNode... nodes) {
        for (ClassNode node : nodes) {
            // Placeholder types are skipped. Other nodes are first reduced to their element type,
            // e.g. String[][] becomes String, and then its generic arguments are walked.
            if (node.isGenericsPlaceHolder()) {
                continue;
            }
            ClassNode raw = getRawType(node);
            addClassNode(raw);
            addGenericsType(raw.getGenericsTypes());
        }
    }

    private static ClassNode getRawType(ClassNode node) {
        // Unwraps one array dimension per pass until a non-array node remains.
        while (node.isArray()) {
            node = node.getComponentType();
        }
        return node;
    }
}
