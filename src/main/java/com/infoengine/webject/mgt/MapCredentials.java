package com.infoengine.webject.mgt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import com.infoengine.util.IEException;

public class MapCredentials {

   private static final List<CredentialsMappingProvider> providers = new ArrayList<CredentialsMappingProvider>();
   private static final Map<String, Set<CredentialsMapping>> cache = new ConcurrentHashMap<String, Set<CredentialsMapping>>();

   public interface CredentialsMappingProvider {
      public Set<CredentialsMapping> getMappings(String authenticatedUserName) throws IEException;
   }

   public static class CredentialsMapping {

      private static final String CIPHER = "DESede/ECB/PKCS5Padding";

      private final String instance;
      private final String username;
      private final String password;

      public CredentialsMapping(String instance, String username, String password) {
         this.instance = instance;
         this.username = username;
         this.password = password;
      }

      public CredentialsMapping(String instance, String encryptedCredentials, SecretKey key) throws GeneralSecurityException {
         this.instance = instance;
         Cipher cipher = Cipher.getInstance(CIPHER);
         cipher.init(Cipher.DECRYPT_MODE, key);
         String plain = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedCredentials)), StandardCharsets.UTF_8);
         int colon = plain.indexOf(':');
         this.username = colon < 0 ? plain : plain.substring(0, colon);
         this.password = colon < 0 ? null : plain.substring(colon + 1);
      }

      public String getInstance() {
         return instance;
      }

      public String getUsername() {
         return username;
      }

      public String getPassword() {
         return password;
      }

      public String encryptedCredentials(SecretKey key) throws GeneralSecurityException {
         Cipher cipher = Cipher.getInstance(CIPHER);
         cipher.init(Cipher.ENCRYPT_MODE, key);
         String plain = username + ':' + (password == null ? "" : password);
         return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
      }
   }

   public static synchronized void addCredentialsMappingProvider(CredentialsMappingProvider provider) {
      if (!providers.contains(provider))
         providers.add(provider);
   }

   public static void fireCredentialsChange(String authenticatedUserName) {
      cache.remove(authenticatedUserName);
   }

   public static CredentialsMapping getMapping(String authenticatedUserName, String instance) throws IEException {
      Set<CredentialsMapping> mappings = cache.get(authenticatedUserName);
      if (mappings == null) {
         mappings = new HashSet<CredentialsMapping>();
         CredentialsMappingProvider[] all;
         synchronized (MapCredentials.class) {
            all = providers.toArray(new CredentialsMappingProvider[providers.size()]);
         }
         for (CredentialsMappingProvider provider : all) {
            Set<CredentialsMapping> provided = provider.getMappings(authenticatedUserName);
            if (provided != null)
               mappings.addAll(provided);
         }
         cache.put(authenticatedUserName, mappings);
      }
      for (CredentialsMapping mapping : mappings)
         if (mapping.getInstance().equals(instance))
            return mapping;
      return null;
   }
}
