package wt.manager;

import static org.junit.Assert.assertEquals;

import java.rmi.server.UnicastRemoteObject;

import org.junit.Test;

import wt.util.WTProperties;

/**
 * Removes all servers from a server table that holds a registered server of a service started with two instances, as
 * the server manager does when it stops all servers.
 */
public class ServerTableTest {

	@Test(timeout = 10000)
	public void removeAllEmptiesAServiceOfTwoInstances() throws Exception {
		String name = "TwoInstances" + System.nanoTime();
		WTProperties.getLocalProperties().setProperty("wt.manager.monitor.start." + name, "2");
		UnicastRemoteObject server = new UnicastRemoteObject() {};
		try {
			ServerTable table = new ServerTable();
			table.registerServer(name, server);
			table.removeAll();
			assertEquals(0, table.getAllServers(name).size());
		} finally {
			UnicastRemoteObject.unexportObject(server, true);
			WTProperties.getLocalProperties().remove("wt.manager.monitor.start." + name);
		}
	}
}
