package wt.load;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Sends a user line through the load service to LoadUser.createUser (named in the map file) and checks
 * that a line without the user name is rejected by the loader, which reports the missing field, and fails
 * the load. (A line that stores a user or group needs the site's exchange container, which the shared test
 * DB must not hold: storing a user creates its personal cabinet there, a group takes its container.)
 */
public class LoadUserTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		SessionServerHelper.manager.setAccessEnforced(false);
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void userLineWithoutNameIsRejected() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			System.setOut(new PrintStream(printed, true, "UTF-8"));
			InProcessServer.load(Arrays.asList("User~create~wt.load.LoadUser.createUser~newUser~fullName~email"),
					Arrays.asList("User,,Load Test User,load@example.com"), "User", new Hashtable());
			fail("the line without a user name was loaded");
		} catch (WTException expected) {
			assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("Required field \"newUser\" is missing"));
		} finally {
			System.setOut(out);
		}
	}
}
