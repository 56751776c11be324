package io.toro.martini.martinipackage;

import io.toro.martini.GroovyCompilerEngine;
import io.toro.martini.ReadOnlyClassNode;
import io.toro.martini.ReadOnlyMethodNode;
import io.toro.martini.ReadOnlyModuleNode;
import io.toro.martini.ReadOnlyPackageNode;
import io.toro.martini.util.FilenameUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Static helpers only. The constructor throws even when called through reflection.
 */
public class GroovyScriptHelper {

  /**
   * split() takes a regex, so the dot is quoted. A bare "." would match every character and yield
   * no package segments.
   */
  private static Pattern DOT_PATTERN = Pattern.compile(Pattern.quote("."));

  private GroovyScriptHelper() {
    throw new AssertionError("Not allowed to instantiate this class");
  }

  /**
   * The script is parsed and validated before compiling, so a script that breaks the naming or
   * folder rules is never compiled.
   */
  @SneakyThrows
  public static void validateThenCompile(GroovyCompilerEngine compilerEngine, Path file,
                                         Path codeHome) throws IOException {
    try (InputStream src = Files.newInputStream(file)) {
      String scriptText = IOUtils.toString(src, StandardCharsets.UTF_8);
      // The file's base name is used as the script name, so "Foo.groovy" compiles as "Foo".
      String scriptName = FilenameUtils.getBaseName(file.toString());
      ReadOnlyModuleNode ast = compilerEngine.resolveAst(scriptName, scriptText, true);
      GroovyScriptHelper.validate(codeHome, file, ast);
      compilerEngine.compile(scriptName, scriptText, codeHome, true);
    }

  }

  /**
   * Validates that the script follows the Groovy policies of:
   * <ul>
   *   <li>That the name of the main class must start with a uppercase character</li>
   *   <li>That the name of the main class must be the same as the file's base name</li>
   *   <li>That the script must be located in the folder that matches the class's package name</li>
   * </ul>
   *
   * @param codeHome the root folder that the package folders are resolved against
   * @param file the groovy file to validate
   * @param ast the module node of the given `file`
   */
  public static void validate(final Path codeHome, Path file, ReadOnlyModuleNode ast) {
    // make sure there is only one class declared in the script
    // we reserve only one class name per Groovy-based script
    List<ReadOnlyClassNode> classNodes = ast.getClasses();
    checkMultipleClassesDeclaration(classNodes, ast.getMainClassName());
    checkMultipleRequestMapping(classNodes);
    ReadOnlyPackageNode packageNode = ast.getPackage();
    ReadOnlyClassNode mainClassNode = ast.getMainClassNode();

    // Plain scripts have no declared main class, so the naming and folder rules below apply only
    // to class-based files.
    if (mainClassNode.isScript()) {
      // don't check for the package if the main class is a script
      return;
    }

    checkIfMainClassNameStartsWithLowerCaseCharacter(mainClassNode);
    checkIfMainClassNameMatchesFileBaseName(mainClassNode, file);

    // A class in the default package may sit in any folder under the code home.
    if (packageNode == null) {
      return;
    }

    Path scriptHome = file.getParent();
    // Each package segment becomes one folder. For example, package "a.b.c" is expected under
    // codeHome/a/b/c.
    Path scriptHomeExpected = codeHome;
    // break apart the package name with a dot into separate paths
    for (String packageDirectoryName : DOT_PATTERN.split(packageNode.getName())) {
      scriptHomeExpected = scriptHomeExpected.resolve(packageDirectoryName);
    }

    // need to verify that the scripts are on the same file system
    if (!scriptHome.getFileSystem().equals(scriptHomeExpected.getFileSystem())) {
      throw new IllegalStateException("Expected script '" + file + "' to be in File System" +
        " '..." + scriptHomeExpected.getFileSystem() + "'" +
        " but actual script is in File System '" + scriptHome.getFileSystem() + "'");
    }

    // endsWith() compares whole name elements, not string suffixes. A folder named "xa/b" does not
    // end with "a/b".
    if (!scriptHome.endsWith(scriptHomeExpected)) {
      String scriptPackageName = mainClassNode.getPackageName();
      // For the error message only, the module's package name is used when the class reports none.
      if (scriptPackageName == null || scriptPackageName.isEmpty()) {
        scriptPackageName = packageNode.getName();
      }

      throw new IllegalStateException("Expected script '" + file + "' to be in the" +
        " '..." + scriptHomeExpected + "' directory" +
        " because declared package" +
        " in script is '" + scriptPackageName +
        "'");
    }
  }

  /**
   * This overload runs only the class-count and request-mapping checks. It needs no file, so no
   * name or folder rules are applied.
   */
  public static void validate(ReadOnlyModuleNode ast) {
    List<ReadOnlyClassNode> classes = ast.getClasses();
    checkMultipleClassesDeclaration(classes, ast.getMainClassName());
    checkMultipleRequestMapping(classes);
  }

  /**
   * Only public, top-level, concrete classes that are neither interfaces nor enums are counted.
   * Zero or one passes. The check throws as soon as a second one is seen.
   */
  private static void checkMultipleClassesDeclaration(List<ReadOnlyClassNode> classes, String mainClassName) {
    int publicTopLevelClassCounter = 0;
    for (ReadOnlyClassNode c: classes) {
      if (Modifier.isPublic(c.getModifiers())
        & c.getOuterClass() == null // top level class
        & !c.isInterface()
        & !Modifier.isAbstract(c.getModifiers())
        & !c.isEnum()) {
        publicTopLevelClassCounter++;
      }
      if (publicTopLevelClassCounter > 1) {
        throw new IllegalArgumentException(String.format("The script '%s' contains" +
          " multiple class declarations", mainClassName));
      }
    }
  }

  private static void checkMultipleRequestMapping(List<ReadOnlyClassNode> classNodes) {
    boolean multipleRequestMapping = classNodes
         .stream()
         .flatMap(x -> x.getMethods().stream())
         .filter(ReadOnlyMethodNode::hasDefaultValue)
         .anyMatch(y -> y.hasAnnotation(RequestMapping.class));
    if (multipleRequestMapping) {
      throw new IllegalStateException("Cannot annotate '" +
        "" + RequestMapping.class.getName() + "' on " +
        "method " +
        "with default parameters. This " +
        "will cause ambiguous mapping.");
    }
  }

  /**
   * Compares the simple class name with the file's base name. "Foo.groovy" must declare "Foo",
   * whatever its package.
   */
  private static void checkIfMainClassNameMatchesFileBaseName(ReadOnlyClassNode mainClassNode, Path script) {
    String expectedMainClassName = FilenameUtils.getBaseName(script.toString());
    if (!mainClassNode.getNameWithoutPackage().equals(expectedMainClassName)) {
      throw new IllegalArgumentException("The main class name '" + mainClassNode.getName() +
        "' is expected to be '" + expectedMainClassName + "' which is the Groovy file's base name");
    }
  }

  /**
   * Only a lowercase first character is rejected. Digits, underscores and other characters pass.
   */
  private static void checkIfMainClassNameStartsWithLowerCaseCharacter(ReadOnlyClassNode mainClassNode) {
    if (Character.isLowerCase(mainClassNode.getNameWithoutPackage().codePointAt(0))) {
      throw new IllegalArgumentException("The main class name '" + mainClassNode.getName() + "' is expected to be " +
        "'" + StringUtils.removeEnd(mainClassNode.getName(), mainClassNode.getNameWithoutPackage())
        + StringUtils.capitalize(mainClassNode.getNameWithoutPackage()) + "' which starts with an uppercase character");
    }
  }
}
