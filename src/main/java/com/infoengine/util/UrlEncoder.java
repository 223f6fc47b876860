package com.infoengine.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class UrlEncoder {

   private UrlEncoder() {
   }

   public static String encode(String s, String encoding) throws UnsupportedEncodingException {
      return URLEncoder.encode(s, encoding);
   }
}
