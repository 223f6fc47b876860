/*
 * Carries one JVM's identity and JMX connection data (name, start time, local id, remote URL,
 * local URL) and serializes it with a fixed field order. The constructors and getters only hold
 * and return these values. writeExternal includes the local URL only when a helper method returns
 * true. That method is looked up by reflection once, during class initialization. Otherwise it
 * writes null and may log the RMI client host at debug level, and readExternal reads the fields
 * back in the same order.
 */
package wt.method.jmx;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.ThrowableUtils;

public final class JmxConnectInfo implements Externalizable
{
   /**
    * Writer and reader must agree on this value, or deserialization fails.
    */
   static final long serialVersionUID = 3L;

   private String jvmName;
   private long startTime;
   private int localJvmId;
   private String remoteJmxUrl;
   private String localJmxUrl;

   /**
    * The public no-arg constructor is required by Externalizable; readExternal then fills every
    * field.
    */
   public JmxConnectInfo()
   {
      // Intentionally empty
   }

   @Deprecated
   JmxConnectInfo(String jvmName, int localJvmId, String remoteJmxUrl, String localJmxUrl)
   {
      // Delegates with a start time of 0.
      this(jvmName, 0L, localJvmId, remoteJmxUrl, localJmxUrl);
   }

   JmxConnectInfo(String jvmName, long startTime, int localJvmId, String remoteJmxUrl, String localJmxUrl)
   {
      this.jvmName = jvmName;
      this.startTime = startTime;
      this.localJvmId = localJvmId;
      this.remoteJmxUrl = remoteJmxUrl;
      this.localJmxUrl = localJmxUrl;
   }

   public String getJvmName()
   {
      return jvmName;
   }

   public long getStartTime()
   {
      return startTime;
   }

   public int getLocalJvmId()
   {
      return localJvmId;
   }

   public String getRemoteJmxUrl()
   {
      return remoteJmxUrl;
   }

   public String getLocalJmxUrl()
   {
      return localJmxUrl;
   }

   @Override
   public void writeExternal(ObjectOutput out) throws IOException
   {
      // This order (object, long, int, object, object) must match readExternal exactly.
      out.writeObject(jvmName);
      out.writeLong(startTime);
      out.writeInt(localJvmId);
      out.writeObject(remoteJmxUrl);

      // Stays false when the helper method was not found or its call throws something that is not
      // rethrown, so the local URL is then omitted.
      boolean writeLocalJmxUrl = false;
      if (shouldWriteLocalJmxUrlMethod != null)
      {
         try
         {
            // The method is static, hence the null receiver; its result is unboxed from Boolean.
            writeLocalJmxUrl = ((Boolean) shouldWriteLocalJmxUrlMethod.invoke(null)).booleanValue();
         }
         catch (final Throwable exception)
         {
            ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(exception);
         }
      }

      if (writeLocalJmxUrl)
      {
         out.writeObject(this.localJmxUrl);
      }
      else
      {
         // Null is still written so the reader's fifth readObject stays aligned; the reader then
         // gets a null local URL.
         out.writeObject(null);
         logLocalJmxUrlOmission();
      }
   }

   /**
    * Filled lazily on the first omission.
    */
   private static Object loggerObject;

   private static void logLocalJmxUrlOmission()
   {
      Logger logger = (Logger) loggerObject;
      if (logger == null)
      {
         loggerObject = logger = LogR.getLogger(JmxConnectInfo.class.getName());
      }
      // Returns before the RMI host lookup unless debug logging is on.
      if (!logger.isDebugEnabled())
      {
         return;
      }
      String clientHost;
      try
      {
         clientHost = UnicastRemoteObject.getClientHost();
      }
      catch (final ServerNotActiveException exception)
      {
         // Outside an RMI call there is no client host, so null is logged.
         clientHost = null;
      }
      logger.debug("Omitted local JMX URL upon writeExternal() for RMI client host: " + clientHost);
   }

   private static final Method shouldWriteLocalJmxUrlMethod;

   /**
    * A failed lookup, other than a VirtualMachineError, leaves the method null, which turns off
    * local URL writing for the life of the class.
    */
   static
   {
      Method compute;
      try
      {
         compute = Class.forName("wt.method.jmx.JmxConnectInfoHelper").getMethod("shouldWriteLocalJmxUrl");
      }
      catch (final VirtualMachineError error)
      {
         throw error;
      }
      catch (final Throwable exception)
      {
         compute = null;
      }
      shouldWriteLocalJmxUrlMethod = compute;
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
   {
      this.jvmName = (String) in.readObject();
      this.startTime = in.readLong();
      this.localJvmId = in.readInt();
      this.remoteJmxUrl = (String) in.readObject();
      // Null when the writer omitted the local URL.
      this.localJmxUrl = (String) in.readObject();
   }

   @Override
   public String toString()
   {
      return "jvmName: " + jvmName + ", startTime: " + startTime //
            + ", localJvmId: " + localJvmId + ", remoteJmxUrl: " + remoteJmxUrl //
            + ", localJmxUrl: " + localJmxUrl;
   }

}
