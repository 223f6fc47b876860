package com.infoengine.object.factory;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

public class Group implements Serializable {

   static final long serialVersionUID = 1;

   private String name;
   private final Vector elements = new Vector();

   public Group() {
   }

   public Group(String name) {
      this.name = name;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void addElement(Element element) {
      elements.addElement(element);
   }

   public void addElement(Object object) {
      elements.addElement(object instanceof Element ? (Element) object : new Element(object));
   }

   public int getElementCount() {
      return elements.size();
   }

   public Element getElementAt(int index) {
      return index >= 0 && index < elements.size() ? (Element) elements.elementAt(index) : null;
   }

   public Enumeration getElements() {
      return elements.elements();
   }

   public Object getAttributeValue(int index, String attName) {
      Element element = getElementAt(index);
      return element == null ? null : element.getValue(attName);
   }
}
