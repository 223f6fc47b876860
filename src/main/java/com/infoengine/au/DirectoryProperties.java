package com.infoengine.au;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

public class DirectoryProperties extends Properties {

   static final long serialVersionUID = 1;

   public static final String PROPERTY_ATTRIBUTE = "ptcConfigurationProperty";

   public DirectoryProperties(String entryUrl) throws IEException {
      Group group = new DirectoryService().queryObjects(entryUrl + "?" + PROPERTY_ATTRIBUTE + "?base?(objectClass=*)");
      for (Enumeration e = group.getElements(); e.hasMoreElements();) {
         Vector values = ((Element) e.nextElement()).getValues(PROPERTY_ATTRIBUTE, true);
         if (values == null)
            continue;
         for (int i = 0; i < values.size(); i++) {
            try {
               load(new StringReader(values.elementAt(i).toString()));
            }
            catch (IOException ioe) {
               throw new IEException(ioe);
            }
         }
      }
   }
}
