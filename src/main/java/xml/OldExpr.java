package xml;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * An {@code <oldExpr>} group: the expressions of one method (or of the class alone when
 * methodName is absent), with the Java source folder they are read in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OldExpr {

  @XmlAttribute
  private String path;

  @XmlAttribute
  private String target;

  @XmlAttribute
  private String methodName;

  @XmlElement(name = "oexpr")
  private List<OExpr> oexprs = new ArrayList<OExpr>();

  public String getPath() {
    return path;
  }

  public String getTarget() {
    return target;
  }

  public String getMethodName() {
    return methodName;
  }

  public List<OExpr> getOexprs() {
    return oexprs;
  }
}
