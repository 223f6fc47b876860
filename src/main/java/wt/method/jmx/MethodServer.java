/*
 * Exposes method server facts to JMX by delegating to static state in MethodServerImpl,
 * MethodContext and the local JmxConnectInfo. It also emits one "ready" notification. onStart
 * sends it at once if the server is already ready. Otherwise it registers a Runnable with
 * MethodServerImpl to send it later, and onStop removes that Runnable. The display name joins the
 * service name from properties with the local JVM id.
 */
package wt.method.jmx;

import java.util.Date;
import java.util.ResourceBundle;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.method.MethodContext;
import wt.method.MethodServerImpl;

public final class MethodServer extends SelfAwareMBean //
      implements MethodServerMBean, NotificationEmitter
{
   /**
    * Key/value pairs appended to this MBean's ObjectName.
    */
   static public final String[][] OBJECT_NAME_POSTFIX = new String[][] { {"wt.type", "MethodServer" } };

   private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

   /**
    * Converts the checked NotCompliantMBeanException into an unchecked IllegalArgumentException
    * for callers.
    */
   public static MethodServer newMethodServer()
   {
      try
      {
         return new MethodServer();
      }
      catch (final NotCompliantMBeanException exception)
      {
         throw new IllegalArgumentException(exception);
      }
   }

   public MethodServer() throws NotCompliantMBeanException
   {
      // Hands the management interface class to the superclass.
      super(MethodServerMBean.class);
   }

   /**
    * Provides the postfix of the ObjectName.
    */
   public String[][] getObjectNameSuffix()
   {
      return OBJECT_NAME_POSTFIX;
   }

   /**
    * Overrides behavior of SelfAwareMBean.onStart to send a notification
    * when the method server is ready.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Either notifies immediately or defers until MethodServerImpl reports readiness.
      if (isReady())
      {
         sendNotification();
      }
      else
      {
         // Kept in a field so onStop can unregister the same instance.
         readyNotifier = new Runnable()
         {
            @Override
            public final void run()
            {
               sendNotification();
            }
         };
         MethodServerImpl.addReadyListener(readyNotifier);
      }
   }

   /**
    * Adds functionality to SelfAwareMBean.onStop to unregister ready
    * listener.
    */
   @Override
   protected void onStop()
   {
      // Non-null only when the notification was deferred; it is nulled so a second onStop does not
      // remove it again.
      if (readyNotifier != null)
      {
         MethodServerImpl.removeReadyListener(readyNotifier);
         readyNotifier = null;
      }

      // The superclass stop runs after the listener is gone.
      super.onStop();
   }

   /**
    * @see MethodServerMBean#getServiceName()
    */
   @Override
   public String getServiceName()
   {
      return getStaticServiceName();
   }

   public static String getStaticServiceName()
   {
      // Read from property wt.method.serviceName, defaulting to "MethodServer".
      return MBeanUtilities.getProperties().getProperty( //
            "wt.method.serviceName", //
            "MethodServer");
   }

   /**
    * @see MethodServerMBean#getDisplayName()
    */
   @Override
   public String getDisplayName()
   {
      return getStaticDisplayName();
   }

   /**
    * @see #getDisplayName()
    */
   public static String getStaticDisplayName()
   {
      String serviceName = getStaticServiceName();
      int localJvmId =
            ((JmxConnectInfo) MethodServerImpl.getJmxConnectInfo()).getLocalJvmId();
      // For service "MethodServer" and id 2 this gives "MethodServer.2"; a negative id yields just
      // "MethodServer".
      return localJvmId >= 0 ? serviceName + '.' + localJvmId : serviceName;
   }

   @Override
   public Date getStartDate()
   {
      return MethodServerImpl.getStartDate();
   }

   @Override
   public int getTotalInvokeCalls()
   {
      return MethodServerImpl.getTotalInvokeCalls();
   }

   @Override
   public String getJmxServiceURL()
   {
      // Reports the remote URL, not the local one.
      return ((JmxConnectInfo) MethodServerImpl.getJmxConnectInfo()).getRemoteJmxUrl();
   }

   @Override
   public int getLocalJvmId()
   {
      return ((JmxConnectInfo) MethodServerImpl.getJmxConnectInfo()).getLocalJvmId();
   }


   // ========================================================================
   // Access to method context data
   // ========================================================================

   @Override
   public int getActiveContexts()
   {
      return MethodContext.getActiveCount();
   }

   @Override
   public int getTotalContexts()
   {
      return MethodContext.getTotalCount();
   }

   @Override
   public int getDatabaseConnections()
   {
      return MethodContext.getTotalConnections();
   }


   // ========================================================================
   // Support for readiness state and event
   // ========================================================================

   /**
    * Returns {@code true} if the {@link MethodServer} is ready to process
    * methods. Otherwise, returns {@code false}.
    */
   @Override
   public boolean isReady()
   {
      return MethodServerImpl.isReady();
   }



   // ========================================================================
   // Support for notification emitter
   // ========================================================================

   @Override
   public void addNotificationListener(NotificationListener listener, NotificationFilter filter,
         Object handback) throws IllegalArgumentException
   {
      // All listener bookkeeping is delegated to the NotificationBroadcasterSupport field.
      notificationEmitter.addNotificationListener(listener, filter, handback);
   }

   @Override
   public void removeNotificationListener(NotificationListener listener, NotificationFilter filter,
         Object handback) throws ListenerNotFoundException
   {
      notificationEmitter.removeNotificationListener(listener, filter, handback);
   }

   @Override
   public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException
   {
      notificationEmitter.removeNotificationListener(listener);
   }

   /**
    * Declares the single notification type, with its description from resource key "25".
    */
   private static final MBeanNotificationInfo[] notificationInfos = //
         new MBeanNotificationInfo[] { //
               new MBeanNotificationInfo( //
                     new String[] { METHOD_SERVER_READY_NOTIF_TYPE }, //
                     Notification.class.getName(), //
                     RESOURCE.getString("25"))
         };

   @Override
   public MBeanNotificationInfo[] getNotificationInfo()
   {
      return notificationInfos;
   }

   private final NotificationBroadcasterSupport notificationEmitter =
         new NotificationBroadcasterSupport();

   /**
    * Set only while onStart is waiting for readiness.
    */
   private Runnable readyNotifier;

   private void sendNotification()
   {
      // The display name fills the message template from resource key "26" and is also attached as
      // user data. The source is this MBean's ObjectName, and the sequence number comes from
      // MBeanUtilities.
      String displayName = getDisplayName();
      String message = MBeanUtilities.formatMessage( //
            RESOURCE.getString("26"), //
            new Object[] { displayName });

      Notification notif = new Notification( //
            MethodServerMBean.METHOD_SERVER_READY_NOTIF_TYPE, //
            getObjectName(), //
            MBeanUtilities.getNotificationSequenceNumber(), //
            message);
      notif.setUserData(displayName);

      notificationEmitter.sendNotification(notif);
   } // end sendNotification


} // end class MethodServer
