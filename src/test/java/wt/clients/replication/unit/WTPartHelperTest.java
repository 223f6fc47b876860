package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;

/**
 * Runs the part finders of WTPartHelper with the services of wt.services.properties started in
 * this JVM as a method server does.
 */
public class WTPartHelperTest {

	private static MethodContext context;
	private static boolean serverFlag;

	@BeforeClass
	public static void startServices() throws Exception {
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		ManagerServiceFactory.getDefault().startup();
		context = new MethodContext(null, null);
	}

	@AfterClass
	public static void stopServices() {
		context.freeConnection();
		context.unregister();
		ManagerServiceFactory.getDefault().shutdown();
		RemoteMethodServer.ServerFlag = serverFlag;
	}

	@Test
	public void findsNoPartForAnUnknownNameOrNumber() throws Exception {
		assertEquals(0, WTPartHelper.findPartByName(" no such part ").length);
		assertEquals(0, WTPartHelper.findPartByNumber("NO-SUCH-NUMBER").length);
		assertEquals(0, WTPartHelper.findParts("NO-SUCH-NUMBER", "no such part").length);
	}
}
