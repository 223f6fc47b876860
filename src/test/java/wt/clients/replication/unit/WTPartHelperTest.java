package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Runs the part finders of WTPartHelper with the services of wt.services.properties started in
 * this JVM as a method server does.
 */
public class WTPartHelperTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsNoPartForAnUnknownNameOrNumber() throws Exception {
		assertEquals(0, WTPartHelper.findPartByName(" no such part ").length);
		assertEquals(0, WTPartHelper.findPartByNumber("NO-SUCH-NUMBER").length);
		assertEquals(0, WTPartHelper.findParts("NO-SUCH-NUMBER", "no such part").length);
	}
}
