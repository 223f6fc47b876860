package wt.team;

import static org.junit.Assert.assertNotNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;

/**
 * Runs the server half of TeamTemplateCache (its report of the cached team templates) with the
 * services of wt.services.properties started in this JVM as a method server does.
 */
public class TeamTemplateCacheTest {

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
	public void reportsTheCachedTeamTemplates() throws Exception {
		assertNotNull(TeamTemplateCache.TeamTemplateCacheReporter.Report());
	}
}
