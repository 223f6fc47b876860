package com.infoengine.object.factory;

public class Param {

   public static final String TRUST = "trust";

   public static void setTrust(Att att, boolean trusted) {
      att.getAtt().setMetaValue(TRUST, trusted ? Boolean.TRUE : null);
   }
}
