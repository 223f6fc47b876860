package com.infoengine.object;

import com.infoengine.object.factory.Element;

public class ObjectDestination {

   private final String dn;
   private final String runtimeName;
   private final String className;
   private final String host;
   private final int port;
   private final String contentType;

   public ObjectDestination(Element entry, String address) {
      dn = (String) entry.getValue("dn");
      runtimeName = value(entry, "ptcRuntimeServiceName");
      className = value(entry, "ptcServiceClassName");
      contentType = value(entry, "ptcContentType");
      int colon = address == null ? -1 : address.lastIndexOf(':');
      host = colon > 0 ? address.substring(0, colon).trim() : null;
      port = colon > 0 ? Integer.parseInt(address.substring(colon + 1).trim()) : 0;
   }

   private static String value(Element entry, String name) {
      Object value = entry.getValue(name);
      return value == null ? null : value.toString();
   }

   public String getDn() {
      return dn;
   }

   public String getRuntimeName() {
      return runtimeName;
   }

   public String getClassName() {
      return className;
   }

   public String getHost() {
      return host;
   }

   public int getPort() {
      return port;
   }

   public String getContentType() {
      return contentType;
   }
}
