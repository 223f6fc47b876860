package com.infoengine.administration.property;

import java.util.Vector;

import com.infoengine.au.DirectoryService;
import com.infoengine.au.NamingService;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

public class PropertyDirectory {

   private IEException lastException;

   private PropertyDirectory() {
   }

   public static PropertyDirectory defaultPropertyDirectory() {
      return new PropertyDirectory();
   }

   public PropertyEntry[] getPropertyEntries(String serviceName) {
      lastException = null;
      String provider = NamingService.getDirectoryProvider();
      String searchBase = NamingService.getSearchBase();
      if (provider == null || searchBase == null) {
         lastException = new IEException(null, "no naming service directory for " + serviceName);
         return null;
      }
      try {
         Group entries = new DirectoryService().queryObjects(provider + (provider.endsWith("/") ? "" : "/") + searchBase
               + "??sub?(&(objectClass=ptcApplicationService)(|(ptcRuntimeServiceName=" + serviceName + ")(ptcServiceName="
               + serviceName + ")))");
         Vector<PropertyEntry> found = new Vector<PropertyEntry>();
         for (int i = 0; i < entries.getElementCount(); i++)
            found.addElement(new PropertyEntry(provider, entries.getElementAt(i)));
         return found.toArray(new PropertyEntry[found.size()]);
      }
      catch (IEException e) {
         lastException = e;
         return null;
      }
   }

   public void propagateLastException() throws IEException {
      if (lastException != null)
         throw lastException;
   }
}
