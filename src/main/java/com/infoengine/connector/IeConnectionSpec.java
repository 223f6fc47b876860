package com.infoengine.connector;

import java.security.Principal;
import java.util.Locale;
import java.util.Properties;

import javax.resource.cci.ConnectionSpec;

public class IeConnectionSpec implements ConnectionSpec {

   private String userName;
   private String password;
   private Locale locale;
   private Principal authUser;
   private final Properties properties = new Properties();

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public Locale getLocale() {
      return locale;
   }

   public void setLocale(Locale locale) {
      this.locale = locale;
   }

   public Principal getAuthUser() {
      return authUser;
   }

   public void setAuthUser(Principal authUser) {
      this.authUser = authUser;
   }

   public void setProperty(String name, String value) {
      properties.setProperty(name, value);
   }

   public Properties getProperties() {
      return properties;
   }
}
