package xml;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The root element {@code <result>} of the expression file: the list of {@code <oldExpr>} groups.
 */
@XmlRootElement(name = "result")
@XmlAccessorType(XmlAccessType.FIELD)
public class Result {

  @XmlElement(name = "oldExpr")
  private List<OldExpr> oldExpr = new ArrayList<OldExpr>();

  public List<OldExpr> getOldExpr() {
    return oldExpr;
  }
}
