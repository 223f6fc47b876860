package wt.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public final class BootUtilities {

   private static final String BOOT_PROPERTIES = "wt/boot/boot.properties";

   private BootUtilities() {
   }

   public static URL findLocalBootProperties() {
      ClassLoader loader = BootUtilities.class.getClassLoader();
      return (loader == null) ? ClassLoader.getSystemResource(BOOT_PROPERTIES) : loader.getResource(BOOT_PROPERTIES);
   }

   public static Properties getLocalBootProperties() {
      Properties props = new Properties();
      URL url = findLocalBootProperties();
      if (url != null) {
         try (InputStream in = url.openStream()) {
            props.load(in);
         }
         catch (IOException e) {
            props.clear();
         }
      }
      return props;
   }
}
