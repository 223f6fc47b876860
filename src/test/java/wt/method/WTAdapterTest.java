package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.Test;

import com.infoengine.object.IeRequest;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Param;
import com.infoengine.object.factory.Request;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.util.IEException;

import wt.ChildJvm;
import wt.org.OrganizationServicesHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * On an installed site (server manager on port 5641) the method server starts the adapter from wt.method.loadObjects;
 * webject requests sent to the address of its directory entry (localhost:5011) as wcadmin: the principal query of
 * service.properties answers the administrator, a group made through Create-Objects is found by Query-Objects and
 * updated by Update-Objects (and deleted afterwards), the administrator purges the principal cache, a webject without a
 * delegate is answered with an exception.
 */
public class WTAdapterTest {

	private static Object send(Webject webject) throws Exception {
		Task task = new Task(webject);
		Group server = new Group("SERVER");
		server.addElement(new Element());
		server.setAttributeValue(0, "auth-user", "wcadmin");
		task.getRequest().setContextGroup(server);
		long deadline = System.currentTimeMillis() + 60_000L;
		while (true) {
			try (Socket socket = new Socket("localhost", 5011)) {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(new Request(task.getRequest()));
				out.flush();
				return new ObjectInputStream(socket.getInputStream()).readObject();
			}
			catch (IOException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(1000L);
			}
		}
	}

	@Test
	public void answersWebjects() throws Exception {
		ChildJvm jvm = new ChildJvm("5641");
		jvm.onInstalledSite(jetty -> {
			Webject query = new Webject("Query-Objects");
			query.addParam(new Param("CLASS", "wt.org.WTUser"));
			query.addParam(new Param("WHERE", "name='wcadmin'"));
			query.addParam(new Param("ATTRIBUTE", "name"));
			query.addParam(new Param("GROUP_OUT", "users"));
			Object response = send(query);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			Group users = ((IeRequest) response).getCollection().getGroup("users");
			assertEquals(1, users.getElementCount());
			assertEquals("wcadmin", users.getAttributeValue(0, "name"));

			String name = "adaptergroup" + System.currentTimeMillis();
			Webject create = new Webject("Create-Objects");
			create.addParam(new Param("CLASS", "wt.org.WTGroup"));
			create.addParam(new Param("FIELD", "name=" + name));
			create.addParam(new Param("FIELD", "domain=System"));
			create.addParam(new Param("GROUP_OUT", "groups"));
			response = send(create);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			Webject groups = new Webject("Query-Objects");
			groups.addParam(new Param("CLASS", "wt.org.WTGroup"));
			groups.addParam(new Param("WHERE", "name='" + name + "'"));
			groups.addParam(new Param("ATTRIBUTE", "name"));
			groups.addParam(new Param("GROUP_OUT", "groups"));
			response = send(groups);
			assertEquals(name, ((IeRequest) response).getCollection().getGroup("groups").getAttributeValue(0, "name"));
			Webject update = new Webject("Update-Objects");
			update.addParam(new Param("CLASS", "wt.org.WTGroup"));
			update.addParam(new Param("WHERE", "name='" + name + "'"));
			update.addParam(new Param("FIELD", "description=made by the adapter"));
			update.addParam(new Param("ATTRIBUTE", "description"));
			update.addParam(new Param("GROUP_OUT", "updated"));
			response = send(update);
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			assertEquals("made by the adapter", ((IeRequest) response).getCollection().getGroup("updated").getAttributeValue(0, "description"));
			assertEquals("0\ndeleted\n", jvm.client(DeleteGroup.class.getName(), name));

			response = send(new Webject("Purge-Cache"));
			assertTrue(String.valueOf(response), response instanceof IeRequest);
			assertEquals(0, ((IeRequest) response).getCollection().size());

			Webject parts = new Webject("Query-Objects");
			parts.addParam(new Param("CLASS", "wt.part.WTPart"));
			response = send(parts);
			assertTrue(String.valueOf(response), response instanceof IEException);
			assertTrue(((IEException) response).getMessage(), ((IEException) response).getMessage().contains("wt.part.WTPart"));
		});
	}

	public static class DeleteGroup implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("delete", DeleteGroup.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String delete(String name) throws WTException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				OrganizationServicesHelper.manager.delete(OrganizationServicesHelper.manager.getGroup(name));
				return "deleted";
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}
}
