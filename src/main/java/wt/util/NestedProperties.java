package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class NestedProperties extends WTProperties {

   static final long serialVersionUID = 1;

   private NestedProperties() {
      super(null);
   }

   public static void addProperties(String resourceName) throws IOException {
      InputStream in = WTContext.getResourceLoader().getResourceAsStream(resourceName);
      if (in == null)
         return;
      Properties nested = new Properties();
      try {
         nested.load(in);
      } finally {
         in.close();
      }
      WTProperties local = getLocalProperties();
      for (String key : nested.stringPropertyNames())
         local.setProperty(key, nested.getProperty(key));
   }
}
