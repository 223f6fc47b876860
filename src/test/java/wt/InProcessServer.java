package wt;

import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;

/**
 * Starts the services of wt.services.properties in the test's JVM as a method server does: with the server flag set
 * and a method context on the calling thread. {@link #stop} undoes {@link #start} and is called on the same thread.
 */
public final class InProcessServer {

	private static MethodContext context;
	private static boolean serverFlag;

	private InProcessServer() {
	}

	/** Sets the server flag, then makes the method context, then starts the services, some of which need that context. */
	public static void start() throws Exception {
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		context = new MethodContext(null, null);
		ManagerServiceFactory.getDefault().startup();
	}

	/** Frees and unregisters the method context, shuts the services down and restores the server flag. */
	public static void stop() {
		context.freeConnection();
		context.unregister();
		context = null;
		ManagerServiceFactory.getDefault().shutdown();
		RemoteMethodServer.ServerFlag = serverFlag;
	}
}
