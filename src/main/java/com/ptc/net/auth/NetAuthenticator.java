package com.ptc.net.auth;

public final class NetAuthenticator {

   private static volatile boolean defaultAllowUserInteraction = true;

   private NetAuthenticator() {
   }

   public static void setDefaultAllowUserInteraction(boolean allow) {
      defaultAllowUserInteraction = allow;
   }

   public static boolean getDefaultAllowUserInteraction() {
      return defaultAllowUserInteraction;
   }
}
