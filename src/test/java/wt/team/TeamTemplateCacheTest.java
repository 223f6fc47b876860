package wt.team;

import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Runs the server half of TeamTemplateCache (its report of the cached team templates) with the
 * services of wt.services.properties started in this JVM as a method server does.
 */
public class TeamTemplateCacheTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void reportsTheCachedTeamTemplates() throws Exception {
		assertNotNull(TeamTemplateCache.TeamTemplateCacheReporter.Report());
	}
}
