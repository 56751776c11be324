/* Stand-in for the maker's annotation customizer library: a small working replacement that documents Spring web classes written in Groovy for Swagger. */
package com.toro.annotation.customizer;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.groovy.ast.AnnotatedNode;
import org.codehaus.groovy.ast.AnnotationNode;
import org.codehaus.groovy.ast.ClassHelper;
import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.MethodNode;
import org.codehaus.groovy.ast.expr.ConstantExpression;
import org.codehaus.groovy.classgen.GeneratorContext;
import org.codehaus.groovy.control.CompilePhase;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.control.customizers.CompilationCustomizer;

/**
 * Gives Swagger's annotations to Spring web classes written in Groovy, so that Swagger lists them: a class
 * that is a controller or has request-mapped methods gets {@code @Api} (named after the class), and each
 * request-mapped method gets {@code @ApiOperation} (named after the method). Annotations already written
 * are kept. A Groovydoc kept by {@link GroovyDocumentedCompilationCustomizer} becomes the description.
 */
public class SwaggerSpringCompilationCustomizer extends CompilationCustomizer {

    private static final String WEB_ANNOTATIONS = "org.springframework.web.bind.annotation.";
    private static final Set<String> CONTROLLERS = new HashSet<>(Arrays.asList(
            WEB_ANNOTATIONS + "RestController",
            "org.springframework.stereotype.Controller"));
    private static final Set<String> MAPPINGS = new HashSet<>(Arrays.asList(
            WEB_ANNOTATIONS + "RequestMapping",
            WEB_ANNOTATIONS + "GetMapping",
            WEB_ANNOTATIONS + "PostMapping",
            WEB_ANNOTATIONS + "PutMapping",
            WEB_ANNOTATIONS + "PatchMapping",
            WEB_ANNOTATIONS + "DeleteMapping"));

    private static final ClassNode API = ClassHelper.make(Api.class);
    private static final ClassNode API_OPERATION = ClassHelper.make(ApiOperation.class);

    public SwaggerSpringCompilationCustomizer() {
        // annotation types are resolved by then
        super(CompilePhase.SEMANTIC_ANALYSIS);
    }

    @Override
    public void call(SourceUnit source, GeneratorContext context, ClassNode classNode) {
        if (classNode.isScript() || classNode.isInterface()) {
            return;
        }

        boolean web = hasAny(classNode, CONTROLLERS) || hasAny(classNode, MAPPINGS);
        for (MethodNode method : classNode.getMethods()) {
            if (hasAny(method, MAPPINGS)) {
                web = true;
                if (!has(method, API_OPERATION)) {
                    AnnotationNode operation = new AnnotationNode(API_OPERATION);
                    operation.addMember("value", new ConstantExpression(method.getName()));
                    addDoc(operation, "notes", method);
                    method.addAnnotation(operation);
                }
            }
        }

        if (web && !has(classNode, API)) {
            AnnotationNode api = new AnnotationNode(API);
            api.addMember("value", new ConstantExpression(classNode.getNameWithoutPackage()));
            addDoc(api, "description", classNode);
            classNode.addAnnotation(api);
        }
    }

    private static void addDoc(AnnotationNode annotation, String member, AnnotatedNode node) {
        Object doc = node.getNodeMetaData(GroovyDocumentedCompilationCustomizer.GROOVYDOC);
        if (doc != null) {
            annotation.addMember(member, new ConstantExpression(doc.toString()));
        }
    }

    private static boolean has(AnnotatedNode node, ClassNode annotation) {
        return !node.getAnnotations(annotation).isEmpty();
    }

    private static boolean hasAny(AnnotatedNode node, Set<String> annotationNames) {
        List<AnnotationNode> annotations = node.getAnnotations();
        for (AnnotationNode annotation : annotations) {
            if (annotationNames.contains(annotation.getClassNode().getName())) {
                return true;
            }
        }
        return false;
    }
}
