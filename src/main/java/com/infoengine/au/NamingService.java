package com.infoengine.au;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class NamingService {

   private static final IeProperties ieProperties = new IeProperties();

   private static volatile String vmName;
   private static volatile NamingService instance;
   private static volatile String directoryProvider;

   private final String name;
   private final String propertySource;
   private volatile Properties properties;

   private NamingService(String name, String propertySource) throws IOException {
      this.name = name;
      this.propertySource = propertySource;
      this.properties = load(propertySource);
   }

   public static final class IeProperties {

      private final List<PropertyListener> listeners = new ArrayList<PropertyListener>();

      private IeProperties() {
      }

      public synchronized void registerPropertyListener(PropertyListener listener) {
         if (!listeners.contains(listener))
            listeners.add(listener);
      }

      void firePropertiesChanged() {
         PropertyListener[] all;
         synchronized (this) {
            all = listeners.toArray(new PropertyListener[listeners.size()]);
         }
         for (PropertyListener l : all)
            l.refreshProperties();
      }
   }

   public static IeProperties getIEProperties() {
      return ieProperties;
   }

   public static synchronized NamingService newInstance(String name, String propertySource) throws IOException {
      instance = new NamingService(name, propertySource);
      ieProperties.firePropertiesChanged();
      return instance;
   }

   public static NamingService getInstance() {
      return instance;
   }

   public static void setVMName(String name) {
      vmName = name;
   }

   public static String getVMName() {
      return vmName;
   }

   public static String getPropertySource() {
      NamingService ns = instance;
      return (ns != null) ? ns.propertySource : null;
   }

   public static void setDirectoryProvider(String url) {
      directoryProvider = url;
   }

   public static String getDirectoryProvider() {
      String url = (directoryProvider != null) ? directoryProvider : getServiceProperty("provider");
      return (url == null || url.isEmpty() || url.endsWith("/")) ? url : url + "/";
   }

   public static String getSearchBase() {
      return getServiceProperty("searchBase");
   }

   private static String getServiceProperty(String key) {
      NamingService ns = instance;
      if (ns == null)
         return null;
      String value = ns.properties.getProperty(ns.name + "." + key);
      return (value != null) ? value.trim() : null;
   }

   public static Properties getService(String serviceDn) throws NoSuchServiceException, com.infoengine.util.IEException {
      NamingService ns = instance;
      String provider = getDirectoryProvider();
      String searchBase = getSearchBase();
      if (ns == null || provider == null || searchBase == null)
         throw new NoSuchServiceException(serviceDn);
      String dn = DirectoryService.normalizeDN(serviceDn);
      String base = DirectoryService.normalizeDN(searchBase);
      if (!dn.toLowerCase().endsWith(base.toLowerCase()))
         return null;
      try {
         return new DirectoryProperties(provider + dn);
      } catch (com.infoengine.util.IEException e) {
         if (e.getCause() instanceof javax.naming.NameNotFoundException)
            throw new NoSuchServiceException(serviceDn);
         throw e;
      }
   }

   public static java.util.Enumeration getAllAddresses(String serviceName) throws com.infoengine.util.IEException {
      java.util.Vector<com.infoengine.object.ObjectDestination> addresses = new java.util.Vector<com.infoengine.object.ObjectDestination>();
      String provider = getDirectoryProvider();
      String searchBase = getSearchBase();
      if (provider == null || searchBase == null)
         return addresses.elements();
      com.infoengine.object.factory.Group entries = new DirectoryService().queryObjects(provider + searchBase
            + "??sub?(&(objectClass=ptcApplicationService)(|(ptcRuntimeServiceName=" + serviceName + ")(ptcServiceName=" + serviceName + ")))");
      for (int i = 0; i < entries.getElementCount(); i++) {
         com.infoengine.object.factory.Element entry = entries.getElementAt(i);
         java.util.Vector values = entry.getValues("ptcServiceAddress");
         if (values == null || values.isEmpty())
            addresses.addElement(new com.infoengine.object.ObjectDestination(entry, null));
         else
            for (Object address : values)
               addresses.addElement(new com.infoengine.object.ObjectDestination(entry, address.toString()));
      }
      return addresses.elements();
   }

   public static void setGlobalProperties() {
      NamingService ns = instance;
      if (ns == null)
         return;
      for (String key : ns.properties.stringPropertyNames())
         if (System.getProperty(key) == null)
            System.setProperty(key, ns.properties.getProperty(key));
   }

   public void reinitialize() throws IOException {
      properties = load(propertySource);
   }

   private static Properties load(String source) throws IOException {
      Properties props = new Properties();
      if (source == null)
         return props;
      InputStream in;
      if (source.indexOf(':') > 1) {
         in = new URL(source).openStream();
      } else {
         in = NamingService.class.getClassLoader().getResourceAsStream(source.startsWith("/") ? source.substring(1) : source);
         if (in == null)
            in = new FileInputStream(source);
      }
      try {
         props.load(in);
      } finally {
         in.close();
      }
      return props;
   }
}
