package com.infoengine.SAK;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import com.infoengine.au.NamingService;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

public class ObjectWebject {

   private final String name;
   private final Hashtable<String, String> params = new Hashtable<String, String>();
   private IeService service;

   public ObjectWebject(String name) {
      this.name = name;
   }

   public void addParam(String name, String value) {
      if (value != null)
         params.put(name, value);
   }

   public void setService(IeService service) {
      this.service = service;
   }

   public void invoke() throws IEException {
      if (!"Validate-User".equalsIgnoreCase(name))
         throw new IEException(null, "Unknown webject: " + name);
      Group result = new Group(params.get("INSTANCE"));
      Hashtable<String, String> env = new Hashtable<String, String>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, String.valueOf(NamingService.getDirectoryProvider()));
      env.put(Context.SECURITY_AUTHENTICATION, "simple");
      env.put(Context.SECURITY_PRINCIPAL, params.getOrDefault("DBUSER", ""));
      env.put(Context.SECURITY_CREDENTIALS, params.getOrDefault("PASSWD", ""));
      try {
         if (env.get(Context.SECURITY_PRINCIPAL).isEmpty() || env.get(Context.SECURITY_CREDENTIALS).isEmpty())
            result.setStatus(1);
         else
            new InitialDirContext(env).close();
      }
      catch (NamingException e) {
         result.setStatus(1);
      }
      if (service != null)
         service.addGroup(result);
   }
}
