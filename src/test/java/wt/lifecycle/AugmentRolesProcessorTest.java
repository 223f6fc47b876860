package wt.lifecycle;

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
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.team.Team;
import wt.team.TeamReference;

/**
 * Requests the augment roles page of a team through the HTTP gateway's
 * wt.lifecycle.AugmentRolesProcessor/buildAugmentRoles: the page is that of the life cycle managed object using the team.
 */
public class AugmentRolesProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void teamPageIsThePageOfTheObjectUsingTheTeam() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			Team team = (Team) PersistenceHelper.manager.store(new Team());
			AccessControlSurrogate object = AccessControlSurrogate.newAccessControlSurrogate();
			try {
				object.setTeamId(TeamReference.newTeamReference(team));
				object = (AccessControlSurrogate) PersistenceHelper.manager.store(object);
				ReferenceFactory references = new ReferenceFactory();
				Properties cgi = new Properties();
				cgi.put("cgi.request_method", "GET");
				cgi.put("cgi.http_accept_language", "en");
				cgi.put("cgi.path_info", "/wt.lifecycle.AugmentRolesProcessor/buildAugmentRoles");
				cgi.put("cgi.query_string", "oid=" + URLEncoder.encode(references.getReferenceString(team), "UTF-8"));
				Integer id = Integer.valueOf(-3);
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
				assertTrue(answer, answer.contains("<PARAM NAME=\"oid\" VALUE=\"" + references.getReferenceString(object) + "\">"));
			} finally {
				if (PersistenceHelper.isPersistent(object))
					PersistenceHelper.manager.delete(object);
				PersistenceHelper.manager.delete(team);
			}
		}
	}
}
