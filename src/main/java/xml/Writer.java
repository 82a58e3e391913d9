package xml;

import java.io.File;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

/**
 * Writes a {@link Result} to a file in the format that {@link Reader} reads.
 */
public class Writer {

  public static void write(Result result, File file) throws JAXBException {
    Marshaller marshaller = JAXBContext.newInstance(Result.class).createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
    marshaller.marshal(result, file);
  }
}
