/*
 * Supplies English descriptions for MethodServerMBean and its attributes, keyed by interface or
 * getter name plus "__descr".
 */
package wt.method.jmx;

import java.util.ListResourceBundle;

public class MethodServerMBeanResource extends ListResourceBundle
{
   /**
    * Each row is a key/value pair; getContents returns this same array on every call.
    */
   static final Object[][] contents = new Object[][] {

         { "MethodServerMBean__descr", "Overview information and statistics for method server" },

         { "getActiveContexts__descr", "Currently active method contexts" },
         { "getDatabaseConnections__descr", "Number of database connections" },
         { "getDisplayName__descr", "Display name of method server" },
         { "getJmxServiceURL__descr", "JMX service URL" },
         { "getLocalJvmId__descr", "Local id of JVM" },
         { "getServiceName__descr", "Service name of method server" },
         { "getStartDate__descr", "Method server start time" },
         { "getTotalContexts__descr", "Total method contexts" },
         { "getTotalInvokeCalls__descr", "Number of invoke() calls" },
         { "isReady__descr", "Whether method server is fully started" }

   };

   @Override
   public Object[][] getContents()
   {
      return contents;
   }

}
