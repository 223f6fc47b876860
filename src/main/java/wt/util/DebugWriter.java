package wt.util;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class DebugWriter {

   private final Logger logger;

   private DebugWriter(Logger logger) {
      this.logger = logger;
   }

   public static DebugWriter getWriter(Logger logger) {
      return new DebugWriter(logger);
   }

   public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
   }

   private static String describe(Object o) {
      return (o instanceof Object[]) ? Arrays.deepToString((Object[]) o) : String.valueOf(o);
   }

   public void enter(String className, String method) {
      if (logger.isTraceEnabled())
         logger.trace("ENTER " + className + "." + method);
   }

   public void enter(String className, String method, Object args) {
      if (logger.isTraceEnabled())
         logger.trace("ENTER " + className + "." + method + " " + describe(args));
   }

   public void exit(String className, String method) {
      if (logger.isTraceEnabled())
         logger.trace("EXIT " + className + "." + method);
   }

   public void exit(String className, String method, Object result) {
      if (logger.isTraceEnabled())
         logger.trace("EXIT " + className + "." + method + " -> " + describe(result));
   }

   public void report(Object message) {
      logger.debug(message);
   }

   public void debug(Object message) {
      logger.debug(message);
   }

   public void trace(Object message) {
      logger.trace(message);
   }

   public void info(Object message) {
      logger.info(message);
   }

   public void warn(Object message) {
      logger.warn(message);
   }

   public void error(Object message) {
      logger.error(message);
   }

   public void error(Object message, Throwable t) {
      logger.error(message, t);
   }

   public void exception(Throwable t) {
      exception(t, false);
   }

   public void exception(Throwable t, boolean printStack) {
      if (printStack)
         logger.debug(t.toString(), t);
      else
         logger.debug(t.toString());
   }
}
