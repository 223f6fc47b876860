/*
 * Runs one remote method call on the server side and serializes its outcome back to the caller.
 * writeExternal records the start time and may wrap the stream for buffering. It then invokes the
 * target by reflection and writes either the result or a MethodResultException, each followed by
 * JDBC/JNDI call statistics. Failures are reduced to their root cause and logged by severity, and
 * a VirtualMachineError can stop the whole server. Whatever happens, the finally block unregisters
 * the context and reports the elapsed time to the optional summary thread, the comma-separated
 * access log, the request statistic log and the timing logger, all switched by properties read
 * once at class load.
 */
package wt.method;

import com.infoengine.log.LogWriter;
import com.infoengine.log.RequestStatistic;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.WriteAbortedException;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.LogOutputStream;
import wt.util.WTObjectOutputStream;
import wt.util.WTProperties;
import wt.util.WrappedSocket;
import wt.util.WrappedSocketException;

class MethodResultWriter implements wt.method.MethodResultWriterIfc {

  private static final long NANOS_PER_MILLI_AS_LONG = 1000000L;

  /**
   * Half a millisecond in nanos (500000), added before dividing so the integer quotient rounds to
   * the nearest millisecond instead of truncating.
   */
  private static final long NANOS_PER_MILLI_AS_LONG_DIV_2 = NANOS_PER_MILLI_AS_LONG / 2;

  private static final String RESOURCE = "wt.method.methodResource";

  private static final boolean SERVER_METHOD_TIMING;

  private static final boolean VERBOSE_SERVER;

  private static final boolean PRINT_CHECKED_EXCEPTIONS;

  private static final boolean STOP_ON_VM_ERROR;

  /**
   * Zero or less disables the summary thread and leaves SUMMARY null; writeExternal tests this
   * constant, not SUMMARY, before using it.
   */
  private static final int METHOD_SUMMARY_INTERVAL;

  private static final boolean ACCESS_LOG_ENABLED;

  private static final String ACCESS_LOG_FILE;

  private static final boolean ACCESS_LOG_APPEND;

  /**
   * One summary shared by every call on this server, created in the static block only when the
   * interval is positive.
   */
  private static MethodSummary SUMMARY;

  /**
   * Null unless the access log is enabled, so every use is guarded by ACCESS_LOG_ENABLED.
   */
  private static PrintWriter ACCESS_LOG;

  private static final Logger serverLogger;

  private static final Logger timingLogger;

  static {
    // Any failure here, such as an access log file that cannot be opened, is printed to stderr and
    // rethrown as ExceptionInInitializerError, so the class cannot be used afterwards.
    try {
      WTProperties local = WTProperties.getLocalProperties();
      SERVER_METHOD_TIMING = local.getProperty("wt.method.serverMethodTiming", false);
      VERBOSE_SERVER = local.getProperty("wt.method.verboseServer", false);
      PRINT_CHECKED_EXCEPTIONS = local.getProperty("wt.method.printCheckedExceptions", false);
      STOP_ON_VM_ERROR = local.getProperty("wt.method.stopOnVirtualMachineError", true);
      METHOD_SUMMARY_INTERVAL = local.getProperty("wt.method.methodSummaryInterval", 0);
      ACCESS_LOG_ENABLED = local.getProperty("wt.method.access.log.enabled", false);
      ACCESS_LOG_FILE = local.getProperty("wt.method.access.log.file", "access.csv");
      ACCESS_LOG_APPEND = local.getProperty("wt.method.access.log.append", true);
      if (ACCESS_LOG_ENABLED) {
        // The second argument chooses between appending to an existing file and truncating it.
        FileOutputStream fos = new FileOutputStream(ACCESS_LOG_FILE, ACCESS_LOG_APPEND);
        // Autoflush is on, so each println reaches the file as soon as the call finishes.
        ACCESS_LOG = new PrintWriter(new LogOutputStream(fos, null, false), true);
      } else {
        ACCESS_LOG = null;
      }
      if (METHOD_SUMMARY_INTERVAL > 0) {
        SUMMARY = new MethodSummary(METHOD_SUMMARY_INTERVAL);
        Thread sumThread = new Thread(SUMMARY, "MethodSummaryWriter");
        sumThread.start();
      } else {
        SUMMARY = null;
      }
    } catch (Throwable e) {
      System.err.println("Error initializing " + MethodResultWriter.class.getName());
      e.printStackTrace(System.err);
      throw new ExceptionInInitializerError(e);
    }
    // Log levels are only raised when a property asks for it and the logger is not already that
    // verbose; they are never lowered here.
    serverLogger = LogR.getLogger("wt.method.server");
    if (VERBOSE_SERVER && !serverLogger.isDebugEnabled()) {
      // wt.method.verboseServer=true enables debug level messages on the server logger.
      serverLogger.setLevel(Level.DEBUG);
    }
    timingLogger = LogR.getLogger("wt.method.server.timing");
    if (SERVER_METHOD_TIMING && !timingLogger.isInfoEnabled()) {
      // Same behavior as for wt.method.verboseServer, above.
      timingLogger.setLevel(Level.INFO);
    }
  }

  /**
   * Invokes the target method and writes its result or exception to the ObjectOutput.
   */
  public void writeExternal(MethodResult mrs, ObjectOutput out) throws IOException {
    final MethodArgs ma = mrs.args;
    final MethodContext context = (MethodContext) ma.methodContext;
    // Taken before anything else so the finally block can split the total time into nested-call,
    // result-creation and marshal parts.
    final long now = System.nanoTime();
    context.execution_start_nanos = now;
    context.execution_start_nanos_set = true;
    // Stays -1 unless marshaling begins; the finally block checks marshaling_start_nanos_set
    // before trusting it.
    long end = -1L;
    String methodContextIdSuffix = null;
    try {
      boolean okToWriteResult = false;
      try {
        // Written on the raw stream before any wrapping so the reader knows whether the rest
        // arrives through a WTObjectOutputStream.
        out.writeBoolean(ma.bufferResult);
        if (ma.bufferResult) {
          out = new WTObjectOutputStream((OutputStream) out);
        }
        context.setResultOutputStream(out);
        serverLogger.debug("Invoking target method.");
        // Method.invoke wraps exceptions thrown by the target in InvocationTargetException; the
        // root cause is recovered below.
        context.result = mrs.targetMethod.invoke(ma.targetObject, ma.argObjects);
        context.setResultOutputStream(null);
        context.marshaling_start_nanos = end = System.nanoTime();
        context.marshaling_start_nanos_set = true;
        serverLogger.debug("sending result.");
        // Set just before serialization starts, so a failure while writing the result, after bytes
        // may already be on the stream, is told apart from a failure inside the target.
        okToWriteResult = true;
        out.writeObject(context.result);
        writeMethodServerStats(out, context);
      } catch (ThreadDeath td) {
        // ThreadDeath is a "normal" Error that we must not catch.
        throw td;
      } catch (Throwable throwable) {
        // Catches failures from both the invocation and the serialization of the result; only
        // ThreadDeath escapes.
        context.server_exception = throwable;
      }
      if (context.server_exception != null) {
        context.server_exception = MBeanUtilities.getRootCause(context.server_exception);
        // AuthenticationException skips logging and the VM-error shutdown but is still sent to the
        // caller.
        if (!(context.server_exception instanceof AuthenticationException)) {
          boolean error = context.server_exception instanceof OutOfMemoryError;
          try {
            // Checked exceptions are logged only when PRINT_CHECKED_EXCEPTIONS is set, runtime
            // exceptions and errors always, and in both cases only when no MethodContext.monitor
            // is installed.
            if ((PRINT_CHECKED_EXCEPTIONS
                || ((context.server_exception instanceof RuntimeException)
                    || (context.server_exception instanceof Error)))
                && (MethodContext.monitor == null)) {
              printException(context.server_exception, ma);
            }
            // Extra memory and resource figures are logged only for OutOfMemoryError; the
            // free-memory line can be suppressed by a system property.
            if (error) {
              Runtime runtime = Runtime.getRuntime();
              serverLogger.fatal("Total memory = " + runtime.totalMemory());
              if (!Boolean.getBoolean("wt.skipFreeMemoryReportOnOutOfMemory")) {
                serverLogger.fatal("Free memory = " + runtime.freeMemory());
              }
              serverLogger.fatal("Active method contexts = " + MethodContext.getActiveCount());
              serverLogger.fatal("Database connections = " + MethodContext.getTotalConnections());
              serverLogger.fatal("Wrapped sockets = " + WrappedSocket.getNumSockets());
            }
          } finally {
            // In a finally so the server still stops even if the diagnostic logging above throws.
            if (STOP_ON_VM_ERROR && (context.server_exception instanceof VirtualMachineError)) {
              try {
                final MethodContextMonitor monitor = MethodContext.monitor;
                if (monitor != null) {
                  try {
                    monitor.logContextError(context);
                    if (!error
                        || !Boolean.getBoolean("wt.skipFullStackTraceOnOutOfMemoryError")) {
                      serverLogger.fatal(MBeanUtilities.getFullStackTraceAsString());
                    }
                  } catch (Throwable logThrown) {
                    if (!(logThrown instanceof InterruptedException)
                        && !(logThrown instanceof InterruptedIOException)) {
                      printException(context.server_exception, ma);
                    }
                  }
                }
              } finally {
                try {
                  serverLogger.fatal("Aborting...");
                } finally {
                  // Nested finally guarantees globalStop runs even if logging "Aborting..." itself
                  // throws.
                  MethodServerImpl.globalStop(true);
                }
              }
            }
          }
        }
        // Reset here so the marshal time covers sending the exception rather than the result.
        context.marshaling_start_nanos = end = System.nanoTime();
        context.marshaling_start_nanos_set = true;
        serverLogger.debug("sending server exception.");
        if (okToWriteResult) {
          // Writing the result had already started, so abort the stream with the exception.
          Throwable thrown = context.server_exception;
          // Errors are wrapped so an Exception is carried, e.g. an OutOfMemoryError becomes
          // InvocationTargetException(OutOfMemoryError).
          if (!(thrown instanceof Exception)) {
            thrown = new InvocationTargetException(thrown);
          }
          // The partly written result cannot be followed by a normal exception object, so the
          // write is aborted; as an IOException this skips the outer RuntimeException/Error catch.
          throw new WriteAbortedException(null, new MethodResultException(thrown));
        }
        // Same layout as the success path: one object, then the statistics block.
        out.writeObject(new MethodResultException(context.server_exception));
        writeMethodServerStats(out, context);
      }
    } catch (RuntimeException | Error e) {
      // Log on the server side before rethrowing.
      printException(e, mrs.args);
      throw e;
    } finally {
      context.unregister();
      // Adds one because this context was just unregistered and should still count as active for
      // this call.
      final int activeCount = MethodContext.getActiveCount() + 1;
      final long methodEnd = context.done_nanos;
      // Measured from the client's marshaling start, so it includes the transfer to the server.
      final long elapsed_nanos = methodEnd - ma.marshalingStartNanos;
      if (timingLogger.isInfoEnabled()) {
        final long elapsedMillis = roundNanosToNearestMilli(elapsed_nanos);
        final long nestedCallTime = roundNanosToNearestMilli(now - ma.marshalingStartNanos);
        // Example: marshaling start 0, now 2 ms, end 10 ms, done 13 ms gives "13 ms (2/8/3)"; if
        // marshaling never started, end is replaced by methodEnd so marshal time is 0.
        final long resultCreationTime =
            roundNanosToNearestMilli((context.marshaling_start_nanos_set ? end
                : methodEnd) - now);
        final long marshallTime = roundNanosToNearestMilli(
            methodEnd - (context.marshaling_start_nanos_set ? end : methodEnd));
        methodContextIdSuffix = ", " + elapsedMillis + " ms (" + nestedCallTime + '/'
            + resultCreationTime + '/' + marshallTime + ')';
      }
      if (METHOD_SUMMARY_INTERVAL > 0) {
        SUMMARY.add(ma.marshalingStartNanos, methodEnd, activeCount);
      }
      if (ACCESS_LOG_ENABLED || LogWriter.log.verboseStat) {
        String hostname = context.getClientHost();
        final String objectReference;
        if (context.server_exception != null) {
          objectReference = context.server_exception.getClass().getName();
        } else {
          objectReference =
              (context.result != null) ? context.result.getClass().getName() : "void";
        }
        final String jdbcData = context.getAccessLogDetail();
        // A redirect count of Integer.MAX_VALUE is reported as 0.
        final int redirect_index = (ma.redirects < Integer.MAX_VALUE) ? ma.redirects : 0;
        String username = context.getUserName();
        if (username == null) {
          // A single space keeps the username column present when no user is known.
          username = " ";
        }
        if (ACCESS_LOG_ENABLED) {
          // The leading comma leaves the first column empty; elapsed time is written in fractional
          // milliseconds.
          ACCESS_LOG.println(", " + //
              hostname + ", " + //
              (elapsed_nanos / 1000000d) + ", " + //
              redirect_index + "," + //
              activeCount + ", " + //
              ma.targetClass + "." + ma.targetMethod + ", " + //
              objectReference + ", " + //
              jdbcData + ", " + //
              username);
        }
        if (LogWriter.log.verboseStat) {
          LogWriter.log.println("stat", //
              new RequestStatistic(hostname, //
                  roundNanosToNearestMilli(elapsed_nanos), //
                  redirect_index, //
                  activeCount, //
                  ma.targetClass + "." + ma.targetMethod, //
                  objectReference, //
                  jdbcData, //
                  username));
        }
      }
      if (timingLogger.isInfoEnabled()) {
        final Object methodContextId = ma.methodContextId;
        // The context id is appended in brackets only when one is present.
        final String complete =
            (methodContextId != null) ? " [" + methodContextId + ']' : "";
        timingLogger.info("INVOKE: end " + ma.targetClass + '.' + ma.targetMethod + complete
            + ((methodContextIdSuffix != null) ? methodContextIdSuffix : ""));
      }
    }
  }

  /**
   * Adds 1/2 NANOS_PER_MILLI_AS_LONG to the nanos value then divides by NANOS_PER_MILLI_AS_LONG to
   * "round" to the nearest millisecond when converting to millis.
   */
  private static long roundNanosToNearestMilli(long nanos) {
    // Example: 1,499,999 ns gives 1 ms and 1,500,000 ns gives 2 ms.
    return (nanos + NANOS_PER_MILLI_AS_LONG_DIV_2) / NANOS_PER_MILLI_AS_LONG;
  }

  /**
   * Writes the method server's JDBC and JNDI call counts and elapsed times, if there were any
   * calls.
   *
   * @param out the output stream to send to
   * @param context the method context to write stats for
   * @throws IOException if a serialization problem occurs
   */
  private static void writeMethodServerStats(ObjectOutput out, MethodContext context)
      throws IOException {
    // Layout: a boolean, then if true the JDBC count, its nanos only if the count is positive, the
    // JNDI count, and its nanos only if positive; e.g. 3 JDBC and 0 JNDI calls write true, 3,
    // nanos, 0.
    MethodContext.MBean MBean = (MethodContext.MBean) context.mbean;
    final long jdbcCalls = MBean.getJDBCQueryCalls();
    final boolean saveJDBC = jdbcCalls > 0L;
    final long jndiCalls = MBean.getJNDICalls();
    final boolean saveJNDI = jndiCalls > 0L;
    final boolean writeStats = saveJDBC || saveJNDI;
    out.writeBoolean(writeStats);
    if (writeStats) {
      out.writeLong(jdbcCalls);
      if (saveJDBC) {
        out.writeLong(MBean.getJDBCElapsedNanos());
      }
      out.writeLong(jndiCalls);
      if (saveJNDI) {
        out.writeLong(MBean.getElapsedJNDINanos());
      }
    }
  }

  private void printException(Throwable aThrowable, MethodArgs ma) {
    // WrappedSocketException is logged at INFO with its message and no stack trace,
    // VirtualMachineError at FATAL, and everything else at ERROR with the stack trace.
    final boolean informative = aThrowable instanceof WrappedSocketException;
    // Uses the runtime class of the target object when there is one, otherwise the declared target
    // class name.
    final String name =
        ma.targetObject != null ? ma.targetObject.getClass().getName() : ma.targetClass;
    final Level level =
        informative ? Level.INFO : aThrowable instanceof VirtualMachineError ? Level.FATAL
            : Level.ERROR;
    serverLogger.log(level,
        (informative ? "Informative: " : "") + name + '.' + ma.targetMethod + " from "
            + ((MethodContext) ma.methodContext).getClientHost()
            + (informative ? (" : " + aThrowable.toString()) : ""),
        informative ? null : aThrowable);
  }
}
