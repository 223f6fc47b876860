package wt.util;

public final class WTAppServerPropertyHelper {

   private WTAppServerPropertyHelper() {
   }

   public static boolean isAppServerDeployment() {
      return Boolean.getBoolean("wt.appserver.mode");
   }
}
