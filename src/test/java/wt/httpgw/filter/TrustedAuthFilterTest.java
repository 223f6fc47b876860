package wt.httpgw.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs the web application in Jetty against a server manager on port 5511: through the gateway without
 * sign-in, a local (trusted) client that names a user in wt.effectiveUid logs in as that user, and a request
 * that names none is not authenticated.
 */
public class TrustedAuthFilterTest {

	private static final String PORT = "5511";

	@Test
	public void trustedLocalClientNamesTheUser() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			String login = ChildJvm.webAppUrl(jetty) + "servlet/WindchillGW/wt.httpgw.HTTPAuthentication/login";
			HttpURLConnection named = (HttpURLConnection) new URL(login + "?wt.effectiveUid=wcadmin").openConnection();
			assertEquals(200, named.getResponseCode());
			assertEquals("application/x-java-serialized-object", named.getContentType());
			assertEquals("wt.effectiveUid=wcadmin", named.getHeaderField("Set-Cookie").split(";")[0]);
			assertNotEquals(200, ((HttpURLConnection) new URL(login).openConnection()).getResponseCode());
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
			}
		}
	}
}
