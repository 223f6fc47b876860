package wt.method.jmx;

import java.util.Date;

import wt.jmx.core.mbeans.SelfEmailingMBean;

/**
 * Management interface for a method server. Descriptions come from MethodServerMBeanResource,
 * keyed by the interface name or a method name followed by "__descr".
 */
public interface MethodServerMBean extends SelfEmailingMBean
{
   /**
    * The value is "wt.method.jmx.MethodServerMBean.ready". It is sent by MethodServer and listed
    * in its notification info.
    */
   String METHOD_SERVER_READY_NOTIF_TYPE = MethodServerMBean.class.getName() + ".ready";

   /**
    * Returns the service name of the method server.
    *
    * @see wt.jmx.core.MBeanUtilities#getProperties()
    */
   String getServiceName();

   /**
    * Returns the display name of the method server, which is a combination
    * of the service name and its local JVM ID.
    */
   String getDisplayName();

   /**
    * Returns the Date of service startup.
    */
   Date getStartDate();

   /**
    * Returns the total number of calls to the invoke method.
    */
   int getTotalInvokeCalls();

   /**
    * Returns the local id of this JVM.
    */
   int getLocalJvmId();

   /**
    * Returns the JMX service URL to which clients may connect.
    */
   String getJmxServiceURL();


   // ========================================================================
   // Access to method context data
   // ========================================================================

   /**
    * Returns the number of currently active WTServices method contexts that
    * this instance knows about.
    */
   int getActiveContexts();

   /**
    * Returns the total number of WTServices method contexts -- both past
    * and present -- that this instance has created. Use this to get a
    * sense of how busy the method server is.
    */
   int getTotalContexts();

   /**
    * Returns the number of database connections that this instance knows
    * about, total across all the separate method contexts.
    */
   int getDatabaseConnections();


   // ========================================================================
   // Support for readiness state and event
   // ========================================================================

   /**
    * Returns {@code true} if this {@link MethodServerMBean} is ready
    * to process methods. Otherwise, returns {@code false}.
    */
   boolean isReady();


} // end interface MethodServerMBean
