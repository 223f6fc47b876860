package com.ptc.fba;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import com.ptc.net.auth.NetAuthenticator;

import wt.log4j.LogR;

public final class FormBasedLogin {

   private static final Logger logger = LogR.getLogger(FormBasedLogin.class.getName());

   private static final String LOGIN_ACTION = "j_security_check";

   private FormBasedLogin() {
   }

   public static boolean login(URL serverCodebase) {
      if (!NetAuthenticator.getDefaultAllowUserInteraction()) {
         logger.error("Form-based login to " + serverCodebase + " needs user interaction, which is not allowed");
         return false;
      }
      PasswordAuthentication credentials = java.net.Authenticator.requestPasswordAuthentication(serverCodebase.getHost(), null,
            serverCodebase.getPort(), serverCodebase.getProtocol(), serverCodebase.toExternalForm(), "form", serverCodebase,
            java.net.Authenticator.RequestorType.SERVER);
      if (credentials == null)
         return false;
      if (CookieHandler.getDefault() == null)
         CookieHandler.setDefault(new CookieManager());
      try {
         URL action = new URL(serverCodebase, LOGIN_ACTION);
         String form = "j_username=" + URLEncoder.encode(credentials.getUserName(), StandardCharsets.UTF_8.name()) + "&j_password="
               + URLEncoder.encode(new String(credentials.getPassword()), StandardCharsets.UTF_8.name());
         HttpURLConnection connection = (HttpURLConnection) action.openConnection();
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setInstanceFollowRedirects(false);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
         }
         int status = connection.getResponseCode();
         connection.disconnect();
         return status >= 200 && status < 400;
      } catch (IOException e) {
         logger.error("Form-based login to " + serverCodebase + " failed", e);
         return false;
      }
   }
}
