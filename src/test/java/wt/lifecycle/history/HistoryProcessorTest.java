package wt.lifecycle.history;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlSurrogate;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.httpgw.HTTPGateway;
import wt.httpgw.HTTPRequestImpl;
import wt.httpgw.HTTPResponse;
import wt.httpgw.HTTPServer;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.ObjectHistory;
import wt.lifecycle.State;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Requests the life cycle history page of a stored object through the HTTP gateway's
 * wt.enterprise.URLProcessor/URLTemplateAction with action=lchistory: the page lists the object's history entry.
 */
public class HistoryProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void gatewayServesHistoryPage() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			AccessControlSurrogate object = (AccessControlSurrogate) PersistenceHelper.manager.store(AccessControlSurrogate.newAccessControlSurrogate());
			LifeCycleHistory history = LifeCycleHistory.newLifeCycleHistory();
			ObjectHistory link = null;
			try {
				history.setAction("Enter_Phase");
				history.setActorName("historyTestActor");
				history.setLifeCycleName("History test life cycle");
				history.setState(State.RELEASED);
				history.setPhaseName("History test phase");
				history = (LifeCycleHistory) PersistenceHelper.manager.store(history);
				link = (ObjectHistory) PersistenceHelper.manager.store(ObjectHistory.newObjectHistory(object, history));

				Properties cgi = new Properties();
				cgi.put("cgi.request_method", "GET");
				cgi.put("cgi.http_accept_language", "en");
				cgi.put("cgi.path_info", "/wt.enterprise.URLProcessor/URLTemplateAction");
				cgi.put("cgi.query_string", "action=lchistory&oid=" + URLEncoder.encode(new ReferenceFactory().getReferenceString(object), "UTF-8"));
				Integer id = Integer.valueOf(-2);
				HTTPResponse response = HTTPServer.processRequest(id, new HTTPRequestImpl(cgi, null, null));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(response);
				}
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				Field field = HTTPGateway.class.getDeclaredField("gateways");
				field.setAccessible(true);
				Map gateways = (Map) field.get(null);
				gateways.put(id, new HTTPGateway(new ByteArrayInputStream(new byte[0]), page));
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
					in.readObject();
				} finally {
					gateways.remove(id);
				}
				String answer = new String(page.toByteArray(), StandardCharsets.UTF_8);
				assertTrue(answer, answer.startsWith("Status: 200"));
				assertTrue(answer, answer.contains("historyTestActor"));
				assertTrue(answer, answer.contains("History test phase"));
				assertTrue(answer, answer.contains("Enter Phase"));
			} finally {
				if (link != null)
					PersistenceHelper.manager.delete(link);
				if (PersistenceHelper.isPersistent(history))
					PersistenceHelper.manager.delete(history);
				PersistenceHelper.manager.delete(object);
			}
		}
	}
}
