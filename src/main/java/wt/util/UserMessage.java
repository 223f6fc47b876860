package wt.util;

public final class UserMessage {

   private UserMessage() {
   }

   public static void send(String message) {
      System.out.println(message);
   }

   public static void sendWithoutLineBreak(String message) {
      System.out.print(message);
      System.out.flush();
   }
}
