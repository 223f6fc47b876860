package wt.log4j;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class <code>LoggingFacade</code> hands out <code>LoggerFacade</code>
 * instances. It uses the class <code>Log4jFacade</code> when that can be
 * loaded and falls back to the class <code>SystemOutFacade</code> otherwise.
 */
public final class LoggingFacade
{
    /**
     * Name of the factory method looked up on the facade class.
     */
    private static final String GET_LOGGER_METHOD_NAME = "getLogger";

    /**
     * Interface <code>LoggerFacade</code> is the logger type handed out by
     * <code>LoggingFacade</code>.
     */
  public static interface LoggerFacade
  {
      /**
       * Enumeration <code>Level</code> is the <code>LoggingFacade/LoggerFacade</code>
       * version of <code>org.apache.log4j.Level</code>.
       */
      enum Level
      {
          /**
           * Ordered from least to most verbose, matching the order of the log4j levels of the same
           * names.
           */
          OFF, FATAL, ERROR, WARN, INFO,
          DEBUG, TRACE, ALL
      }

      /**
       * Tells whether the logger is enabled for the given level.
       */
      boolean isEnabledFor(Level level);

      /**
       * Sets the level of the logger.
       */
      void setLevel(Level level);

      /**
       * Logs the message at the given level.
       */
      void log(Level level, Object message);

      /**
       * Logs the message and throwable at the given level.
       */
      void log(Level level, Object message, Throwable throwable);

      /**
       * Simply logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#trace(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.TRACE</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void trace(Object message);

      /**
       * Simply logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#trace(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.TRACE</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void trace(Object message, Throwable t);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#debug(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.DEBUG</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void debug(Object message);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#debug(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.DEBUG</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void debug(Object message, Throwable t);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#info(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.INFO</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void info(Object message);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#info(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.INFO</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void info(Object message, Throwable t);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#warn(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.WARN</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void warn(Object message);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#warn(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.WARN</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void warn(Object message, Throwable t);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#error(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.ERROR</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void error(Object message);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#error(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.ERROR</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void error(Object message, Throwable t);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#fatal(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.FATAL</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void fatal(Object message);

      /**
       * Logs the message to the underlying <code>Logger</code>.
       * Consult {@link org.apache.log4j.Logger#fatal(Object)} for more
       * information.
       *
       * If the logger is currently enabled for the
       * <code>LoggerFacade.Level.FATAL</code> message level then the
       * given message is forwarded to the underlying logger.
       *
       * @param message
       *            the message to log
       */
      public void fatal(Object message, Throwable t);
    }

  /**
   *  The static <code>getLogger(String)</code> method of the chosen facade
   *  class, used to create each <code>LoggerFacade</code>.
   */
  private static final Method facadeFactory;

  /**
   * Tries to load the <code>Log4jFacade</code> class. Should that fail then
   * the <code>SystemOutFacade</code> class is used instead.
   */
  static
  {
      // Raw Class because the chosen facade is reached only through reflection on
      // getLogger(String).
      Class facadeClass = null;

      // Throwable is caught because a missing log4j dependency surfaces as NoClassDefFoundError or
      // another linkage error, not an Exception.
      try
      {
          facadeClass = Class.forName( "wt.log4j.Log4jFacade" );
      }
      catch (Throwable ex)
      {
          // VM errors such as OutOfMemoryError are rethrown rather than being mistaken for an
          // absent log4j.
          if (ex instanceof VirtualMachineError)
          {
              throw (VirtualMachineError)ex;
          }
      }

      if (facadeClass == null)
      {
          try
          {
              // If this fallback also fails, class initialization fails and every later use of
              // LoggingFacade gets NoClassDefFoundError.
              facadeClass = Class.forName( "wt.log4j.SystemOutFacade" );
          }
          catch (Exception ex)
          {
              throw new ExceptionInInitializerError( ex );
          }
      }

      try
      {
          String methodName = GET_LOGGER_METHOD_NAME;
          // The chosen class needs a public static getLogger(String); otherwise initialization
          // fails here instead of on the first logger request.
          facadeFactory = facadeClass.getMethod( methodName, String.class );
      }
      catch (Exception ge)
      {
          throw new ExceptionInInitializerError( ge );
      }
  }

  /**
   * The returned instance of <code>LoggerFacade</code> is created by the
   * facade class chosen at class initialization.
   *
   * @param name - the name of the logger being created
   * @return a new instance of an object that implements <code>LoggerFacade</code>
   * @throws RuntimeException if the <code>LoggerFacade</code> cannot be obtained
   * @see LoggingFacade.LoggerFacade
   */
  public static LoggerFacade getLogger(final String name)
  {
      try
      {
          // Null target because the factory is static; the result must implement LoggerFacade or a
          // ClassCastException escapes uncaught.
          return (LoggerFacade)facadeFactory.invoke( null, name );
      }
      catch (Exception ex)
      {
          // Unwraps reflection so callers see the factory's own failure rather than an
          // InvocationTargetException.
          Throwable ex1 = (ex instanceof InvocationTargetException) ? ex.getCause() : ex;
          if (ex1 instanceof Error)
          {
              throw (Error)ex1;
          }
          if (ex1 instanceof RuntimeException)
          {
              throw (RuntimeException)ex1;
          }
          // Checked causes are wrapped because getLogger declares no checked exceptions.
          throw new RuntimeException( ex1 );
      }
  }
}
