package wt.inf.team;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Runs the server half of RemoveAdHocRulesWithContainerKey with the services of
 * wt.services.properties started in this JVM as a method server does.
 */
public class RemoveAdHocRulesWithContainerKeyTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void movesCabinetEntriesOffTheContainerKey() throws Exception {
		RemoveAdHocRulesWithContainerKey.Server.start();
	}
}
