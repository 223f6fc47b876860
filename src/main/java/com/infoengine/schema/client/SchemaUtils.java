package com.infoengine.schema.client;

import java.security.Principal;
import java.util.Locale;

import javax.resource.cci.ConnectionFactory;

import com.infoengine.connector.IeConnectionSpec;

public class SchemaUtils {

   private final ConnectionFactory factory;
   private final IeConnectionSpec spec = new IeConnectionSpec();

   public SchemaUtils(ConnectionFactory factory) {
      this.factory = factory;
   }

   public void setUser(String user) {
      spec.setUserName(user);
   }

   public void setPassword(String password) {
      spec.setPassword(password);
   }

   public void setLocale(Locale locale) {
      spec.setLocale(locale);
   }

   public void setAuthUser(Principal authUser) {
      spec.setAuthUser(authUser);
   }
}
