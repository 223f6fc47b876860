package wt.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.fc.PersistenceServerHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;

/**
 * Stores an enabled team template of a new container, then runs TeamTemplateCache as the README does against a server manager on port 5591
 * and the web application in Jetty: the method server fills its cache from the database and the program prints the
 * template among the cached ones.
 */
public class TeamTemplateCacheTest {

	@Test
	public void anUpdateMessageCarriesItsTemplateToAnotherServer() throws Exception {
		TeamTemplate template = new TeamTemplate();
		template.setName("Sent");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new TeamTemplateCache.UpdateMessage(TeamTemplateCache.UpdateMessage.ADD,
					new Object[] { new TeamTemplateCache.TeamTemplateEntry(template) }));
		}
		TeamTemplateCache.UpdateMessage received = (TeamTemplateCache.UpdateMessage) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("Sent", ((TeamTemplateCache.TeamTemplateEntry) received.getArgs()[0]).getTeamTemplate().getName());
	}

	@Test
	public void printsTheTemplatesTheMethodServerCached() throws Exception {
		InProcessServer.start();
		String name = "CachedTeam" + System.nanoTime();
		ExchangeContainer container = InProcessServer.storeWithDomains(name);
		TeamTemplate template = TeamTemplate.newTeamTemplate();
		template.setName(name);
		template.setEnabled(true);
		template.setContainerReference(WTContainerRef.newWTContainerRef(container));
		PersistenceServerHelper.manager.insert(template);
		ChildJvm jvm = new ChildJvm("5591");
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			String text = jvm.signedInClient(jetty, TeamTemplateCache.class.getName());
			assertTrue(text, text.contains(template.getName()));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				PersistenceServerHelper.manager.remove(template);
				InProcessServer.deleteWithDomains(container);
				InProcessServer.stop();
			}
		}
	}
}
