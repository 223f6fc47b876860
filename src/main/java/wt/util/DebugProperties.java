package wt.util;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;

public final class DebugProperties {

   private DebugProperties() {
   }

   private static String nameOf(Object o) {
      if (o instanceof Class)
         return ((Class<?>) o).getName();
      if (o instanceof String)
         return (String) o;
      return o.getClass().getName();
   }

   private static Logger logger(Object o, String sub) {
      String name = nameOf(o);
      return LogR.getLogger((sub == null || sub.length() == 0) ? name : name + "." + sub);
   }

   public static boolean isTrace(Object o) {
      return logger(o, null).isTraceEnabled();
   }

   public static boolean isTrace(Object o, String sub) {
      return logger(o, sub).isTraceEnabled();
   }

   public static boolean isReport(Object o) {
      return logger(o, null).isDebugEnabled();
   }

   public static boolean isReport(Object o, String sub) {
      return logger(o, sub).isDebugEnabled();
   }

   public static boolean isException(Object o) {
      return logger(o, null).isDebugEnabled();
   }

   public static boolean isDebugOn(String name) {
      return LogR.getLogger(name).isDebugEnabled();
   }

   public static DebugWriter getWriter(String name) {
      return DebugWriter.getWriter(LogR.getLogger(name));
   }

   public static void setFlag(int level, String name, DebugType type, String sub, boolean on) {
      Logger logger = logger(name, sub);
      if (!on)
         logger.setLevel(null);
      else
         logger.setLevel(level > 0 ? Level.DEBUG : Level.TRACE);
   }
}
