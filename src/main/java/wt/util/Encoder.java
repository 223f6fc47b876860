package wt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

public final class Encoder {

   private static final ObjectInputFilter DECODE_FILTER = ObjectInputFilter.Config.createFilter("wt.**;java.lang.*;java.util.*;java.sql.Timestamp;!*");

   private Encoder() {
   }

   public static String encode(Serializable object) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(object);
      }
      return Base64.getUrlEncoder().encodeToString(bytes.toByteArray());
   }

   public static Serializable decode(String encoded) throws IOException, ClassNotFoundException {
      byte[] bytes;
      try {
         bytes = Base64.getUrlDecoder().decode(encoded);
      } catch (IllegalArgumentException e) {
         throw new IOException(e);
      }
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
         in.setObjectInputFilter(DECODE_FILTER);
         return (Serializable) in.readObject();
      }
   }
}
