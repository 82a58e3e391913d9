/*
 * Tests JavaExpressionReader against the sample sources. run and main read sample.xml and write
 * tmp2.xml into a fresh temporary directory, and typesIn reads that file back through Reader as
 * "expr=type" strings in file order. Bad arguments, a missing input file and a source path that
 * cannot be loaded must each throw and leave no tmp2.xml behind. The last test calls the
 * constructor and getKeYJavaTypeForExpression directly, and stdout captures console output by
 * swapping System.out for the length of one call.
 */
package main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import de.uka.ilkd.key.proof.init.ProofInputException;
import xml.OExpr;
import xml.OldExpr;
import xml.Reader;

// By name, so that run is called directly before main has ever run in this JVM.
@TestMethodOrder(MethodOrderer.MethodName.class)
class JavaExpressionReaderTest {

  private static final String SAMPLE = "src/test/resources/sample.xml";

  /**
   * One entry per oexpr in file order. "amount=long" differs from the int declared in Account and
   * is absent from the verbose list at 191, so it is a type that was given and kept, not inferred.
   */
  private static final List<String> SAMPLE_TYPES = List.of("balance=int", "note.length()=int", "memo=String",
      "amount + 1=int", "amount=long", "balance +=Type_inference_failure.", "isOpen()=boolean", "note=String");

  /**
   * JUnit creates a new directory for each test, so the tmp2.xml checks at 201 and 211 never see a
   * file left by an earlier test.
   */
  @TempDir
  Path workspace;

  @Test
  void a_runInfersEmptyTypesAndKeepsGivenOnes() throws Exception {
    JavaExpressionReader.run(new String[] {SAMPLE, workspace.toString()});
    assertEquals(SAMPLE_TYPES, typesIn(workspace.resolve("tmp2.xml").toFile()));
  }

  @Test
  void b_mainVerbosePrintsEachInferredExpression() throws Throwable {
    String out = stdout(() -> JavaExpressionReader.main(new String[] {"-v", SAMPLE, workspace.toString()}));
    List<String> checked = new ArrayList<String>();
    for (String line : out.split("\n"))
      if (line.startsWith("Checking type of expression: ")) checked.add(line.substring(29));
    // Seven names for eight expressions, because "amount" already had a type and is not checked
    // again.
    assertEquals(List.of("balance", "note.length()", "memo", "amount + 1", "balance +", "isOpen()", "note"), checked);
    assertEquals(SAMPLE_TYPES, typesIn(workspace.resolve("tmp2.xml").toFile()));
  }

  @Test
  void c_wrongUseWritesNothing() {
    assertEquals("Wrong parameters used.", assertThrows(RuntimeException.class,
        () -> JavaExpressionReader.run(new String[] {"-x", SAMPLE, workspace.toString()})).getMessage());
    assertEquals("The file \"missing.xml\" does not exist.", assertThrows(RuntimeException.class,
        () -> JavaExpressionReader.run(new String[] {"missing.xml", workspace.toString()})).getMessage());
    assertFalse(Files.exists(workspace.resolve("tmp2.xml")));
  }

  @Test
  void d_javaPathThatCannotBeLoadedStopsTheRun() throws Throwable {
    // The path names a folder that does not exist, so loading the Java sources must fail before
    // anything is written.
    Path input = Files.writeString(workspace.resolve("in.xml"),
        "<result><oldExpr path=\"no/such/dir\" target=\"demo.Account\"><oexpr expr=\"balance\"/></oldExpr></result>");
    String out = stdout(() -> assertThrows(ProofInputException.class,
        () -> JavaExpressionReader.run(new String[] {input.toString(), workspace.toString()})));
    // Exactly two "-1:-1" lines are printed before the exception.
    assertEquals("-1:-1\n-1:-1\n", out);
    assertFalse(Files.exists(workspace.resolve("tmp2.xml")));
  }

  @Test
  void e_publicCallTypesInClassAndMethodContext() throws Exception {
    assertEquals("java.lang.String", reader("demo.Account", "deposit").getKeYJavaTypeForExpression("memo")
        .getJavaType().getFullName());
    // Without a method name, only the class is in scope and the parameter memo cannot be resolved.
    assertThrows(RuntimeException.class, () -> reader("demo.Account", null).getKeYJavaTypeForExpression("memo"));
    assertEquals("Could not find a class named demo.Missing. Please check your path settings.",
        assertThrows(IllegalStateException.class,
            () -> reader("demo.Missing", null).getKeYJavaTypeForExpression("balance")).getMessage());
  }

  private static JavaExpressionReader reader(String className, String methodName) {
    return new JavaExpressionReader("src/test/resources/sample", new LinkedList<File>(), new File("jre"), className,
        methodName);
  }

  private static List<String> typesIn(File file) throws Exception {
    List<String> types = new ArrayList<String>();
    for (OldExpr old : Reader.load(file).getOldExpr())
      for (OExpr oe : old.getOexprs())
        types.add(oe.getExpr() + "=" + oe.getType());
    return types;
  }

  private static String stdout(Executable action) throws Throwable {
    PrintStream original = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // Autoflush makes sure every println reaches the buffer, and the finally block restores
    // System.out even when the action throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      action.execute();
    } finally {
      System.setOut(original);
    }
    return buffer.toString();
  }
}
