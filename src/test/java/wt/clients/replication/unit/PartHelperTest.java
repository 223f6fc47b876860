package wt.clients.replication.unit;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Runs PartHelper's main with the services of wt.services.properties started in this JVM as a
 * method server does.
 */
public class PartHelperTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void mainCountsThePartsNamedEngine() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			PartHelper.main(new String[0]);
		}
		finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("Number of parts found with name ENGINE: "));
	}
}
