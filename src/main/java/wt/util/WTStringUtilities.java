package wt.util;

public final class WTStringUtilities {

   private WTStringUtilities() {
   }

   public static String tail(String s, char separator) {
      if (s == null)
         return null;
      return s.substring(s.lastIndexOf(separator) + 1);
   }

   public static String tail(String s, String separators) {
      if (s == null)
         return null;
      int last = -1;
      for (int i = 0; i < separators.length(); i++)
         last = Math.max(last, s.lastIndexOf(separators.charAt(i)));
      return s.substring(last + 1);
   }

   public static String trimTail(String s, char separator) {
      if (s == null)
         return null;
      int i = s.lastIndexOf(separator);
      return (i < 0) ? s : s.substring(0, i);
   }

   public static String getterName(String attribute) {
      if (attribute == null || attribute.length() == 0)
         return "get";
      return "get" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
   }

   public static String toConstant(String name) {
      StringBuilder sb = new StringBuilder(name.length() + 8);
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         if (Character.isUpperCase(c) && i > 0 && !Character.isUpperCase(name.charAt(i - 1)) && name.charAt(i - 1) != '_')
            sb.append('_');
         sb.append(Character.toUpperCase(c));
      }
      return sb.toString();
   }

   public static String toDisplayName(String name) {
      StringBuilder sb = new StringBuilder(name.length() + 8);
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         if (i == 0)
            c = Character.toUpperCase(c);
         else if (Character.isUpperCase(c) && !Character.isUpperCase(name.charAt(i - 1)))
            sb.append(' ');
         sb.append(c);
      }
      return sb.toString();
   }

   public static String replace(String s, String target, String replacement) {
      int i = s.indexOf(target);
      if (i < 0 || target.length() == 0)
         return s;
      return s.substring(0, i) + replacement + s.substring(i + target.length());
   }

   public static String replaceAll(String s, String target, String replacement) {
      if (s == null || target.length() == 0)
         return s;
      return s.replace(target, replacement);
   }

   public static String insertEscapeChars(String s) {
      if (s == null)
         return null;
      StringBuilder sb = new StringBuilder(s.length() + 4);
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '\\' || c == '"' || c == '\'')
            sb.append('\\');
         sb.append(c);
      }
      return sb.toString();
   }
}
