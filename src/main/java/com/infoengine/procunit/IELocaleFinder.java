package com.infoengine.procunit;

import java.util.Locale;

public class IELocaleFinder {

   private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();

   public static void setLocale(Locale locale) {
      if (locale == null)
         LOCALE.remove();
      else
         LOCALE.set(locale);
   }

   public static Locale getLocale() {
      Locale locale = LOCALE.get();
      return locale != null ? locale : Locale.getDefault();
   }
}
