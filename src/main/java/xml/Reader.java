package xml;

import java.io.File;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

/**
 * Reads an expression file into a {@link Result}.
 */
public class Reader {

  public static Result load(File file) throws JAXBException {
    return (Result) JAXBContext.newInstance(Result.class).createUnmarshaller().unmarshal(file);
  }
}
