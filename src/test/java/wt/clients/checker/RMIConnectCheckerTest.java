package wt.clients.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.applet.Applet;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RMIConnectCheckerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void setsTheBootSocketFactoryFromTheCodebaseBootProperties() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File codebase = folder.newFolder("codebase");
		File boot = new File(codebase, "wt/boot/boot.properties");
		boot.getParentFile().mkdirs();
		Properties remote = new Properties();
		remote.setProperty("wt.boot.socketFactory", "wt.boot.TestSocketFactory");
		remote.setProperty("wt.boot.postChunkLength", "4096");
		try (OutputStream out = new FileOutputStream(boot)) {
			remote.store(out, null);
		}
		URL codebaseURL = codebase.toURI().toURL();
		RMIConnectChecker checker = new RMIConnectChecker();
		checker.applet = new Applet() {
			public URL getCodeBase() {
				return codebaseURL;
			}
		};
		checker.properties.setProperty("alwaysInstallBootJar", "false");
		String chunkLength = System.getProperty("wt.boot.postChunkLength");
		try {
			System.clearProperty("wt.boot.postChunkLength");
			checker.configureClient(false);
			assertEquals("wt.boot.TestSocketFactory", System.getProperty("wt.boot.socketFactory"));
			assertEquals("4096", System.getProperty("wt.boot.postChunkLength"));
		}
		finally {
			System.clearProperty("wt.boot.socketFactory");
			if (chunkLength == null)
				System.clearProperty("wt.boot.postChunkLength");
			else
				System.setProperty("wt.boot.postChunkLength", chunkLength);
		}
	}
}
