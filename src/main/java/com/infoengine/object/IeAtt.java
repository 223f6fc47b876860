package com.infoengine.object;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class IeAtt implements Serializable {

   static final long serialVersionUID = 1;

   private String name;
   private final Vector values = new Vector();
   private final Hashtable metaValues = new Hashtable();

   public IeAtt(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Object getContent() {
      return values.isEmpty() ? null : values.firstElement();
   }

   public Vector getValues() {
      return values;
   }

   public void setMetaValue(String name, Object value) {
      if (value == null)
         metaValues.remove(name);
      else
         metaValues.put(name, value);
   }

   public Object getMetaValue(String name) {
      return metaValues.get(name);
   }

   public Hashtable getMetaValues() {
      return metaValues;
   }
}
