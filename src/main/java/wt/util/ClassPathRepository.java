package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public final class ClassPathRepository {

   private ClassPathRepository() {
   }

   public static Object getSerializedObject(String className, String extension) throws IOException, ClassNotFoundException {
      String resource = className.replace('.', '/') + '.' + extension;
      InputStream in = WTContext.getResourceLoader().getResourceAsStream(resource);
      if (in == null)
         return null;
      try (ObjectInputStream ois = new ObjectInputStream(in)) {
         return ois.readObject();
      }
   }
}
