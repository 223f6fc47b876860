package wt.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.ChildJvm;

/**
 * Starts a server manager on port 5300 once and runs the README's server manager client programs
 * against it as child JVMs.
 */
public class ServerManagerClientsTest {

	private static final ChildJvm JVM = new ChildJvm("5300");
	private static Process serverManager;

	@BeforeClass
	public static void startServerManager() throws Exception {
		serverManager = JVM.startServerManager();
	}

	@AfterClass
	public static void stopServerManager() throws Exception {
		try {
			assertEquals("0\nServer Manager stopped.", JVM.client("wt.manager.RemoteServerManager", "stop").trim());
		}
		finally {
			ChildJvm.stop(serverManager);
		}
	}

	@Test
	public void remoteServerManagerPrintsInfoAndPings() throws Exception {
		String info = JVM.client("wt.manager.RemoteServerManager");
		assertTrue(info, info.startsWith("0\nstart date = "));
		assertTrue(info, info.contains("Number of servers launched       = "));
		String pings = JVM.client("wt.manager.RemoteServerManager", "3");
		assertTrue(pings, pings.startsWith("0\nPerforming 3 calls...\n"));
		assertTrue(pings, pings.trim().endsWith("calls/sec"));
	}

	@Test
	public void remoteMasterServerManagerPrintsInfoOfTheMaster() throws Exception {
		String info = JVM.client("wt.manager.RemoteMasterServerManager");
		assertTrue(info, info.startsWith("0\nstart date = "));
		assertTrue(info, info.contains("Number of getInfo calls          = "));
	}
}
