package wt.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Vector;

public class LocalizedResource {

   private final String path;
   private final String[] alternates;
   private String resourceName;
   private Locale locale;
   private InputStream input;
   private static boolean debug;

   public LocalizedResource(String path) {
      this(path, new String[0]);
   }

   public LocalizedResource(String path, String[] alternates) {
      this.path = path;
      this.alternates = alternates;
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

   public void init() throws WTException {
      init(Locale.getDefault());
   }

   public void init(Locale theLocale) throws WTException {
      Vector preferences = new Vector();
      preferences.addElement(theLocale);
      init(preferences);
   }

   public void init(Vector preferences) throws WTException {
      closeInputStream();
      resourceName = null;
      locale = null;
      for (int i = 0; preferences != null && i < preferences.size() && resourceName == null; i++)
         find(toLocale(preferences.elementAt(i)), false);
      if (resourceName == null)
         find(Locale.getDefault(), false);
      if (resourceName == null) {
         find(null, true);
         Locale preferred = (preferences == null || preferences.isEmpty()) ? null : toLocale(preferences.elementAt(0));
         locale = (preferred != null) ? preferred : Locale.getDefault();
      }
      if (resourceName == null)
         throw new WTException(new FileNotFoundException(path));
      if (debug)
         System.out.println("LocalizedResource: " + path + " -> " + resourceName + " (" + locale + ")");
   }

   private void find(Locale theLocale, boolean base) {
      String suffix = (theLocale == null) ? "" : theLocale.toString();
      if (suffix.length() == 0 && !base)
         return;
      int slash = path.lastIndexOf('/');
      int dot = path.indexOf('.', slash + 1);
      String stem = (dot < 0) ? path : path.substring(0, dot);
      String[] extensions = new String[alternates.length + 1];
      extensions[0] = (dot < 0) ? "" : path.substring(dot);
      System.arraycopy(alternates, 0, extensions, 1, alternates.length);
      ClassLoader loader = WTContext.getResourceLoader();
      while (true) {
         for (int i = 0; i < extensions.length; i++) {
            String name = (suffix.length() == 0) ? stem + extensions[i] : stem + '_' + suffix + extensions[i];
            if (loader.getResource(name) != null) {
               resourceName = name;
               locale = (suffix.length() == 0) ? null : localeOf(suffix);
               return;
            }
         }
         if (suffix.length() == 0 || (!base && suffix.indexOf('_') < 0))
            return;
         suffix = (suffix.indexOf('_') < 0) ? "" : WTStringUtilities.trimTail(suffix, '_');
      }
   }

   private static Locale toLocale(Object preference) {
      if (preference == null || preference instanceof Locale)
         return (Locale) preference;
      String s = preference.toString().trim().replace('-', '_');
      return (s.length() == 0) ? null : localeOf(s);
   }

   private static Locale localeOf(String suffix) {
      String[] parts = suffix.split("_", 3);
      return new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
   }

   public String getResourceName() {
      return resourceName;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale theLocale) {
      locale = theLocale;
   }

   public static void setDebug(boolean debug) {
      LocalizedResource.debug = debug;
   }

   public InputStream getInputStream() throws WTException {
      if (resourceName == null)
         init();
      if (input == null)
         input = WTContext.getResourceLoader().getResourceAsStream(resourceName);
      if (input == null)
         throw new WTException(new FileNotFoundException(resourceName));
      return input;
   }

   public void closeInputStream() {
      if (input != null) {
         try {
            input.close();
         }
         catch (IOException e) {
         }
         input = null;
      }
   }
}
