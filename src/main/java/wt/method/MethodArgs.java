package wt.method;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.log4j.LoggingFacade;
import wt.servlet.BaseServletState;
import wt.util.WTProperties;

public
class MethodArgs implements Externalizable {

private static final boolean VERBOSE_CLIENT = initVerboseClient();
private static final LoggingFacade.LoggerFacade verboseClientLogger = LoggingFacade.getLogger("wt.method.client");

private static boolean initVerboseClient() {
	try {
		return WTProperties.getLocalProperties().getProperty("wt.method.verboseClient", false);
	} catch (Throwable error) {
		System.err.println("Error initializing " + MethodArgs.class.getName());
		error.printStackTrace(System.err);
		throw new ExceptionInInitializerError(error);
	}
}

static
{
    if (VERBOSE_CLIENT) verboseClientLogger.setLevel(LoggingFacade.LoggerFacade.Level.ALL);
}

static final long serialVersionUID = 5L;

Object methodContext;

private static final String READER_CLASS = "wt.method.MethodArgsReader";

static volatile MethodArgsReaderIfc reader;

static boolean BUFFER_RESULT;
boolean bufferResult = BUFFER_RESULT;

/**
 * The name of the target method.
 */
public String targetMethod;
public String targetClass;

/**
 * The object that supports the targetMethod.
 */
public Object targetObject;

/**
 * The types of the arguments to targetMethod.
 */
public Class[] argTypes;

/**
 * The argument values to the method.
 */
public Object[] argObjects;

/**
 * The client authentication.
 */
public Object authentication;

Object methodContextId;
Object servletRequestId = BaseServletState.getServletRequestId();
String servletRemoteAddr = BaseServletState.getRemoteAddr();
int redirects;

/**
 * Metrics captured when the reader starts unmarshaling these arguments.
 */
long marshalingStartMillis, marshalingStartNanos;
boolean marshalingStartNanosSet;
long marshalingStartProcessCpuNanos,
     marshalingStartCpuNanos,
     marshalingStartUserNanos;
boolean cpuTimesCaptured;

/**
 * Default constructor for externalization.
 */
public MethodArgs() {}

public MethodResult newResult() {
    return new MethodResult();
}

public void readExternal(ObjectInput in)
throws IOException, ClassNotFoundException
{
    if (reader == null) try {
        reader = (MethodArgsReaderIfc)Class.forName(READER_CLASS).newInstance();
    } catch (Exception e) {
        throw new RuntimeException(e.toString());
    }
    reader.readExternal(this, in);
}

/**
 * Writes the buffer flag, redirect count, target method and class, trace
 * data, authentication and target object, followed by a count of arguments
 * and, for each argument, its type name and value.
 */
public void writeExternal(ObjectOutput out) throws IOException {
    try {
        out.writeBoolean(bufferResult);
        out.writeInt(redirects);

        out.writeUTF(targetMethod);
        out.writeUTF(targetClass);

        verboseClientLogger.debug("writing client trace data.");
        out.writeObject(methodContextId);
        out.writeObject(servletRequestId);
        out.writeUTF(servletRemoteAddr != null ? servletRemoteAddr : "");

        verboseClientLogger.debug("sending client authentication.");
        out.writeObject(authentication);

        if (targetObject != null)
            verboseClientLogger.debug("sending target object.");
        out.writeObject(targetObject);

        if (argObjects != null)
            verboseClientLogger.debug("sending arguments.");
        if (argObjects == null)
            out.writeInt(0);
        else {
            out.writeInt(argObjects.length);
            for (int i = 0; i < argObjects.length; i++) {
                out.writeUTF(argTypes[i].getName());
                out.writeObject(argObjects[i]);
            }
        }
    } finally {
        out.flush();
    }
    verboseClientLogger.debug("waiting for response...");
}

}
