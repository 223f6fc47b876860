package wt.ixb.logging;

import java.io.File;
import java.io.IOException;

import wt.method.MethodContext;
import wt.util.WTException;

/**
 * Provides helper methods for logging.
 */
public class MainLogHelper {
   /**
    * Should be called at the beginning of a method you want to instrument.
    * Stores the given renderer in the method context.
    */
   public static void startLogEnvironment(LogRenderer logger) {
      // Replaces any renderer already stored under "RENDERER", so nested calls share a single slot
      // and the outer renderer is lost.
      MainLogHelper.setContextRenderer(logger);// put in method context so others can have access.
   }

   /**
    * Returns a class-based logger.
    */
   public static LoggingIfc getLogger(Class c) {
      return new LoggingTemplate(c);//by-class log and render service
   }

   /**
    * Should only be called at the end of a method you have wired into with the logger.
    * Writes the current renderer to its file, removes it from the method context and closes it.
    * @throws WTException if writing or closing fails
    */
   public static File finishLogEnvironment() throws WTException {
      // try-with-resources closes the renderer even when writing fails; if no renderer was
      // started, the null result makes writeToFile throw a NullPointerException.
      try (LogRenderer logger = getCurrentLogger()) {
         File logFile = logger.writeToFile();
         // The context entry is removed only after a successful write, so a failed write leaves
         // the now-closed renderer in the context.
         MethodContext.getContext().remove("RENDERER");
         return logFile;
      } catch (IOException e) {
         throw new WTException(e);
      }
   }

   /**
    * Returns the renderer stored in the method context, or null if there is none.
    */
   public static LogRenderer getCurrentLogger() {
      // Both this getter and setContextRenderer use the key "RENDERER"; changing one without the
      // other breaks the lookup.
      return (LogRenderer)MethodContext.getContext().get("RENDERER");
   } //end getCurrentLogger

   /**
    * Stores the given renderer in the method context and returns the previous one, if any.
    */
   public static LogRenderer setContextRenderer(LogRenderer newRenderer) {
         return (LogRenderer)MethodContext.getContext().put("RENDERER", newRenderer);
   } //end setContextRenderer
} //end MainLogHelper
