package wt.load;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.admin.InstallTest;

/**
 * Runs Installer as the README does, in its own JVM on port 5555 after wt.admin.Install: it restarts the server manager,
 * signs in through the web application with the administrator typed on its standard input, then answers each of the 11
 * base data prompts as it comes (yes only to the data formats, which load dataformats.xml) and ends with exit status 0.
 */
public class InstallerTest {

	@Test
	public void restartsTheServersAndLoadsTheDataFormats() throws Exception {
		ChildJvm jvm = new ChildJvm("5555");
		Set<Long> exchanges = InstallTest.exchanges(null);
		Map<Long, String> before = FoundationLoadSetTest.formats(null);
		String codebase = "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath();
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager(codebase);
		try {
			jvm.install();
			Process installer = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), codebase,
					Installer.class.getName())).redirectErrorStream(true).start();
			Thread watchdog = new Thread(() -> {
				try {
					if (!installer.waitFor(300, TimeUnit.SECONDS))
						installer.destroyForcibly();
				}
				catch (InterruptedException e) {
				}
			});
			watchdog.setDaemon(true);
			watchdog.start();
			Writer in = new OutputStreamWriter(installer.getOutputStream(), StandardCharsets.UTF_8);
			in.write("wcadmin\nwcadmin\n");
			in.flush();
			StringBuilder out = new StringBuilder();
			int step = 0;
			Reader reader = new InputStreamReader(installer.getInputStream(), StandardCharsets.UTF_8);
			for (int c; (c = reader.read()) >= 0;) {
				out.append((char) c);
				if (out.length() > 6 && out.substring(out.length() - 6).equals("[y/n] ")) {
					in.write(++step == 3 ? "y\n" : "n\n");
					in.flush();
				}
			}
			Map<Long, String> loaded = FoundationLoadSetTest.formats(null);
			loaded.keySet().removeAll(before.keySet());
			assertTrue(out + "" + loaded, installer.waitFor(10, TimeUnit.SECONDS) && installer.exitValue() == 0 && step == 11
					&& out.indexOf("You are successfully logged in.") > 0 && loaded.containsValue("PDF"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				jetty.stop();
				InstallTest.exchanges(exchanges);
				FoundationLoadSetTest.formats(before);
			}
		}
	}
}
