package com.infoengine.object.factory;

import java.io.Serializable;
import java.util.Enumeration;

import com.infoengine.object.IeAtt;

public class Att implements Serializable {

   static final long serialVersionUID = 1;

   private final IeAtt att;

   public Att(String name) {
      this.att = new IeAtt(name);
   }

   public Att(String name, Object value) {
      this(name);
      if (value != null)
         att.getValues().addElement(value);
   }

   public String getName() {
      return att.getName();
   }

   public void setName(String name) {
      att.setName(name);
   }

   public Object getValue() {
      return att.getContent();
   }

   public void setValue(Object value) {
      att.getValues().removeAllElements();
      addValue(value);
   }

   public Enumeration getValues() {
      return att.getValues().elements();
   }

   public void addValue(Object value) {
      addRawValue(value);
   }

   public void addRawValue(Object value) {
      att.getValues().addElement(value);
   }

   public IeAtt getAtt() {
      return att;
   }
}
