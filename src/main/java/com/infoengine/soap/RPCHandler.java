package com.infoengine.soap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import com.infoengine.object.factory.Group;

public class RPCHandler {

   public static final String SIGNATURE = "com.infoengine.soap.rpc.signature";

   /** Adds the SHA-256 digest of the parameters, in the map's order, under SIGNATURE, for the receiver to check. */
   public static void signInput(Map parms) throws NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      for (Iterator i = parms.entrySet().iterator(); i.hasNext();) {
         Map.Entry entry = (Map.Entry) i.next();
         if (SIGNATURE.equals(entry.getKey()))
            continue;
         digest.update(String.valueOf(entry.getKey()).getBytes(StandardCharsets.UTF_8));
         Object value = entry.getValue();
         Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
         for (Object item : values) {
            digest.update((byte) '=');
            digest.update(text(item).getBytes(StandardCharsets.UTF_8));
         }
         digest.update((byte) '\n');
      }
      parms.put(SIGNATURE, Base64.getEncoder().encodeToString(digest.digest()));
   }

   private static String text(Object value) {
      if (!(value instanceof Group))
         return String.valueOf(value);
      StringWriter out = new StringWriter();
      ((Group) value).toXML(new PrintWriter(out), false, true);
      return out.toString();
   }
}
