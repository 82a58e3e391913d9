package xml;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * An {@code <oexpr>}: a Java expression and its static type, "" while not yet inferred.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OExpr {

  @XmlAttribute
  private String expr;

  @XmlAttribute
  private String type = "";

  public String getExpr() {
    return expr;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
