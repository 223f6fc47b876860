package com.infoengine.util;

import java.net.URLEncoder;
import java.nio.charset.Charset;

public final class UrlEncoder {

   private UrlEncoder() {
   }

   public static String encode(String s, String encoding) {
      return URLEncoder.encode(s, Charset.forName(encoding));
   }
}
