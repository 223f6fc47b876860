package com.infoengine.soap.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;

public class IESOAPUtils {

   /** Adds the value to the parent as an element of the name; an array gives one element per item, a group its XML. */
   public static SOAPElement objectToElement(String name, Object value, SOAPElement parent, SOAPMessage message)
         throws SOAPException {
      if (value instanceof Object[]) {
         SOAPElement last = null;
         for (Object item : (Object[]) value)
            last = objectToElement(name, item, parent, message);
         return last;
      }
      SOAPElement element = parent.addChildElement(name);
      if (value instanceof Group)
         element.appendChild(((Group) value).toNode(message.getSOAPPart(), true));
      else if (value != null)
         element.addTextNode(String.valueOf(value));
      return element;
   }

   /** The response's group as a connector group, else the text of its first part; a fault is thrown. */
   public static Object deserialize(SOAPMessage message) throws SOAPException {
      SOAPBody body = message.getSOAPBody();
      if (body.hasFault())
         throw new SOAPException(body.getFault().getFaultString());
      org.w3c.dom.Element response = firstElement(body);
      if (response == null)
         return null;
      NodeList groups = response.getElementsByTagName("Group");
      if (groups.getLength() > 0)
         return toGroup((org.w3c.dom.Element) groups.item(0));
      org.w3c.dom.Element part = firstElement(response);
      return part == null ? null : part.getTextContent();
   }

   private static com.infoengine.connector.Group toGroup(org.w3c.dom.Element groupNode) {
      com.infoengine.connector.Group group = new com.infoengine.connector.Group(groupNode.getAttribute("name"));
      for (Node e = groupNode.getFirstChild(); e != null; e = e.getNextSibling()) {
         if (!"Element".equals(e.getNodeName()))
            continue;
         Map element = new LinkedHashMap();
         String ufid = ((org.w3c.dom.Element) e).getAttribute(Element.UFID);
         if (ufid.length() > 0)
            element.put(Element.UFID, List.of(ufid));
         for (Node a = e.getFirstChild(); a != null; a = a.getNextSibling()) {
            if (!"Att".equals(a.getNodeName()))
               continue;
            List values = new ArrayList();
            for (Node v = a.getFirstChild(); v != null; v = v.getNextSibling())
               if ("Value".equals(v.getNodeName()))
                  values.add(v.getTextContent());
            element.put(((org.w3c.dom.Element) a).getAttribute("name"), values);
         }
         group.add(element);
      }
      return group;
   }

   private static org.w3c.dom.Element firstElement(Node parent) {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
         if (n.getNodeType() == Node.ELEMENT_NODE)
            return (org.w3c.dom.Element) n;
      return null;
   }
}
