package wt.util;

public final class Assert {

   private Assert() {
   }

   public static void NON_NULL(Object object) {
      if (object == null)
         throw new WTInvalidParameterException("null");
   }
}
