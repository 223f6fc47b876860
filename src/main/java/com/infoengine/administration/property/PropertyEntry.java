package com.infoengine.administration.property;

import java.util.Arrays;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import com.infoengine.au.DirectoryService;
import com.infoengine.object.factory.Element;
import com.infoengine.util.IEException;

public class PropertyEntry {

   static final String SERVICE_ADDRESS = "ptcServiceAddress";

   private final String provider;
   private final String dn;
   private String[] serviceAddresses;

   PropertyEntry(String provider, Element entry) {
      this.provider = provider;
      this.dn = (String) entry.getValue("dn");
      Vector values = entry.getValues(SERVICE_ADDRESS, true);
      if (values != null && !values.isEmpty()) {
         serviceAddresses = new String[values.size()];
         for (int i = 0; i < serviceAddresses.length; i++)
            serviceAddresses[i] = values.elementAt(i).toString();
      }
   }

   public String[] getServiceAddresses() {
      return serviceAddresses;
   }

   public void setServiceAddresses(String[] serviceAddresses) {
      this.serviceAddresses = serviceAddresses;
   }

   public void update() throws IEException {
      DirContext context = null;
      try {
         context = DirectoryService.openContext(provider);
         Attribute addresses = new BasicAttribute(SERVICE_ADDRESS);
         for (int i = 0; serviceAddresses != null && i < serviceAddresses.length; i++)
            addresses.add(serviceAddresses[i]);
         context.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(DirContext.REPLACE_ATTRIBUTE, addresses) });
      }
      catch (NamingException e) {
         throw new IEException(e, dn);
      }
      finally {
         DirectoryService.close(context);
      }
   }

   public String toString() {
      return dn + " " + SERVICE_ADDRESS + "=" + Arrays.toString(serviceAddresses);
   }
}
