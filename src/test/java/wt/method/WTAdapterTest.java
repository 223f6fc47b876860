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

/**
 * On an installed site (server manager on port 5641) the method server starts the adapter from wt.method.loadObjects;
 * webject requests sent to the address of its directory entry (localhost:5011) as wcadmin: the principal query of
 * service.properties answers the administrator, the administrator purges the principal cache, a webject without a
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
		new ChildJvm("5641").onInstalledSite(jetty -> {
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
}
