/*
 * Starts this VM's Info*Engine adapter when the class is first constructed. The static block reads
 * the enable flags, the bind retry interval and the port range size from local properties. The
 * constructor runs initialize once under INITIALIZE_LOCK. initialize always loads the Info*Engine
 * properties and, when enabled, schedules a daemon timer task. That task may first widen the
 * configured port range, then binds a SocketAccess and hands it to a ListeningThread. Bind
 * failures are retried; other failures stop the timer.
 */
package wt.method;

import com.infoengine.administration.property.PropertyDirectory;
import com.infoengine.administration.property.PropertyEntry;
import com.infoengine.au.NamingService;
import com.infoengine.au.SocketAccess;
import com.infoengine.au.SocketAccessException;
import com.infoengine.log.LogWriter;
import com.infoengine.util.IEException;

import java.net.BindException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

import wt.federation.StandardFederationService;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTProperties;

public class WTAdapter {

   private static final Logger LOG = LogR.getLogger("wt.adapter.WTAdapter");

   /**
    * Set true either right after Info*Engine setup when the adapter is disabled, or once the
    * listener thread has started.
    */
   public static boolean ADAPTER_INITIALIZED = false;
   private static final boolean ENABLED;
   private static final boolean AUTO_CONFIGURATION_ENABLED;
   /**
    * Example: minPort 5000 and maxPort 5010 give 10. When maxPort is not above minPort the size is
    * 1, and run then skips auto-configuration, which needs more than 1.
    */
   private static final int PORT_RANGE_SIZE;
   private static final long BIND_RETRY;
   /**
    * Stays -1 until a SocketAccess binds successfully.
    */
   private static int wtAdapterPort = -1;

   /**
    * Non-null while bind attempts are scheduled. The task's cancel clears it, so a later
    * constructor can start again after a failure.
    */
   private static Timer initializationTimer;
   private static final Object INITIALIZE_LOCK = new Object();

   public static int getWtAdapterPort() {
      return wtAdapterPort;
   }

   static {
      try {
         WTProperties localProperties = WTProperties.getLocalProperties();
         ENABLED = localProperties.getProperty("wt.adapter.enabled", true);
         AUTO_CONFIGURATION_ENABLED = localProperties.getProperty("wt.adapter.autoConfigurationEnabled", ENABLED);
         // Interval in milliseconds, 60000 by default. Zero or a negative value means a single
         // attempt with no repeats.
         BIND_RETRY = localProperties.getProperty("wt.adapter.retryBindInterval", 60000);
         int minPort = localProperties.getProperty("wt.method.minPort", 0);
         int maxPort = localProperties.getProperty("wt.method.maxPort", 0);
         PORT_RANGE_SIZE = maxPort > minPort ? maxPort - minPort : 1;
      } catch (Exception e) {
         // A failure while reading properties leaves the class unusable, because the static finals
         // cannot be assigned.
         throw new ExceptionInInitializerError(e);
      }
   }

   public WTAdapter() {
      // Fast path that skips the lock once the adapter is up.
      if (ADAPTER_INITIALIZED) {
         return;
      }

      synchronized (INITIALIZE_LOCK) {
         // Checked again under the lock. A pending timer means another construction already
         // scheduled attempts, so a second schedule is never started.
         if (ADAPTER_INITIALIZED || initializationTimer != null) {
            return;
         }

         try {
            initialize();
         } catch (Throwable e) {
            // Errors of the VM itself propagate. Any other throwable is only logged, and
            // construction still completes.
            if (e instanceof VirtualMachineError) {
               throw (VirtualMachineError) e;
            }

            // Unwraps a static-initializer failure so the log shows its cause.
            if (e instanceof ExceptionInInitializerError) {
               Throwable exception = ((ExceptionInInitializerError) e).getException();
               if (exception != null) {
                  e = exception;
               }
            }

            LOG.error("WTAdapter initialization error.", e);
         }
      }
   }

   private void initialize() throws WTException {
      if (!ENABLED)
         LOG.info(
            "WTAdapter disabled for external connections.  Initializing Info*Engine to support background processing.");
      // always start the info*engine
      try {
         StandardFederationService.initInfoEngineProperties();
      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         }
         throw new WTException(e);
      }
      // Captured by the task, where it serves both as the property directory key and as the
      // SocketAccess service name.
      final String vmName = NamingService.getVMName();
      // With the adapter disabled, Info*Engine is still ready for background work, but no listener
      // is started.
      if (!ENABLED) {
         ADAPTER_INITIALIZED = true;
         return;
      }

      TimerTask task = new TimerTask() {

         // Keeps auto-configuration to the first run of this task, even though bind retries reuse
         // the same task.
         private boolean autoConfigured = false;

         // Cancelling the task also stops the timer thread and clears initializationTimer under
         // the lock.
         @Override
         public boolean cancel() {
            boolean cancel = super.cancel();
            synchronized (INITIALIZE_LOCK) {
               if (initializationTimer != null) {
                  initializationTimer.cancel();
                  initializationTimer = null;
               }
            }
            return cancel;
         }

         @Override
         public void run() {
            if (!autoConfigured && AUTO_CONFIGURATION_ENABLED && PORT_RANGE_SIZE > 1) {
               autoConfigure(vmName);
               autoConfigured = true;
            }

            try {
               SocketAccess socketAccess = new SocketAccess(WTAdapterImpl.class, WTAdapterImpl.class, LogWriter.log,
                  vmName);
               // The port is recorded before the listener starts, so getWtAdapterPort reflects the
               // bound socket.
               wtAdapterPort = socketAccess.getPort();
               new ListeningThread(socketAccess).start();
               ADAPTER_INITIALIZED = true;
               // Stops the repeating schedule once binding has succeeded.
               cancel();
               LOG.info("WTAdapter ready.");
            } catch (SocketAccessException e) {
               // Without a retry interval, the timer is stopped after this single attempt.
               if (BIND_RETRY <= 0) {
                  LOG.error("initialize error, will not retry.", e);
                  cancel();
               }
               Throwable nestedThrowable = e.getNestedThrowable();
               // Only address-in-use failures are left scheduled for another try at the next
               // period.
               if (nestedThrowable instanceof BindException) {
                  String message = String.format(
                     "unable to begin listening for external Info*Engine connections, will retry in %.2f seconds.",
                     (float) BIND_RETRY / 1000);
                  LOG.error(message);
                  LOG.info(message, nestedThrowable);
               } else {
                  LOG.error("unexpected initialize error, will not retry.", nestedThrowable);
                  cancel();
               }
            }
         }
      };

      initializationTimer = new Timer("WindchillAdapter-Initializer", true);
      // Runs immediately, then repeats every BIND_RETRY ms when that is positive. The daemon timer
      // does not keep the JVM alive.
      if (BIND_RETRY > 0) {
         initializationTimer.schedule(task, 0, BIND_RETRY);
      } else {
         initializationTimer.schedule(task, 0);
      }
   }

   /**
    * Example: address "host:5000" with PORT_RANGE_SIZE 10 parses to min 5000 and max -1, which is
    * below the expected 5010. It is rewritten to "host:5000-5010" and saved. "host:5000-5020" is
    * left as it is.
    */
   private void autoConfigure(String vmName) {
      try {
         PropertyDirectory propertyDirectory = PropertyDirectory.defaultPropertyDirectory();
         PropertyEntry[] entries = propertyDirectory.getPropertyEntries(vmName);
         propertyDirectory.propagateLastException();
         // Zero or several entries are only warned about. The first entry, if any, is still the
         // one checked.
         if (entries == null || entries.length != 1) {
            LOG.warn(String.format("Found %d Windchill Adapters in the Info*Engine configuration.",
               entries != null ? entries.length : 0));

            if (entries != null && entries.length > 0) {
               for (PropertyEntry entry : entries) {
                  LOG.warn(entry.toString());
               }
            }
         }
         PropertyEntry entry = entries != null && entries.length > 0 ? entries[0] : null;
         if (entry != null) {
            if (LOG.isTraceEnabled()) {
               LOG.trace(entry.toString());
            }
            String[] serviceAddresses = entry.getServiceAddresses();
            // Only a single service address is examined. With none or several, the entry is left
            // unchanged.
            if (serviceAddresses == null) {
               LOG.warn("The Windchill Adapter is not configured to listen on a port.");
            } else if (serviceAddresses.length > 1) {
               LOG.warn("The Windchill Adapter is explicitly configured with multple unique addresses.");
            } else {
               String address = serviceAddresses[0];
               int colon = address.indexOf(':');
               if (colon == -1) {
                  LOG.warn("The Windchill Adapter service address appears invalid '" + address + "'");
               } else {
                  String portRange = address.substring(colon + 1);
                  int dash = portRange.indexOf('-');
                  // A non-numeric port throws NumberFormatException, which is caught below.
                  int minPort = dash == -1 ? Integer.parseInt(portRange) : Integer.parseInt(portRange.substring(0, dash));
                  int maxPort = dash == -1 ? -1 : Integer.parseInt(portRange.substring(dash + 1));
                  int expectedMaxPort = minPort + PORT_RANGE_SIZE;
                  if (maxPort >= expectedMaxPort) {
                     if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                           "The existing Windchill Adapter port range %s is >= the expected range of %d, leaving.",
                           portRange, PORT_RANGE_SIZE));
                     }
                  } else {
                     String newAddress = String.format("%s:%d-%d", address.substring(0, colon), minPort,
                        expectedMaxPort);
                     if (LOG.isInfoEnabled()) {
                        LOG.info("Updating Windchill Adapter service address to " + newAddress);
                     }
                     // Replaces every existing address on the entry with the one widened address
                     // before update persists it.
                     entry.setServiceAddresses(new String[] {newAddress});
                     entry.update();
                  }
               }
            }
         }
      } catch (NumberFormatException | IEException e) {
         LOG.error("Error during Windchill Adapter configuration check.", e);
      }
   }

   private class ListeningThread extends Thread {

      SocketAccess socketAccess;

      public ListeningThread(SocketAccess socketAccess) {
         // The thread name is built from the service name and bound port, e.g.
         // "<service>-Listener:5003".
         super(socketAccess.getServiceName() + "-Listener:" + socketAccess.getPort());
         this.socketAccess = socketAccess;
      }

      @Override
      public void run() {
         if (LOG.isInfoEnabled()) {
            LOG.info("Listening for Info*Engine requests on port " + socketAccess.getPort());
         }
         // Runs the bound SocketAccess on this thread, so the timer thread returns as soon as the
         // listener is started.
         socketAccess.run();
      }
   }
}
