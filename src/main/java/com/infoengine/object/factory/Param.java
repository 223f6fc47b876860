package com.infoengine.object.factory;

import java.io.Serializable;

public class Param implements Serializable {

   static final long serialVersionUID = 1;

   public static final String TRUST = "trust";

   private final String name;
   private final String data;

   public Param(String name, String data) {
      this.name = name;
      this.data = data;
   }

   public String getName() {
      return name;
   }

   public String getData() {
      return data;
   }

   public static void setTrust(Att att, boolean trusted) {
      att.getAtt().setMetaValue(TRUST, trusted ? Boolean.TRUE : null);
   }
}
