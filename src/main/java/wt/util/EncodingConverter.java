package wt.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class EncodingConverter {

   private static final String UNRESERVED = "-_.!~*'()";

   public EncodingConverter() {
   }

   public String encode(String s) {
      StringBuffer sb = new StringBuffer(s.length() + 16);
      encode(sb, s);
      return sb.toString();
   }

   public String encode(String s, String encoding) {
      StringBuffer sb = new StringBuffer(s.length() + 16);
      appendEncoded(sb, s.getBytes(Charset.forName(encoding)));
      return sb.toString();
   }

   public void encode(StringBuffer sb, String s) {
      appendEncoded(sb, s.getBytes(StandardCharsets.UTF_8));
   }

   private static void appendEncoded(StringBuffer sb, byte[] bytes) {
      for (byte b : bytes) {
         char c = (char) (b & 0xFF);
         if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED.indexOf(c) >= 0)
            sb.append(c);
         else
            sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
      }
   }

   public String decode(String s) {
      return decode(s, StandardCharsets.UTF_8.name());
   }

   public String decode(String s, String encoding) {
      if (s == null || s.indexOf('%') < 0)
         return s;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         int hi, lo;
         if (c == '%' && i + 2 < s.length() && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0 && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
            bytes.write((hi << 4) | lo);
            i += 2;
         } else {
            byte[] raw = String.valueOf(c).getBytes(Charset.forName(encoding));
            bytes.write(raw, 0, raw.length);
         }
      }
      return new String(bytes.toByteArray(), Charset.forName(encoding));
   }

   public static String escape(String s) {
      return escape(s, new EncodingConverter());
   }

   public static String escape(String s, EncodingConverter converter) {
      return converter.encode(s);
   }

   public static String unicodeToAscii(String s) {
      if (s == null)
         return null;
      StringBuilder sb = new StringBuilder(s.length() + 16);
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c > 0x7E)
            sb.append(String.format("\\u%04x", (int) c));
         else
            sb.append(c);
      }
      return sb.toString();
   }
}
