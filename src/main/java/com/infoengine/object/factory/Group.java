package com.infoengine.object.factory;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.infoengine.object.IeObject;

public class Group implements Serializable {

   static final long serialVersionUID = 1;

   private String name;
   private final Vector elements = new Vector();
   private int status;
   private int type;
   private String className;
   private final java.util.Hashtable metaValues = new java.util.Hashtable();

   public Group() {
   }

   public Group(String name) {
      this.name = name;
   }

   public Group(com.infoengine.connector.Group group) {
      this.name = group.getRecordName();
      for (Object o : group) {
         Element element = new Element();
         for (Object e : ((Map) o).entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            java.util.List values = (java.util.List) entry.getValue();
            if (Element.UFID.equals(entry.getKey()))
               element.setUfid((String) values.get(0));
            else {
               Att att = new Att((String) entry.getKey());
               for (Object value : values)
                  att.addValue(value);
               element.addAtt(att);
            }
         }
         addElement(element);
      }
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

   public void setElement(Element element) {
      if (elements.isEmpty())
         elements.addElement(element);
      else
         elements.setElementAt(element, 0);
   }

   public Object firstChild() {
      Element element = getElementAt(0);
      return element == null ? null : new IeObject(element);
   }

   public Group getGroup() {
      return this;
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

   public int getType() {
      return type;
   }

   public void setType(int type) {
      this.type = type;
   }

   public String getClassName() {
      return className;
   }

   public void setClassName(String className) {
      this.className = className;
   }

   public int getStatus() {
      return status;
   }

   public void setStatus(int status) {
      this.status = status;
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

   public void setAttributeValue(int index, String attName, String value) {
      Element element = getElementAt(index);
      if (element == null)
         throw new ArrayIndexOutOfBoundsException(index);
      Att att = element.getAtt(attName);
      if (att == null)
         element.addAtt(new Att(attName, value));
      else {
         att.getAtt().getValues().removeAllElements();
         att.addValue(value);
      }
   }

   public Element getElementByUfid(String ufid) {
      for (Enumeration e = elements.elements(); e.hasMoreElements();) {
         Element element = (Element) e.nextElement();
         if (ufid != null && ufid.equals(element.getUfid()))
            return element;
      }
      return null;
   }

   public void addElementByUfid(Element element) {
      for (int i = 0; i < elements.size(); i++) {
         if (element.getUfid() != null && element.getUfid().equals(((Element) elements.elementAt(i)).getUfid())) {
            elements.setElementAt(element, i);
            return;
         }
      }
      elements.addElement(element);
   }

   public Element getElementWithMetaValue(String metaName, String metaValue) {
      for (Enumeration e = elements.elements(); e.hasMoreElements();) {
         Element element = (Element) e.nextElement();
         Object value = element.getMetaValue(metaName);
         if (value != null && value.toString().equals(metaValue))
            return element;
      }
      return null;
   }

   public void toXML(PrintWriter writer, boolean declaration, boolean renderMeta) {
      try {
         Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         doc.appendChild(toNode(doc, renderMeta));
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         if (declaration)
            writer.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         transformer.transform(new DOMSource(doc), new StreamResult(writer));
         writer.flush();
      }
      catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   public org.w3c.dom.Element toNode(Document doc, boolean renderMeta) {
      org.w3c.dom.Element groupNode = doc.createElement("Group");
      groupNode.setAttribute("name", name == null ? "" : name);
      for (Enumeration e = elements.elements(); e.hasMoreElements();) {
         Element element = (Element) e.nextElement();
         org.w3c.dom.Element elementNode = doc.createElement("Element");
         if (element.getUfid() != null)
            elementNode.setAttribute(Element.UFID, element.getUfid());
         if (renderMeta)
            setMeta(elementNode, element.getMetaValues());
         groupNode.appendChild(elementNode);
         for (Enumeration a = element.getAtts(); a.hasMoreElements();) {
            Att att = (Att) a.nextElement();
            org.w3c.dom.Element attNode = doc.createElement("Att");
            attNode.setAttribute("name", att.getName());
            if (renderMeta)
               setMeta(attNode, att.getAtt().getMetaValues());
            elementNode.appendChild(attNode);
            for (Enumeration v = att.getValues(); v.hasMoreElements();) {
               org.w3c.dom.Element valueNode = doc.createElement("Value");
               valueNode.setTextContent(String.valueOf(v.nextElement()));
               attNode.appendChild(valueNode);
            }
         }
      }
      return groupNode;
   }

   private static void setMeta(org.w3c.dom.Element node, Map meta) {
      for (Object o : meta.entrySet()) {
         Map.Entry entry = (Map.Entry) o;
         String key = String.valueOf(entry.getKey());
         if (!node.hasAttribute(key))
            node.setAttribute(key, String.valueOf(entry.getValue()));
      }
   }
}
