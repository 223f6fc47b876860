package wt.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class JvmIdUtils {

   private JvmIdUtils() {
   }

   public static int getJvmId() {
      try {
         long pid = ProcessHandle.current().pid();
         return (pid >= 0 && pid <= Integer.MAX_VALUE) ? (int) pid : -1;
      } catch (UnsupportedOperationException e) {
         return -1;
      }
   }

   public static String getJvmHost() {
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         return "localhost";
      }
   }

   public static String getCanonicalHostname() {
      try {
         return InetAddress.getLocalHost().getCanonicalHostName();
      } catch (UnknownHostException e) {
         return getJvmHost();
      }
   }
}
