package com.infoengine.util;

import java.nio.charset.StandardCharsets;

public final class Base64 {

   private Base64() {
   }

   public static String decode(String encoded) {
      try {
         return new String(java.util.Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }
}
