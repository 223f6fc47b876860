package com.ptc.net.auth;

import java.io.Console;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import wt.httpgw.httpgwResource;
import wt.util.WTMessage;

public final class NetAuthenticator extends Authenticator {

   private static final String RESOURCE = "wt.httpgw.httpgwResource";

   private static volatile boolean defaultAllowUserInteraction = true;

   private static DataInputStream input;

   static {
      if (Authenticator.getDefault() == null)
         Authenticator.setDefault(new NetAuthenticator());
   }

   private NetAuthenticator() {
   }

   public static void setDefaultAllowUserInteraction(boolean allow) {
      defaultAllowUserInteraction = allow;
   }

   public static boolean getDefaultAllowUserInteraction() {
      return defaultAllowUserInteraction;
   }

   protected PasswordAuthentication getPasswordAuthentication() {
      if (!defaultAllowUserInteraction)
         return null;
      synchronized (NetAuthenticator.class) {
         Console console = System.console();
         PrintStream out = System.out;
         out.println(WTMessage.getLocalizedMessage(RESOURCE, httpgwResource.PASSWORD_REALM_REQUEST) + " " + getRequestingURL());
         out.println(WTMessage.getLocalizedMessage(RESOURCE, httpgwResource.HOST) + " " + getRequestingHost() + ":" + getRequestingPort() + "  "
               + WTMessage.getLocalizedMessage(RESOURCE, httpgwResource.REALM_VALUE) + " " + getRequestingPrompt() + "  "
               + WTMessage.getLocalizedMessage(RESOURCE, httpgwResource.AUTHENTICATION_SCHEME) + " " + getRequestingScheme());
         String userLabel = WTMessage.getLocalizedMessage(RESOURCE, "LUsername") + " ";
         String passwordLabel = WTMessage.getLocalizedMessage(RESOURCE, "LPassword") + " ";
         if (console != null) {
            String user = console.readLine("%s", userLabel);
            char[] password = (user == null) ? null : console.readPassword("%s", passwordLabel);
            return (password == null) ? null : new PasswordAuthentication(user, password);
         }
         try {
            if (input == null)
               input = new DataInputStream(System.in);
            out.print(userLabel);
            out.flush();
            String user = input.readLine();
            if (user == null)
               return null;
            out.print(passwordLabel);
            out.flush();
            String password = input.readLine();
            return (password == null) ? null : new PasswordAuthentication(user, password.toCharArray());
         } catch (IOException e) {
            return null;
         }
      }
   }
}
