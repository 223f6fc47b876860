package wt.manager;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.intersvrcom.CCSStartUpManager;
import wt.log4j.LogR;
import wt.util.ProcessLauncher;
import wt.util.RollingFileOutputStream;
import wt.util.ThrowableUtils;
import wt.util.WTAppServerPropertyHelper;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * This class provides a reference main method that starts the server manager
 * (or the method server when it embeds the manager).
 *
 */

public class ServerLauncher {

    private static final String RESOURCE = "wt.manager.managerResource";

    private static volatile Process child_process = null;
    private static volatile boolean serviceFlag = false;
    private static volatile boolean stopping = false;

    static final Logger logger = LogR.getLogger(ServerLauncher.class.getName());
    static {
	//Make sure that our logger has a level of at least INFO.
        //This is because our side effects are mostly "info" messages and if we didn't ensure this
        //then each log call would require an expensive logger.isInfoEnabled() call first to avoid breaking the code.
        if (logger.getLevel() == null && !logger.isInfoEnabled()) {
            logger.setLevel(Level.INFO);
        }
    }

    /**
     * Tells ServerLauncher whether we are running as a service.
     *
     * It works the same whether called by services or non-services.
     */
    public static void setServiceFlag(boolean flag) {
	serviceFlag = flag;
    }

    private ServerLauncher() {
    }

    public static void startServer(String name, ServerManager serverManager) throws Exception {
	startServerReturningProcess(name, serverManager);
    }

    private static String getManagerServiceName() throws IOException {
	return WTProperties.getLocalProperties().getProperty("wt.method.embedManager", false) ? "MethodServer" : "ServerManager";
    }

    /**
     * Returns the Process launched for the server, or null if the server
     * was started in this JVM or the launcher returned no Process.
     * Call the startServer method if the Process is not needed.
     */
    public static Process startServerReturningProcess(String name, ServerManager serverManager) throws Exception {
	if (name.equals("ServerManager") && !WTAppServerPropertyHelper.isAppServerDeployment()) {
            CCSStartUpManager.performUpdates();
        }

	logger.info("Starting " + name);
	// Properties are reloaded before each start unless this JVM is itself running as a server.
	if (!RemoteServerManager.ServerFlag) {
	    WTProperties.reset();
	}
	String propKey = "wt.manager.cmd." + name;
        WTProperties wtProps = WTProperties.getLocalProperties();
	String cmd = wtProps.getProperty(propKey, null);

	/*
	 * Allow customization of how we're going to launch servers.
	 */
	String launcherName = wtProps.getProperty(propKey + "Launcher", null);
	if (null != launcherName) {
	    if (logger.isDebugEnabled()) logger.debug("Starting " + name + " with launcher: " + launcherName);
	    Class launcherClass = Class.forName(launcherName);
	    Method launchMethod;
            Object result;
            try {
                Object launcher;
                // call public Launcher(String name) constructor if possible else default constructor
                try {
                    Constructor nameConstructor = launcherClass.getConstructor(new Class[] {String.class});
                    launcher = nameConstructor.newInstance(new Object[] {name});
                } catch (Throwable t) {
                    ThrowableUtils.unwrapAndRethrowVirtualMachineErrors(t);
                    launcher = launcherClass.newInstance();
                }
                launchMethod = launcherClass.getMethod("launch",new Class[] {String.class});
                result = launchMethod.invoke(launcher, new Object[] { cmd });
            } catch (InvocationTargetException e) {
                Throwable inner = e.getTargetException();
                if (inner instanceof Error) {
                    throw (Error)inner;
                } else if (Exception.class.isInstance(inner)) {
                    throw (Exception)inner;
                } else {
                    throw new RuntimeException(inner);
                }
            }
	    // Only a Process result is returned or waited on; any other return value from launch()
	    // yields null, as if the server had started in this JVM.
	    if (result instanceof Process) {
		Process retVal = (Process)result;
                if (shouldWaitForChild(name)) {
                    retVal.waitFor();
                }
                return retVal;
	    } else {
                return null;
            }
	}

	if (null != cmd) {
	    String trimmedCmd = cmd.trim();
	    // A value ending in ".class" with no whitespace is treated as a class name and started
	    // inside this JVM, with the six-character suffix stripped; anything else is run as an
	    // external command line.
	    if (trimmedCmd.endsWith(".class") && trimmedCmd.indexOf(' ') < 0 && trimmedCmd.indexOf('\t') < 0 && trimmedCmd.indexOf('\n') < 0 && trimmedCmd.indexOf('\r') < 0) {
		// looks like a simple class name
		startInternal(name, trimmedCmd.substring(0, trimmedCmd.length() - 6), serverManager);
	    } else {
		if (logger.isDebugEnabled()) logger.debug("Starting " + name + " with command: " + cmd);
		return launchCmd(name, cmd);
	    }
	} else {
	    // Without a configured command the name itself must be a loadable class; a missing class
	    // is reported with localized message "5" instead of a raw ClassNotFoundException.
	    try {
		Class.forName(name);
	    } catch (ClassNotFoundException e) {
		Object[] params = { name };
		throw new Exception(WTMessage.getLocalizedMessage(RESOURCE, managerResource.UNKNOWN_SERVICE_NAME, params));
	    }
	    startInternal(name, name, serverManager);
	}
	return null;
    }

    public static Process launchCmd(String name, String cmd) throws Exception {
	return launchCmd(name, cmd, null, null, null, 0);
    }

    public static Process launchCmd(String name, String cmd, String pipeName, String outFile, String errFile, long maxSize) throws Exception {
        boolean shouldWaitForChild = shouldWaitForChild(name);
	attemptToFlushDGCRefs();

	String[] envp = getEnvp(name);

	return launchCmd(cmd, pipeName, outFile, errFile, maxSize, shouldWaitForChild, envp);
    }

    /**
     * Only the manager started under a service blocks on its child, so the service lives exactly
     * as long as that child process.
     */
    private static boolean shouldWaitForChild(String name) throws IOException {
        return(serviceFlag && name.equals(getManagerServiceName()));
    }

    /**
     * Launches the command with the environment of this JVM.
     */
    public static Process launchCmd(String cmd,
                                    String pipeName, String outFile, String errFile, long maxSize, boolean shouldWaitForChild ) throws Exception {
	return launchCmd( cmd, pipeName, outFile, errFile, maxSize, shouldWaitForChild, null);
    }

    public static Process launchCmd(String cmd, String pipeName, String outFile, String errFile, long maxSize, boolean shouldWaitForChild, String[] envp) throws Exception {

        outFile = (outFile != null) ? outFile.trim() : null;
        errFile = (errFile != null) ? errFile.trim() : null;

        Process p;
	String[] cmdArray = ProcessLauncher.splitCommandString(cmd);
        if (logger.isTraceEnabled()) {
            logger.trace("Launching process with cmd: " + cmd);
            logger.trace("Split into argument list: " + Arrays.toString(cmdArray));
        }

	if( null != envp ) {
	    p = Runtime.getRuntime().exec(cmdArray ,envp);
	} else {
	    p = Runtime.getRuntime().exec(cmdArray);
	}
	// Recorded so stopApplication can tell whether the most recently launched child is still
	// running.
	child_process = p;
	doProcessWait();

	// The child never receives input, so stdin is closed immediately.
	p.getOutputStream().close();  //close stdin


	// pipe the child's stdout/stderr to/from files if necessary
        OutputStream outStream = getBasicOutputStream(outFile, maxSize);
        // When stderr and stdout name the same file they share one stream, so both pipe threads
        // lock on the same object and lines from the two never interleave mid-line; the file is
        // closed only by the pipe that ends last.
        boolean sharedFile = (errFile != null) && (errFile.length() > 0) && (errFile.equals(outFile));
        if (sharedFile) {
            outStream = new SharedOutputStream(outStream);
        }
        OutputStream errStream = sharedFile ? outStream : getBasicOutputStream(errFile, maxSize);

	// Both streams must always be drained or closed; a child whose output pipe fills up can block.
	pipeFromTo(p.getInputStream(), outStream, pipeName + "-StdOut", shouldWaitForChild);
	pipeFromTo(p.getErrorStream(), errStream, pipeName + "-StdErr", shouldWaitForChild);

        if (shouldWaitForChild) {
            p.waitFor();
        }
	return p;
    }

    private static void pipeFromTo(InputStream in, OutputStream out, String name, boolean waitForActumn) throws Exception {
	// A null stream means no capture was configured, so the child's stream is closed rather than
	// read.
	if (out == null) {
	    in.close();
	    return;
	}

        // When the OutputStream from getBasicOutputStream() is a Noop placeholder, it is not wrapped
        // with SyncedOutputStream: the child process output is simply consumed and discarded so that
        // its stdio buffers never fill up.
        final SyncedOutputStream sos;
        final String streamName;
        if (out instanceof NoopOutputStream) {
            streamName = name + "-Sink";
            sos = null;
        } else {
            streamName = name + "-Capture";
            sos = new SyncedOutputStream(out);
        }

	Thread t = new Thread(new StreamPipe(in, sos), streamName);
        // Pipe threads are daemons unless this JVM waits on the child, so they never keep the JVM
        // alive on their own.
        if (!waitForActumn) {
            t.setDaemon(true);
        }
        t.start();
    }

        private static final class StreamPipe implements Runnable {
            private final InputStream inputStream;
            private final OutputStream outputStream;

            StreamPipe(final InputStream inputStream, final OutputStream sos) {
                this.inputStream = inputStream;
                this.outputStream = sos;
            }

            @Override
            public void run() {
                try {
                    if (outputStream != null) {

                        // copy the child's output byte by byte
                        int b;
                        while ((b = inputStream.read()) != -1) {
                            outputStream.write(b);
                        }

                    } else {

                        // simply consume the input stream's contents without
                        // pushing it into a (discarding) sink, so that the
                        // child's buffers don't become clogged
                        final int BUFFER_SIZE = 1024;
                        byte[] b = new byte[BUFFER_SIZE];
                        while (inputStream.read(b) != -1) {
                        }

                    }

                } catch (IOException e) {
                    // A read failure ends the thread with an unchecked exception; the finally
                    // block still closes the capture stream.
                    throw new RuntimeException(e);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }

        /**
         * A null file name disables capture, an empty one discards output while still draining it,
         * and any other name appends to a file that rolls over at maxSize.
         */
        private static OutputStream getBasicOutputStream(String file, long maxSize) throws Exception {
            if (file == null) {
                return null;
            } else if (file.length() == 0) {
                return new NoopOutputStream();
            } else {
                return new RollingFileOutputStream(file, true, maxSize);
            }
        }

        /**
         * placeholder output stream that ignores everything sent to it
         */
        private static final class NoopOutputStream extends OutputStream {
            NoopOutputStream() {
            }

            @Override
            public void write(int c) throws IOException {
            }
        }

        /**
         * The capture stream of a file that stdout and stderr share; it closes the file on the
         * second close, when both pipes are done with it.
         */
        private static final class SharedOutputStream extends FilterOutputStream {
            private int openPipes = 2;

            SharedOutputStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
            }

            @Override
            public synchronized void close() throws IOException {
                if (--openPipes == 0) {
                    super.close();
                }
            }
        }

        /**
         * OutputStream.write(int) implementation that serializes calls to
         * an underlying stream (typically a file opened for writing when capture
         * is enabled) such that the output from the supporting stderr handler
         * 'pipe' thread does not interfere with the stdout handler 'pipe' thread
         * result in the capture file being 'broken' at an arbitrary byte offset.
         */
        private static final class SyncedOutputStream extends FilterOutputStream {
            SyncedOutputStream(OutputStream out) {
                super(out);
            }

            @Override
            public void write(int b) throws IOException {
                // A line feed directly after a carriage return was already written as part of the
                // previous line break and is dropped.
                if (skipLF) {
                    skipLF = false;
                    if (b == '\n') {
                        return;
                    }
                }

                // Bytes are buffered until a CR or LF, then the whole line is written under a lock
                // on the shared stream, so each capture line reaches the file in one piece with
                // the platform line separator.
                if ((b != '\n') && (b != '\r')) {
                    lineBuffer.write(b);
                } else {
                    try {
                        lineBuffer.write(lineSeparatorBytes);
                        synchronized (out) {
                            lineBuffer.writeTo(out);
                            out.flush();
                        }

                    } finally {
                        // The buffer is reset even when the write fails, so a failed line is not
                        // written again with the next one.
                        lineBuffer.reset();

                        // a LF directly after a CR belongs to the same line break
                        if (b == '\r') {
                            skipLF = true;
                        }
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // a last line that the child ended without a line break is still written
                try {
                    if (lineBuffer.size() > 0) {
                        write('\n');
                    }
                } finally {
                    super.close();
                }
            }

            private static final byte[] lineSeparatorBytes = System.lineSeparator().getBytes(); // NB: on Windows boxes, this is '\r\n'...

            private final ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream(128);
            private boolean skipLF;
        }

    private static void attemptToFlushDGCRefs() {
        	// trigger a garbage collection so that remote references can be released
        	System.gc();	
    }

    private static void startInternal(String name, String className, ServerManager serverManager) throws Exception {
	Class<?> cl = Class.forName(className);
	if (CacheManager.class.isAssignableFrom(cl)) {
            // While a CacheManager subclass is being created, the class under registration is set
            // under the instance-tracking lock and then put back to the previous value, even if
            // construction throws.
            try (var cacheTrackingLockHolder = CacheManager.holdInstanceTrackingLock())
            {
                Class oldClass = CacheManager.getCacheServerClassBeingRegistered();
                try {
                    CacheManager.setCacheServerClassBeingRegistered(cl);
                    startInternal(name, cl, serverManager);
                } finally {
                    CacheManager.setCacheServerClassBeingRegistered(oldClass);
                }
            }

	} else {
	    startInternal(name, cl, serverManager);
	}
    }

    private static void startInternal(String name, Class<?> cl, ServerManager serverManager) throws Exception {
	// The class must have a public no-argument constructor and implement Remote; otherwise this
	// throws.
	Remote svc = (Remote)cl.newInstance();
	if (serverManager != null) {
            serverManager.registerServer(name, svc);
        }
    }

    private static void doProcessWait() throws Exception {
	String os = System.getProperty("os.name");
        WTProperties wtP = WTProperties.getLocalProperties();

        boolean forceSleep =
            wtP.getProperty("wt.manager.forceProcessWait", false);
        int sleepTime =
            wtP.getProperty("wt.manager.processWaitTime", 3000);

        // The pause after launching happens always on SunOS and elsewhere only when forced;
        // wt.manager.processWaitTime defaults to 3000 ms.
        if (forceSleep || "SunOS".equalsIgnoreCase(os)) {
	    // pause after launching the child process
	    Thread.sleep(sleepTime);
	}
    }

    public static void start() throws Exception {
	startServer(getManagerServiceName(), null);
    }

    public static void main(String[] args) throws Exception {
        WTContext.init(args,true);
	start();
	// Outside a service the JVM exits once the manager returns; under a service an exit is only
	// expected after stopApplication set the stopping flag, and is otherwise treated as fatal.
	if (!serviceFlag) {
	    System.exit(0); //we are not running as a service, so when ServerManager stops, we exit.
	} else if (!stopping) {
	    logger.fatal("Service stop not requested, but server manager exited");
	    System.exit(-1); //we are running as service, so we are not supposed to exit.
	} else {
	    stopping = false;
	}
    }

    public static void stopApplication() {
	try {
	    if (child_process != null) {
		// exitValue throws IllegalThreadStateException while the child is still running, which is
		// the only case in which a stop is requested.
		child_process.exitValue();
	    }
	} catch (IllegalThreadStateException itse) {
	    try {
		if (child_process != null) {
		    stopping = true;
		    RemoteServerManager.getDefault().stop();
		}
	    } catch (Exception ex) {
                logger.error("RemoteServerManager.getDefault().stop() threw an exception!", ex);
	    }
	}
    }

    /**
     * Builds the environment for the child process from this JVM's
     * environment plus the overrides configured for the given name.
     */
    protected static String[] getEnvp( String pipeName ) {
	// Build up an environment
	Map<String, String> env = new HashMap<String, String>();
	env.putAll(System.getenv());
        // Overrides are added last, so they replace inherited variables with the same name.
        env.putAll(getOverriddenEnv(pipeName));

	Set keySet = env.entrySet();
	List<String> envp = new ArrayList<>();
	for( Iterator envit = keySet.iterator() ; envit.hasNext() ; ) {
	    Map.Entry e = (Map.Entry)envit.next();
	    String envEntry = (String)e.getKey() + "=" + (String)e.getValue();
	    envp.add( envEntry );
	}

	return envp.toArray(new String[envp.size()]);
    }

    /**
     * @param pipeName - Name under which a method server is started (i.e. PreviewServer, WorkerServer, MethodServer etc.)
     * @return Collection of overridden environment variables.  Keys are variable names, values are variable values.
     */
    protected static Map<String, String> getOverriddenEnv( String pipeName ) {
        Map<String, String> env = new HashMap<>();
        try {
            WTProperties wtp = WTProperties.getLocalProperties();
            // For example, the property wt.manager.cmd.MethodServer.env.TMP=/x sets TMP=/x in the
            // MethodServer child's environment.
            String prefix = "wt.manager.cmd." + pipeName + ".env.";
            Set<String> propNames = wtp.stringPropertyNames();
            for (String key: propNames) {
                if (key.startsWith(prefix)) {
                    String variable = key.substring(prefix.length());
                    String value = wtp.getProperty(key);
                    if (value != null) {
                        env.put(variable, value);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("Failure retrieving environment variable properties for " + pipeName, e);
        }

        if (logger.isDebugEnabled() && !env.isEmpty()) {
            try {
                String nl = System.lineSeparator();
                String indent = nl + "  ";
                StringBuilder msg = new StringBuilder("Environment variable overrides for " + pipeName + ":");
                for (Map.Entry<String,String> e: env.entrySet()) {
                    msg.append(indent).append(e.getKey()).append('=').append(e.getValue());
                }
                logger.debug(msg.toString());
            } catch (Exception e) {
                logger.error("Failure printing environment variable overrides for " + pipeName, e);
            }
        }

        return env;
    }

}
