package com.infoengine.object.factory;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Element implements Serializable {

   static final long serialVersionUID = 1;

   public static final String UFID = "ufid";
   public static final String FTI = "fti";

   private final Vector atts = new Vector();
   private final Hashtable metaValues = new Hashtable();
   private Object content;

   public Element() {
   }

   public Element(Object content) {
      this.content = content;
   }

   public Object getContent() {
      return content;
   }

   public void addAtt(Att att) {
      atts.addElement(att);
   }

   public void removeAtt(Att att) {
      atts.removeElement(att);
   }

   public Att getAtt(String name) {
      return getAtt(name, false);
   }

   public Att getAtt(String name, boolean ignoreCase) {
      for (Enumeration e = atts.elements(); e.hasMoreElements();) {
         Att att = (Att) e.nextElement();
         if (ignoreCase ? att.getName().equalsIgnoreCase(name) : att.getName().equals(name))
            return att;
      }
      return null;
   }

   public Enumeration getAtts() {
      return atts.elements();
   }

   public Object getValue(String name) {
      Att att = getAtt(name, false);
      return att == null ? null : att.getValue();
   }

   public Vector getValues(String name) {
      return getValues(name, false);
   }

   public Vector getValues(String name, boolean ignoreCase) {
      Att att = getAtt(name, ignoreCase);
      return att == null ? null : att.getAtt().getValues();
   }

   public Element getNode() {
      return this;
   }

   public void setMetaValue(String name, Object value) {
      if (value == null)
         metaValues.remove(name);
      else
         metaValues.put(name, value);
   }

   public void addMeta(String name, Object value) {
      setMetaValue(name, value);
   }

   public Hashtable getMetaValues() {
      return metaValues;
   }

   public Object getMetaValue(String name) {
      return metaValues.get(name);
   }

   public void setUfid(String ufid) {
      setMetaValue(UFID, ufid);
   }

   public void setFti(String fti) {
      setMetaValue(FTI, fti);
   }

   public String getFti() {
      Object fti = getMetaValue(FTI);
      return fti == null ? null : fti.toString();
   }

   public String getUfid() {
      Object ufid = getMetaValue(UFID);
      if (ufid == null)
         ufid = getValue(UFID);
      if (ufid == null)
         ufid = getValue("obid");
      return ufid == null ? null : ufid.toString();
   }
}
