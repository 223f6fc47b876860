package wt.util;

import java.nio.charset.StandardCharsets;

public final class HTMLEncoder {

   private HTMLEncoder() {
   }

   public static String encodeForHTMLContent(String s) {
      if (s == null)
         return null;
      StringBuilder sb = new StringBuilder(s.length() + 16);
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '&': sb.append("&amp;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#x27;"); break;
         default: sb.append(c);
         }
      }
      return sb.toString();
   }

   public static String encodeAndFormatForHTMLContent(String s) {
      if (s == null)
         return null;
      return encodeForHTMLContent(s).replace("\r\n", "\n").replace("\n", "<br>");
   }

   public static String encodeAndFormatForHTMLContent(String s, Boolean encodeParagraphs) {
      if (s == null || encodeParagraphs == null || !encodeParagraphs.booleanValue())
         return encodeAndFormatForHTMLContent(s);
      StringBuilder sb = new StringBuilder();
      for (String paragraph : s.replace("\r\n", "\n").split("\n\\s*\n")) {
         if (paragraph.trim().length() > 0)
            sb.append("<p>").append(encodeAndFormatForHTMLContent(paragraph)).append("</p>");
      }
      return sb.toString();
   }

   public static String encodeForHTMLAttribute(String s) {
      if (s == null)
         return null;
      StringBuilder sb = new StringBuilder(s.length() + 16);
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (Character.isLetterOrDigit(c) || c == ',' || c == '.' || c == '-' || c == '_' || c > 0xFF)
            sb.append(c);
         else
            sb.append("&#x").append(Integer.toHexString(c)).append(';');
      }
      return sb.toString();
   }

   public static String encodeURIForHTMLAttribute(String uri) {
      if (uri == null)
         return null;
      StringBuilder sb = new StringBuilder(uri.length() + 16);
      for (byte b : uri.getBytes(StandardCharsets.UTF_8)) {
         char c = (char) (b & 0xFF);
         if (c > 0x20 && c < 0x7F && c != '"' && c != '\'' && c != '<' && c != '>' && c != '`' && c != '\\')
            sb.append(c);
         else
            sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
      return encodeForHTMLContent(sb.toString());
   }
}
