package wt.federation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infoengine.SAK.Task;
import com.infoengine.object.factory.Element;
import com.sun.net.httpserver.HttpServer;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.ObjectVector;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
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
	@Test
	public void readOfOutputPipeEndsWhenTheTaskEnds() throws Exception {
		String key = StandardFederationService.RMIStreamHandler.createPipe();
		CountDownLatch requested = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try {
				requested.await();
				StandardFederationService.RMIStreamHandler.readBytes(key);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		reader.setDaemon(true);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The task answers with no output only once the client waits on the still empty pipe.
			requested.countDown();
			for (int i = 0; i < 200 && reader.getState() != Thread.State.WAITING; i++)
				try { Thread.sleep(50); } catch (InterruptedException e) { }
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String url = System.getProperty(Task.TASK_PROCESSOR_URL_PROPERTY);
		System.setProperty(Task.TASK_PROCESSOR_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort());
		reader.start();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			FederationHelper.service.doAction("Query", new Object[][] { { "$OUTPUT_PIPE", key }, { "objects", new Element() } }, null);
			reader.join(10000);
			assertFalse(reader.isAlive());
		}
		finally {
			if (url == null)
				System.clearProperty(Task.TASK_PROCESSOR_URL_PROPERTY);
			else
				System.setProperty(Task.TASK_PROCESSOR_URL_PROPERTY, url);
			server.stop(0);
			StandardFederationService.RMIStreamHandler.closePipe(key);
		}
	}
	@Test
	public void remoteObjectsWithStoredProxiesComeBackAsTheStoredProxies() throws Exception {
		String name = "fed" + System.nanoTime();
		Vector found = new Vector();
		FederatedService remote = (FederatedService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { FederatedService.class },
				(p, method, args) -> method.getName().equals("getServiceName") ? name
						: method.getName().equals("findObjects") ? new QueryResult(new ObjectVector(new Vector(found))) : null);
		ServiceIdentifier serviceId = ServiceIdentifier.newServiceIdentifier(remote.getClass().getName(), name);
		found.addAll(Arrays.asList(proxy(name, 1, serviceId), proxy(name, 2, serviceId)));
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ProxyPartMaster p1 = (ProxyPartMaster) PersistenceHelper.manager.store(proxy(name, 1, serviceId));
			ProxyPartMaster p2 = (ProxyPartMaster) PersistenceHelper.manager.store(proxy(name, 2, serviceId));
			try {
				QuerySpec spec = new QuerySpec(ProxyPartMaster.class);
				spec.appendWhere(new SearchCondition(ProxyPartMaster.class, ProxyPartMaster.NUMBER, SearchCondition.LIKE, name + "%"), new int[] { 0 });
				QueryResult result = FederationHelper.service.findObjects(spec, new Vector(Arrays.asList(remote)).elements(), false);
				assertEquals(2, result.size());
				while (result.hasMoreElements())
					assertTrue(PersistenceHelper.isPersistent(result.nextElement()));
			}
			finally {
				PersistenceHelper.manager.delete(p1);
				PersistenceHelper.manager.delete(p2);
			}
		}
	}

	private static ProxyPartMaster proxy(String name, int i, ServiceIdentifier serviceId) throws Exception {
		ProxyPartMaster proxy = ProxyPartMaster.newProxyPartMaster(name + i, name + i);
		proxy.setSourceObjectId("source" + i);
		proxy.setServiceId(serviceId);
		return proxy;
	}
}
