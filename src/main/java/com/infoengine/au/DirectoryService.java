package com.infoengine.au;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

public class DirectoryService {

   static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

   public DirectoryService() {
   }

   public Group queryObjects(String ldapUrl) throws IEException {
      LdapQuery query = new LdapQuery(ldapUrl);
      Group group = new Group(query.base);
      DirContext context = null;
      try {
         context = openContext(query.server);
         SearchControls controls = new SearchControls();
         controls.setSearchScope(query.scope);
         controls.setReturningAttributes(query.attributes);
         NamingEnumeration results = context.search(query.base, query.filter, controls);
         while (results.hasMore()) {
            SearchResult result = (SearchResult) results.next();
            Element element = new Element();
            element.addAtt(new Att("dn", result.getNameInNamespace()));
            addAttributes(element, result.getAttributes());
            group.addElement(element);
         }
         return group;
      }
      catch (NamingException e) {
         throw new IEException(e, ldapUrl);
      }
      finally {
         close(context);
      }
   }

   public static String normalizeDN(String dn) {
      if (dn == null)
         return null;
      try {
         StringBuilder normalized = new StringBuilder();
         java.util.List<Rdn> rdns = new LdapName(dn).getRdns();
         for (int i = rdns.size() - 1; i >= 0; i--) {
            if (normalized.length() > 0)
               normalized.append(',');
            Rdn rdn = rdns.get(i);
            normalized.append(rdn.getType().toLowerCase()).append('=').append(Rdn.escapeValue(rdn.getValue()));
         }
         return normalized.toString();
      }
      catch (NamingException e) {
         return dn.trim();
      }
   }

   public static DirContext openContext(String serverUrl) throws NamingException {
      Hashtable env = new Hashtable();
      env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
      env.put(Context.PROVIDER_URL, serverUrl);
      String principal = System.getProperty("com.infoengine.ldap.principal");
      if (principal != null) {
         env.put(Context.SECURITY_PRINCIPAL, principal);
         env.put(Context.SECURITY_CREDENTIALS, System.getProperty("com.infoengine.ldap.credentials", ""));
      }
      return new InitialDirContext(env);
   }

   public static void close(DirContext context) {
      if (context != null) {
         try {
            context.close();
         }
         catch (NamingException e) {
         }
      }
   }

   static void addAttributes(Element element, Attributes attributes) throws NamingException {
      NamingEnumeration all = attributes.getAll();
      while (all.hasMore()) {
         Attribute attribute = (Attribute) all.next();
         Att att = new Att(attribute.getID());
         NamingEnumeration values = attribute.getAll();
         while (values.hasMore())
            att.addValue(values.next());
         element.addAtt(att);
      }
   }

   static final class LdapQuery {
      final String server;
      final String base;
      final String[] attributes;
      final int scope;
      final String filter;

      LdapQuery(String ldapUrl) throws IEException {
         int schemeEnd = ldapUrl.indexOf("://");
         int pathStart = schemeEnd < 0 ? -1 : ldapUrl.indexOf('/', schemeEnd + 3);
         if (pathStart < 0)
            throw new IEException(null, ldapUrl);
         server = ldapUrl.substring(0, pathStart);
         String[] parts = ldapUrl.substring(pathStart + 1).split("\\?", 4);
         base = decode(parts[0]);
         attributes = parts.length > 1 && parts[1].length() > 0 ? parts[1].split(",") : null;
         String scopeName = parts.length > 2 ? parts[2] : "base";
         scope = "sub".equalsIgnoreCase(scopeName) ? SearchControls.SUBTREE_SCOPE
               : "one".equalsIgnoreCase(scopeName) ? SearchControls.ONELEVEL_SCOPE : SearchControls.OBJECT_SCOPE;
         filter = parts.length > 3 && parts[3].length() > 0 ? parts[3] : "(objectClass=*)";
      }

      private static String decode(String s) {
         return s.indexOf('%') < 0 ? s : java.net.URLDecoder.decode(s.replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
      }
   }
}
