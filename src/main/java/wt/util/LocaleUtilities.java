package wt.util;

import java.io.IOException;
import java.util.Locale;

public final class LocaleUtilities {

   private static final String DEFAULT_ENCODING_PROPERTY = "wt.template.encoding";
   private static final String DEFAULT_ENCODING = "UTF-8";

   private LocaleUtilities() {
   }

   public static Locale makeLocale(String s) {
      if (s == null || s.length() == 0)
         return Locale.getDefault();
      String[] parts = s.split("[_-]", 3);
      return makeLocale(parts, 0);
   }

   public static Locale makeLocale(String[] parts, int start) {
      String language = (parts.length > start) ? parts[start] : "";
      String country = (parts.length > start + 1) ? parts[start + 1] : "";
      String variant = (parts.length > start + 2) ? parts[start + 2] : "";
      return new Locale(language, country, variant);
   }

   public static String toString(Locale locale) {
      return (locale == null) ? "" : locale.toString();
   }

   public static String getEncoding(Locale locale) {
      return getEncoding(DEFAULT_ENCODING_PROPERTY, locale);
   }

   public static String getEncoding(String property, Locale locale) {
      String encoding = getEncodingNoDefault(property, locale);
      return (encoding == null || encoding.length() == 0) ? DEFAULT_ENCODING : encoding;
   }

   public static String getEncoding(String property, String locale) {
      String encoding = getEncodingNoDefault(property, locale);
      return (encoding == null || encoding.length() == 0) ? DEFAULT_ENCODING : encoding;
   }

   public static String getEncodingNoDefault(String property, Locale locale) {
      return getEncodingNoDefault(property, (locale == null) ? null : locale.toString());
   }

   public static String getEncodingNoDefault(String property, String locale) {
      WTProperties props;
      try {
         props = WTProperties.getLocalProperties();
      } catch (IOException e) {
         throw new WTRuntimeException(e);
      }
      for (String l = locale; l != null && l.length() > 0; l = (l.indexOf('_') < 0) ? null : WTStringUtilities.trimTail(l, '_')) {
         String value = props.getProperty(property + "." + l);
         if (value != null)
            return value.trim();
      }
      String value = props.getProperty(property);
      return (value == null) ? null : value.trim();
   }
}
