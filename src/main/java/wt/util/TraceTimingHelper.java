package wt.util;

public final class TraceTimingHelper {

   private static final TraceTimingCompositeLogger loggers = new TraceTimingCompositeLogger();

   private TraceTimingHelper() {
   }

   public static void addInstance(TraceTimingLogger logger) {
      loggers.addIfAbsent(logger);
   }

   public static void removeInstance(TraceTimingLogger logger) {
      loggers.remove(logger);
   }

   public static void addBeginEntry(String methodname, String arg1, Object arg2) {
      loggers.addBeginEntry(methodname, arg1, arg2);
   }

   public static void addEndEntry(String methodname, String arg1, Object arg2) {
      loggers.addEndEntry(methodname, arg1, arg2);
   }
}
