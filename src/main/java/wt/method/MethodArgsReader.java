/*
 * Deserialises a MethodArgs on the server, reading fields in exactly the order
 * MethodArgs.writeExternal writes them: buffer flag, redirect count, method, class, trace data,
 * authentication, target object, then a count followed by a type name and value for each argument.
 * Before reading, it waits for the method server to be ready and records wall-clock, nanosecond
 * and CPU start times on the args. Once trace data is read, it attaches a new MethodContext. Every
 * failure is logged and, if a context exists, unregistered before the error propagates. The trust
 * set up by CallContext is reset on every exit path.
 */
package wt.method;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.WriteAbortedException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.log4j.LogR;
import wt.util.WTProperties;
import wt.verification.CallContext;

/**
 * Loaded by name in MethodArgs.readExternal, which is why it has a public no-argument constructor.
 */
public class MethodArgsReader implements MethodArgsReaderIfc {
	
private static final String versionID = "$Header: /Windchill/current/wt/method/MethodArgsReader.java 10    11/25/98 4:54p Xyz $";

/**
 * Both default to false and are read once; failing to read them fails class initialisation.
 */
private static final boolean VERBOSE_SERVER;
private static final boolean SERVER_METHOD_TIMING;

static {
	try {
		WTProperties p = WTProperties.getLocalProperties();
		VERBOSE_SERVER = p.getProperty("wt.method.verboseServer", false);
		SERVER_METHOD_TIMING = p.getProperty("wt.method.serverMethodTiming", false);
	} catch (Throwable error) {
		System.err.println("Error initializing " + MethodArgsReader.class.getName());
		error.printStackTrace(System.err);
		throw new ExceptionInInitializerError(error);
	}
}

private static final Logger serverLogger = LogR.getLogger("wt.method.server");

static {
    // The level is only raised to DEBUG, never lowered, so a logger already set more verbosely
    // stays as it is.
    if (VERBOSE_SERVER && !serverLogger.isDebugEnabled()) {
        serverLogger.setLevel(Level.DEBUG);
    }
}

private static final Logger timingLogger = LogR.getLogger("wt.method.server.timing");

static {
    // The same rule applies here: the timing logger is raised to INFO only when it is not already
    // at INFO or finer.
    if(SERVER_METHOD_TIMING && !timingLogger.isInfoEnabled())
        timingLogger.setLevel(Level.INFO);
}

/**
 * Blocks until the method server is ready, so the marshaling start times exclude that wait.
 */
public void readExternal(MethodArgs args, ObjectInput in) throws IOException, ClassNotFoundException {
    // wait until the method server is ready before reading any input
    MethodServerImpl.waitUntilReady();

	// start timing
	args.marshalingStartMillis = System.currentTimeMillis();
	args.marshalingStartNanos = System.nanoTime();
	// This flag tells later readers that marshalingStartNanos holds a real value, since zero could
	// otherwise be ambiguous.
	args.marshalingStartNanosSet = true;
    MethodContextMonitor monitor = MethodContext.monitor;
	// Set to -1 when there is no monitor or process CPU monitoring is off.
	args.marshalingStartProcessCpuNanos = monitor != null && monitor.processCpuTimeMonitoringEnabled ? MBeanUtilities.getProcessCpuTime() : -1;

	// capture starting thread CPU times when supported and enabled
	if (MBeanUtilities.CURRENT_THREAD_CPU_TIME_SUPPORTED && MBeanUtilities.isThreadCpuTimeEnabled()) {
		// Thread CPU and user times are captured only when the JVM supports them and they are
		// enabled, and cpuTimesCaptured records that.
		args.marshalingStartCpuNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadCpuTime();
		args.marshalingStartUserNanos = MBeanUtilities.THREAD_MBEAN.getCurrentThreadUserTime();
		args.cpuTimesCaptured = true;
	}

        // set up trust for deserializing the input; reset in the finally block
        ObjectInput trustedIn = CallContext.computeTrustForObjectInput(in);
	try {
            // The read order must match writeExternal field for field; any mismatch corrupts every
            // later read.
            args.bufferResult = in.readBoolean();
	    args.redirects = in.readInt();
	    args.targetMethod = in.readUTF();
            args.targetClass = in.readUTF();

            serverLogger.debug("reading client trace data.");
            args.methodContextId = in.readObject();
            args.servletRequestId = in.readObject();
            String s = in.readUTF();
            // The writer sends "" for a null address, and this line maps it back to null.
            if (s != null && s.length() == 0) s = null;
            args.servletRemoteAddr = s;

            // The context is created before authentication is read; from this point on, every
            // failure path unregisters it.
            args.methodContext = new MethodContext(args);
            serverLogger.debug("reading client authentication.");
            args.authentication = in.readObject();

            serverLogger.debug("reading target object.");
            args.targetObject = in.readObject();

            if (timingLogger.isInfoEnabled()) {
            	Object methodContextId = args.methodContextId;
                timingLogger.info("INVOKE: start " + MethodUtils.getTargetClassName(args) + '.'
                        + args.targetMethod + (methodContextId != null ?
                        		" [" + methodContextId + ']' : ""));
            }

			serverLogger.debug("reading arguments.");
			// A count of zero or less leaves argObjects and argTypes unset. For example, a count
			// of 2 reads name, value, name, value.
			int count = in.readInt();
			Class type;
			if (count > 0) {
                args.argObjects = new Object[count];
                args.argTypes = new Class[count];
				for (int i = 0; i < count; i++) {
					String name = in.readUTF();
					args.argObjects[i] = in.readObject();
					// Class.forName cannot resolve primitive names such as "int", so they are
					// mapped to the TYPE constants.
					if (name.equals(BOOLEAN_TYPE))
						type = Boolean.TYPE;
					else if (name.equals(BYTE_TYPE))
						type = Byte.TYPE;
					else if (name.equals(CHAR_TYPE))
						type = Character.TYPE;
					else if (name.equals(SHORT_TYPE))
						type = Short.TYPE;
					else if (name.equals(INT_TYPE))
						type = Integer.TYPE;
					else if (name.equals(LONG_TYPE))
						type = Long.TYPE;
					else if (name.equals(FLOAT_TYPE))
						type = Float.TYPE;
					else if (name.equals(DOUBLE_TYPE))
						type = Double.TYPE;
					else if (name.equals(VOID_TYPE))
						type = Void.TYPE;
					else
						type = Class.forName(name);
                    args.argTypes[i] = type;
				}
			}
		} catch (final WriteAbortedException ioe) {
			// Logs the wrapped cause when there is one, so the log shows the underlying error
			// rather than the wrapper.
			if (ioe.detail != null) printException(ioe.detail, args);
			else printException(ioe, args);
			if (args.methodContext != null)
				((MethodContext)args.methodContext).unregister();
			throw ioe;
		} catch (final IOException ioe) {
			printException(ioe, args);
			if (args.methodContext != null)
				((MethodContext)args.methodContext).unregister();
			throw ioe;
		} catch (final RuntimeException rte) {
			printException(rte, args);
			if (args.methodContext != null)
				((MethodContext)args.methodContext).unregister();
			throw rte;
		} catch (final Exception e) {
			// Other checked exceptions, such as ClassNotFoundException from Class.forName, are
			// rethrown wrapped in a WriteAbortedException with a null message.
			printException(e, args);
			if (args.methodContext != null)
				((MethodContext)args.methodContext).unregister();
			throw new WriteAbortedException((String)null, e);
		} catch (final ExceptionInInitializerError eiie) {
			// Caught before the general Error handler, so the initialiser's cause is logged
			// instead of the wrapper.
			final Throwable t = eiie.getException();
			if (t != null) printException(t, args);
			else printException(eiie, args);
			if (args.methodContext != null)
				((MethodContext)args.methodContext).unregister();
			throw eiie;
		} catch (final Error err) {
			printException(err, args);
			if (args.methodContext != null)
                ((MethodContext)args.methodContext).unregister();
            throw err;
        } finally {
		    // Runs after success or any failure, so the trust set for this input never outlives
		    // the read.
		    CallContext.resetTrustForObjectInput(trustedIn);
		}
	}

/**
 * Chooses the most detailed prefix available: with a context it includes the client host, without
 * one it uses class and method, or the method alone. Nothing is logged when the context, class and
 * method are all null. Errors while building the message fall back to a generic one.
 */
private void printException(Throwable t, MethodArgs args) {
	try {
        if (args.methodContext != null) {
            String targetClassName = MethodUtils.getTargetClassName(args);
            serverLogger.error(targetClassName + '.' + args.targetMethod +
                    " from " + ((MethodContext)args.methodContext).getClientHost() +
                    ": ", t);
        } else if (args.targetClass != null) {
            String targetClassName = MethodUtils.getTargetClassName(args);
            serverLogger.error(targetClassName + '.' + args.targetMethod +
                    ": ", t);
        } else if (args.targetMethod != null) {
            serverLogger.error(args.targetMethod + ": ", t);
        }
    } catch (Exception ex) {
        serverLogger.error("Exception occured", t);
    }
}

/**
 * Names of the primitive types, such as "int", matched against the type names in the stream.
 */
private static final String
    BOOLEAN_TYPE = Boolean.TYPE.getName(),
    BYTE_TYPE    = Byte.TYPE.getName(),
    CHAR_TYPE    = Character.TYPE.getName(),
    SHORT_TYPE   = Short.TYPE.getName(),
    INT_TYPE     = Integer.TYPE.getName(),
    LONG_TYPE    = Long.TYPE.getName(),
    FLOAT_TYPE   = Float.TYPE.getName(),
    DOUBLE_TYPE  = Double.TYPE.getName(),
    VOID_TYPE    = Void.TYPE.getName();

}
