package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class InstalledProperties {

   private static final String RESOURCE = "installed.properties";

   private static Properties installed;

   private InstalledProperties() {
   }

   private static synchronized Properties getInstalled() {
      if (installed == null) {
         Properties props = new Properties();
         try (InputStream in = WTContext.getResourceLoader().getResourceAsStream(RESOURCE)) {
            if (in != null)
               props.load(in);
         } catch (IOException e) {
            throw new WTRuntimeException(e);
         }
         installed = props;
      }
      return installed;
   }

   public static boolean isInstalled(String name) {
      String value = getInstalled().getProperty(name);
      return value != null && !"false".equalsIgnoreCase(value.trim());
   }

   public static boolean isSolutionInstalled() {
      for (String name : getInstalled().stringPropertyNames())
         if (isInstalled(name))
            return true;
      return false;
   }
}
