package wt.util;

public final class AppStarter {

   private AppStarter() {
   }

   public static void setupProperties(String[] args) {
      WTContext.init(args, true);
   }
}
