package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.infoengine.object.IeRequest;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Param;
import com.infoengine.object.factory.Request;
import com.infoengine.object.factory.Task;
import com.infoengine.object.factory.Webject;
import com.infoengine.util.IEException;

import wt.InProcessServer;

/**
 * Starts the adapter as wt.method.loadObjects does and sends webject requests to its socket, at the address of its
 * directory entry: the principal query of service.properties answers the administrator; a webject without a
 * delegate is answered with an exception.
 */
public class WTAdapterTest {

	@BeforeClass
	public static void start() throws Exception {
		InProcessServer.start();
		new WTAdapter();
		for (int i = 0; i < 300 && !WTAdapter.ADAPTER_INITIALIZED; i++)
			Thread.sleep(100);
		assertTrue(WTAdapter.ADAPTER_INITIALIZED);
	}

	@AfterClass
	public static void stop() {
		InProcessServer.stop();
	}

	private static Object send(Webject webject) throws Exception {
		Task task = new Task(webject);
		Group server = new Group("SERVER");
		server.addElement(new Element());
		server.setAttributeValue(0, "auth-user", "wcadmin");
		task.getRequest().setContextGroup(server);
		try (Socket socket = new Socket("localhost", WTAdapter.getWtAdapterPort())) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(new Request(task.getRequest()));
			out.flush();
			return new ObjectInputStream(socket.getInputStream()).readObject();
		}
	}

	@Test
	public void queriesPrincipals() throws Exception {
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
	}

	@Test
	public void refusesAWebjectWithoutDelegate() throws Exception {
		Webject query = new Webject("Query-Objects");
		query.addParam(new Param("CLASS", "wt.part.WTPart"));
		Object response = send(query);
		assertTrue(String.valueOf(response), response instanceof IEException);
		assertTrue(((IEException) response).getMessage(), ((IEException) response).getMessage().contains("wt.part.WTPart"));
	}
}
