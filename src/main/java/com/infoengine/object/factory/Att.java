package com.infoengine.object.factory;

import java.io.Serializable;
import java.util.Vector;

public class Att implements Serializable {

   static final long serialVersionUID = 1;

   private final String name;
   private final Vector values = new Vector();

   public Att(String name) {
      this.name = name;
   }

   public Att(String name, Object value) {
      this.name = name;
      if (value != null)
         values.addElement(value);
   }

   public String getName() {
      return name;
   }

   public Object getValue() {
      return values.isEmpty() ? null : values.firstElement();
   }

   public Vector getValues() {
      return values;
   }

   public void addValue(Object value) {
      values.addElement(value);
   }
}
