package main;

import de.uka.ilkd.key.java.Expression;
import de.uka.ilkd.key.java.JavaInfo;
import de.uka.ilkd.key.java.Position;
import de.uka.ilkd.key.java.Recoder2KeY;
import de.uka.ilkd.key.java.Services;
import de.uka.ilkd.key.java.StatementBlock;
import de.uka.ilkd.key.java.abstraction.KeYJavaType;
import de.uka.ilkd.key.java.declaration.LocalVariableDeclaration;
import de.uka.ilkd.key.java.declaration.ParameterDeclaration;
import de.uka.ilkd.key.java.expression.operator.Conditional;
import de.uka.ilkd.key.java.expression.operator.Equals;
import de.uka.ilkd.key.java.reference.ExecutionContext;
import de.uka.ilkd.key.java.reference.TypeRef;
import de.uka.ilkd.key.java.statement.MethodFrame;
import de.uka.ilkd.key.logic.JavaBlock;
import de.uka.ilkd.key.logic.NamespaceSet;
import de.uka.ilkd.key.logic.ProgramElementName;
import de.uka.ilkd.key.logic.op.IProgramMethod;
import de.uka.ilkd.key.logic.op.LocationVariable;
import de.uka.ilkd.key.parser.Location;
import de.uka.ilkd.key.proof.init.InitConfig;
import de.uka.ilkd.key.proof.init.JavaProfile;
import de.uka.ilkd.key.proof.init.ProblemInitializer;
import de.uka.ilkd.key.proof.init.ProofInputException;
import de.uka.ilkd.key.proof.io.AbstractEnvInput;
import de.uka.ilkd.key.speclang.PositionedString;
import de.uka.ilkd.key.util.ExceptionTools;

import java.io.File;
import java.net.MalformedURLException;
import java.util.LinkedList;
import java.util.List;

import org.key_project.util.collection.DefaultImmutableSet;
import org.key_project.util.collection.ImmutableList;
import org.key_project.util.collection.ImmutableSet;

import xml.OExpr;
import xml.OldExpr;
import xml.Reader;
import xml.Result;
import xml.Writer;

public class JavaExpressionReader {

  private final String javaPath;

  private final List<File> classPath;

  private final File bootClassPath;

  private final String classContext;

  private final String methodContext;
  
  // run reads this to locate the boot class path.
  private static String workingDirectory = System.getProperty("user.dir");

  public JavaExpressionReader(String javaPath, List<File> classPath,
      File bootClassPath, String classContext, String methodContext) {
    this.javaPath = javaPath;
    this.classPath = classPath;
    this.bootClassPath = bootClassPath;
    this.classContext = classContext;
    this.methodContext = methodContext;
  }

  /**
   * Returns the KeYJavaType of the expression stored in a string. If expression is composed by an invalid sequence of operands/operators an plausible
   * runtime excpetion is thrown.
   * 
   * @param expressionToRead
   *          the expression represented by a string.
   * @return the KeYJavaType of the expression stored in the string.
   * @throws ProofInputException 
   */
  public KeYJavaType getKeYJavaTypeForExpression(String expressionToRead) throws ProofInputException {
    InitConfig ic = getInitConfig();
    Services services = ic.getServices();
    JavaInfo javaInfo = services.getJavaInfo();
    KeYJavaType classContextKJT = javaInfo.getKeYJavaType(classContext);

    if (classContextKJT == null) throw new IllegalStateException("Could not find a class named " + classContext + ". Please check your path settings.");

    // 'self' is synthesized with the type of the context class.
    LocationVariable self = new LocationVariable(new ProgramElementName("self" + "$1"), classContextKJT);
    IProgramMethod method = null;

    if (methodContext != null) {
      ImmutableList<IProgramMethod> allMethods = javaInfo.getAllProgramMethods(classContextKJT);
      for (IProgramMethod m : allMethods) {
        // Methods are matched by full name only, so with overloads the first match is used.
        if (m.getFullName().equals(methodContext)) {
          method = m;
          break;
        }
      }
    }

    // dummy method
    String methodSignature = "m()";

    if (method != null) {
      String arguments = "";
      for (int i = 0; i < method.getParameters().size(); i++) {
        // Parameter sorts are joined by commas, so two parameters give "name(A,B)" and none give
        // "name()".
        arguments += method.getParameterType(i).getSort().toString();
        if (i != method.getParameters().size() - 1) arguments += ",";
      }
      methodSignature = method.getFullName() + "(" + arguments + ")";
    }

    String methodFrameHeader = "method-frame(source=" + methodSignature + "@" + classContext + ")";

    // Need to include a dummy statement to let the reader know what is the correct type of the expression to be read.
    String methodFrame = methodFrameHeader + "{  boolean b = " + expressionToRead + " == " + expressionToRead + " ? true : false; }";

    // Self and the parameters are added to the copy, not to the namespace set held by services.
    NamespaceSet nss = services.getNamespaces().copy();
    nss.programVariables().add(self);
    // Makes the method's parameter names usable inside the expression.
    if (method != null)
      for (ParameterDeclaration param : method.getParameters())
        nss.programVariables().add(param.getVariableSpecification().getProgramVariable());
    
    Recoder2KeY r2k = new Recoder2KeY(services, nss);
    JavaBlock parsedBlock = r2k.readBlockWithProgramVariables(nss.programVariables(), "{" + methodFrame + "}");
    
    Expression e = extractExpression(parsedBlock);
    return e.getKeYJavaType(ic.getServices(), new ExecutionContext(new TypeRef(classContextKJT), null, null));
  }

  /**
   * Grabs the expression in KeY Syntax from the parsedBlock. The expression is the left operand of the equality in the conditional
   * initializer of the variable declared in the first statement of the method-frame.
   * 
   * @param parsedBlock the parsed block containing the method-frame.
   * @return the extracted expression.
   */
  private Expression extractExpression(JavaBlock parsedBlock) {
    // Each cast follows the fixed shape built in getKeYJavaTypeForExpression: a block holding one
    // method-frame, whose first statement declares b with a conditional whose condition is an
    // Equals.
    StatementBlock blockAST = (StatementBlock) parsedBlock.program();
    MethodFrame methodFrameAsAST = (MethodFrame) blockAST.getBody().get(0);
    LocalVariableDeclaration localVariableDeclarationOfBooleanVariableB = (LocalVariableDeclaration) methodFrameAsAST.getBody().getStatementAt(0);
    Conditional initializerOfVariableB = (Conditional) localVariableDeclarationOfBooleanVariableB.getVariableSpecifications().get(0).getInitializer();
    return ((Equals) initializerOfVariableB.getExpressionAt(0)).getExpressionAt(0);
  }

  /**
   * Returns an InitConfig containing all loaded JavaTypes specified by the classPaths and bootClassPath.
   * 
   * @return the prepared InitConfig.
   * @throws ProofInputException 
   */
  private InitConfig getInitConfig() throws ProofInputException {
    MyEnvInput env = new MyEnvInput("testExprReader", javaPath, classPath, bootClassPath);
    ProblemInitializer pi = new ProblemInitializer(env.getProfile());
    return pi.prepare(env);
  }

  /**
   * Creates an environment for loading Java files.
   */
  private class MyEnvInput extends AbstractEnvInput {

    public MyEnvInput(String name, String javaPath, List<File> classPath, File bootClassPath) {
      super(name, javaPath, classPath, bootClassPath, JavaProfile.getDefaultInstance(), new LinkedList<File>());
    }

    /**
     * Contributes no specifications; only the Java sources are loaded.
     */
    public ImmutableSet<PositionedString> read() throws ProofInputException {
      return DefaultImmutableSet.nil();
    }
    
    public File getInitialFile() {
      return null;
    }	       
  }

  public static void main(String[] args) throws ProofInputException {
	  
    try {
    	
    	JavaExpressionReader.run(args);
    	
    } catch (Exception e) {
    	
    	e.printStackTrace();
    }
    
  }

  public static void run(String[] args) throws Exception {

	// Exactly two or three arguments are expected; more than three returns without doing anything.
	if (args.length > 3) return;
	
    String bootClassPath = workingDirectory + "/jre";
    String flag = null;
    String xmlTmpPath = null;
    String workspacePath = null;
    String classFilesPath = null;
    
    // The three-argument form is accepted only with "-v" first; a non-null flag turns on the
    // progress output in inferTypes.
    if (args.length == 3) {
    	if (!args[0].equals("-v")) throw new RuntimeException("Wrong parameters used.");
    	flag = args[0];
    	xmlTmpPath = args[1];
    	workspacePath = args[2];
    	classFilesPath = workspacePath + "/workspace/files/";
    } else {
    	xmlTmpPath = args[0];
    	workspacePath = args[1];
    	classFilesPath = workspacePath + "/workspace/files/";
    }
    
    File file = new File(xmlTmpPath);
    File saveMem;
    if (xmlTmpPath.charAt(xmlTmpPath.length() - 1) == '/') {
    	saveMem = new File(workspacePath + "tmp2.xml");
    } else {
    	saveMem = new File(workspacePath + "/tmp2.xml");
    }
    
    if (!file.exists()) throw new RuntimeException("The file \"" + file + "\" does not exist.");

    Result result = Reader.load(file);
    
    // A ProofInputException (a Java path that KeY cannot load) is reported as line:column and
    // aborts the run, so no result file is written.
    try {
		for (OldExpr old : result.getOldExpr()) {
	    	inferTypes(old, classFilesPath, flag, bootClassPath);
		}
	} catch (ProofInputException pie) {
		System.out.println(location(pie));
		throw pie;
	}
    
    Writer.write(result, saveMem);
  
  }
  
  /**
   * Returns the position of a ProofInputException as line:column, or -1:-1 where KeY gives none.
   */
  private static String location(ProofInputException pie) throws MalformedURLException {
    Location location = ExceptionTools.getLocation(pie);
    Position position = location == null ? Position.UNDEFINED : location.getPosition();
    return position.line() + ":" + position.column();
  }

  public static void inferTypes(OldExpr oldExpr, String path, String flag, String bootClassPath) throws Exception {
	  // One reader is built per OldExpr, but every lookup calls getInitConfig, so the Java sources
	  // are loaded again for each expression.
	  JavaExpressionReader jer = new JavaExpressionReader(
              oldExpr.getPath(),
              new LinkedList<File>(),
              new File(bootClassPath), //-bootCP
              oldExpr.getTarget(), oldExpr.getMethodName()
              );
	  
      String type = null;
	  for (OExpr oe : oldExpr.getOexprs()) {
		  // Only expressions with an empty type are inferred; types already present are kept.
		  if (oe.getType().equals("")) {
		      if (flag != null) System.out.println("Checking type of expression: " + oe.getExpr());
		      // Reset so that a type from an earlier expression cannot hide a failure on this one.
		      type = null;
		      try {
				  type = jer.getKeYJavaTypeForExpression(oe.getExpr()).getJavaType().getFullName();
				  // Keeps only the simple name, e.g. "java.lang.String" becomes "String"; a name
				  // without dots stays unchanged.
				  String[] aux = type.split("\\.");
				  oe.setType(aux[aux.length - 1]);
			  } catch (ProofInputException pie) {
				  System.out.println(location(pie));
				  throw pie;
			  } catch(RuntimeException e) {	    	
		      }
			  // Runtime exceptions during parsing are swallowed above, so a null type here marks
			  // the failure in the result.
			  if (type == null) {
				  oe.setType("Type_inference_failure.");
			  }
		  }
	  }
  }
}
