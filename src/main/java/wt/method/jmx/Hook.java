package wt.method.jmx;

import java.io.IOException;
import java.io.Serializable;

public final class Hook
{
   private Hook()
   {
   }

   public static Serializable getJmxConnectInfo() throws IOException
   {
      return JmxConnectInfoHelper.createJvmConnectInfo(true, true);
   }
}
