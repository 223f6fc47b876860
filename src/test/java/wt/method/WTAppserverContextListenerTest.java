package wt.method;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Starts Jetty from src/main/webapp/WEB-INF/jetty-appserver.xml as the README does: the listener reads the web
 * application's wt.properties through the home's bin/wmx.jar, starts a server manager and a method server inside
 * Jetty, and the gateway passes a ping and a signed-in login through to that method server; the codebase that the
 * web application reads wt.properties from is not served.
 */
public class WTAppserverContextListenerTest {

	private static final String PORT = "5465";

	@Test
	public void startsTheMethodServerInJettyAndTheGatewayReachesIt() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		File bin = new File(jvm.home(), "bin");
		bin.mkdirs();
		String mx = "com/ptc/windchill/mx/util/Properties.class";
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(bin, "wmx.jar")))) {
			jar.putNextEntry(new ZipEntry(mx));
			jar.write(Files.readAllBytes(new File("target/classes", mx).toPath()));
		}
		int http;
		try (ServerSocket socket = new ServerSocket(0)) {
			http = socket.getLocalPort();
		}
		Process jetty = jvm.start("jetty.out", "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath(),
				"org.eclipse.jetty.xml.XmlConfiguration", "jetty.http.port=" + http, "src/main/webapp/WEB-INF/jetty-appserver.xml");
		try {
			String servlets = "http://localhost:" + http + "/wt/servlet/";
			URL ping = new URL(servlets + "WindchillGW/wt.httpgw.HTTPServer/ping");
			String answer = "";
			long deadline = System.currentTimeMillis() + 120_000L;
			while (!answer.equals("OK") && jetty.isAlive() && System.currentTimeMillis() < deadline) {
				Thread.sleep(1000L);
				try (InputStream in = ping.openStream()) {
					answer = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
				}
				catch (IOException e) {
					answer = e.toString();
				}
			}
			assertEquals(new String(Files.readAllBytes(new File(jvm.home(), "jetty.out").toPath()), StandardCharsets.UTF_8), "OK", answer);
			HttpURLConnection login = (HttpURLConnection) new URL(servlets + "WindchillAuthGW/wt.httpgw.HTTPAuthentication/login").openConnection();
			login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("wcadmin:wcadmin".getBytes(StandardCharsets.UTF_8)));
			assertEquals(200, login.getResponseCode());
			assertEquals(404, ((HttpURLConnection) new URL("http://localhost:" + http + "/wt/db.properties").openConnection()).getResponseCode());
		}
		finally {
			try {
				jvm.client("wt.method.RemoteMethodServer", "stop");
			}
			finally {
				ChildJvm.stop(jetty);
			}
		}
	}
}
