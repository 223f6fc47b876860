package wt.util;

import java.io.InputStream;
import java.util.Locale;

public class LocalizedResource {

   private final String path;

   public LocalizedResource(String path) {
      this.path = path;
   }

   public InputStream openResource(Locale locale) {
      int slash = path.lastIndexOf('/');
      int dot = path.indexOf('.', slash + 1);
      String base = (dot < 0) ? path : path.substring(0, dot);
      String extension = (dot < 0) ? "" : path.substring(dot);
      String suffix = (locale == null) ? "" : locale.toString();
      ClassLoader loader = WTContext.getResourceLoader();
      while (true) {
         String name = (suffix.length() == 0) ? base + extension : base + '_' + suffix + extension;
         InputStream in = loader.getResourceAsStream(name);
         if (in != null || suffix.length() == 0)
            return in;
         suffix = (suffix.indexOf('_') < 0) ? "" : WTStringUtilities.trimTail(suffix, '_');
      }
   }
}
