package wt.util;

import java.io.IOException;
import java.util.Properties;

public class WTSystemProperties extends Properties {

   static final long serialVersionUID = 1;

   private static final ThreadLocal<Boolean> lookingUp = new ThreadLocal<Boolean>();

   private WTSystemProperties(Properties system) {
      super();
      putAll(system);
   }

   public static synchronized void install() {
      Properties current = System.getProperties();
      if (!(current instanceof WTSystemProperties))
         System.setProperties(new WTSystemProperties(current));
   }

   public String getProperty(String key) {
      String value = super.getProperty(key);
      if (value != null || lookingUp.get() != null)
         return value;
      lookingUp.set(Boolean.TRUE);
      try {
         return WTProperties.getLocalProperties().getProperty(key);
      } catch (IOException e) {
         return null;
      } finally {
         lookingUp.remove();
      }
   }
}
