/*
 * Holds the zh_CN table of description strings for the wrapped-socket monitor MBean and its
 * operations, which ListResourceBundle serves by key through getContents.
 */
package wt.socket;

import java.util.ListResourceBundle;

public class WrappedSocketMonitorMBeanResource_zh_CN extends ListResourceBundle
{

   /**
    * Each row is a {key, value} pair; keys are a member name plus "__descr", and the setter's
    * parameter name uses "__int__param_0__name" for its single int argument at index 0.
    */
   static final Object[][] contents = {
      {"WrappedSocketMonitorMBean__descr", "Monitors I/O on wrapped sockets (only)"},
   {"getBytesIn__descr", "Number of bytes read from wrapped sockets"},
   {"getBytesOut__descr", "Number of bytes written to wrapped sockets"},
   {"getNumSockets__descr", "Current number of wrapped sockets"},
   {"getRecentBytesInPerSecond__descr", "Number of bytes read from wrapped sockets per second during \"recent\" interval"},
   {"getRecentBytesOutPerSecond__descr", "Number of bytes written to wrapped sockets per second during \"recent\" interval"},
   {"getRecentIntervalSeconds__descr", "Number of seconds in \"recent\" sampling interval"},
   {"setRecentIntervalSeconds__int__descr", "Number of seconds in \"recent\" sampling interval"},
   {"setRecentIntervalSeconds__int__param_0__name", "recentIntervalSeconds"},

   };
   /**
   * Return the lookup table.
   **/
   public Object[][] getContents()
   {
      // Returns the shared static array itself rather than a copy, so its entries must not be
      // changed by callers.
      return contents;
   }

}
