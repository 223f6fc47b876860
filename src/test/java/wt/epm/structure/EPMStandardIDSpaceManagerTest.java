package wt.epm.structure;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.ufid.FederatableServerHelper;

/**
 * Starts the services as a method server does and asks the ID space manager (300) for the local server's ID space,
 * which is named after the local repository of the ufid service.
 */
public class EPMStandardIDSpaceManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void localSpaceIsNamedAfterTheLocalRepository() throws Exception {
		assertEquals("WINDCHILL:" + FederatableServerHelper.service.getLocalRepository().getGuid(), EPMIDSpaceHelper.manager.getLocalServerSpaceName());
	}
}
