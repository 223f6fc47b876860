package wt.identity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.method.RemoteMethodServer;
import wt.vc.views.View;

public class IdentityFactoryClientTest {

	@Test
	public void clientGetsDisplayIdentityWithoutMethodContext() {
		assertFalse(RemoteMethodServer.ServerFlag);
		String identity = new View().getDisplayIdentity().getLocalizedMessage(java.util.Locale.ENGLISH);
		assertTrue(identity, identity.contains("View"));
	}
}
