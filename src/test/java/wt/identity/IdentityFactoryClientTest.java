package wt.identity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.method.RemoteMethodServer;
import wt.part.WTPart;

public class IdentityFactoryClientTest {

	@Test
	public void clientGetsDisplayIdentityWithoutMethodContext() {
		assertFalse(RemoteMethodServer.ServerFlag);
		String identity = new WTPart().getDisplayIdentity().getLocalizedMessage(java.util.Locale.ENGLISH);
		assertTrue(identity, identity.contains("WTPart"));
	}
}
