package wt.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.ufid.Repository;

/**
 * Starts the services as a method server does and runs a query through the federation service (210) over no federated
 * service: local objects that are no proxies come back only when asked for.
 */
public class StandardFederationServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void findsLocalObjectsOnlyWhenAsked() throws Exception {
		Repository repository = (Repository) PersistenceHelper.manager.store(Repository.newRepository("federation" + System.nanoTime(), "elsewhere"));
		try {
			QuerySpec spec = new QuerySpec(Repository.class);
			spec.appendWhere(new SearchCondition(Repository.class, Repository.GUID, SearchCondition.EQUAL, repository.getGuid()), new int[] { 0 });
			QueryResult local = FederationHelper.service.findObjects(spec, new String[0], true);
			assertEquals(1, local.size());
			assertEquals(PersistenceHelper.getObjectIdentifier(repository), PersistenceHelper.getObjectIdentifier((Repository) local.nextElement()));
			assertEquals(0, FederationHelper.service.findObjects(spec, new String[0], false).size());
		}
		finally {
			PersistenceHelper.manager.delete(repository);
		}
	}

	@Test
	public void redirectsThatFormACycleFail() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String base = "http://localhost:" + server.getAddress().getPort();
		AtomicInteger requests = new AtomicInteger();
		server.createContext("/", exchange -> {
			// /a and /b redirect to each other; the 21st request is answered, so that a client that follows the cycle ends.
			boolean redirect = requests.incrementAndGet() <= 20;
			exchange.getResponseHeaders().add("Location", base + (exchange.getRequestURI().getPath().equals("/a") ? "/b" : "/a"));
			exchange.sendResponseHeaders(redirect ? 302 : 200, -1);
			exchange.close();
		});
		server.start();
		try {
			FederationUtilities.executeHTTPRequest("GET", base + "/a", null);
			fail();
		}
		catch (FederationServicesException e) {
			assertEquals(2, requests.get());
		}
		finally {
			server.stop(0);
		}
	}
}
