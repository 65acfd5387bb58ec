package zenvizo.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Java serialization into files.
 */
public class Serialization {

  /** Writes the object with Java serialization into the file. */
  public static void writeObject(Object o, String fileName) throws IOException {
    ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fileName));
    try {
      oos.writeObject(o);
    }
    finally {
      oos.close();
    }
  }
}
