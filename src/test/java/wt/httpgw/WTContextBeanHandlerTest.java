package wt.httpgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;
import wt.util.WTProperties;

public class WTContextBeanHandlerTest {

	@Test
	public void clientRunsAsAdministratorInItsExistingContext() throws Exception {
		WTContext.setContext(WTContext.newContext());
		try {
			MethodAuthenticator before = RemoteMethodServer.getDefault().getAuthenticator();
			String user = WTContextBeanHandler.runOperationAsAdmin(null,
					() -> ((GatewayAuthenticator) RemoteMethodServer.getDefault().getAuthenticator()).getRemoteUser());
			assertEquals(WTProperties.getLocalProperties().getProperty("wt.admin.defaultAdministratorName", "Administrator"), user);
			assertSame(before, RemoteMethodServer.getDefault().getAuthenticator());
		} finally {
			WTContext.setContext(null);
		}
	}
}
