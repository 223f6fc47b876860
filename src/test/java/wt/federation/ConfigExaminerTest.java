package wt.federation;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * Runs ConfigExaminer as the README does, in its own JVM, against a directory holding the site's
 * entries, among them the address entry of the Windchill adapter: it prints the adapter's addresses and the
 * LDAP services it finds, and reports the site's missing properties without failing.
 */
public class ConfigExaminerTest {

	@Test
	public void examinesTheSiteDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=site");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("wt/org/directory.ldif")) {
			server.importFromLDIF(true, new LDIFReader(in));
		}
		server.startListening();
		try {
			File home = new File("target/wthome");
			new File(home, "logs").mkdirs();
			File ie = File.createTempFile("naming", ".properties", home);
			Files.write(ie.toPath(), ("namingService.provider=ldap://localhost:" + server.getListenPort() + "/\n"
					+ "namingService.searchBase=ou=infoengine,o=site\n").getBytes(StandardCharsets.ISO_8859_1));
			String out = run(home, "-Dwt.federation.ie.propertyResource=" + ie.getAbsolutePath());
			assertTrue(out, out.startsWith("0\n"));
			assertTrue(out, out.contains("URL: ldap://localhost:" + server.getListenPort() + "/ptcServiceName=WTAdapter,ou=infoengine,o=site"));
			assertTrue(out, out.contains("Class name: wt.method.WTAdapterImpl"));
			assertTrue(out, out.contains("Network address: localhost:5011"));
			assertTrue(out, out.contains("Adapter name: Ldap.localhost"));
			assertTrue(out, out.contains("ERROR: wt.federation.ie.VMName is not defined"));
		}
		finally {
			server.shutDown(true);
		}
	}

	@Test
	public void findsTheAdapterWhenTheProviderHasNoTrailingSlash() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=site");
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("wt/org/directory.ldif")) {
			server.importFromLDIF(true, new LDIFReader(in));
		}
		server.startListening();
		try {
			File home = new File("target/wthome");
			new File(home, "logs").mkdirs();
			File ie = File.createTempFile("naming", ".properties", home);
			Files.write(ie.toPath(), ("namingService.provider=ldap://localhost:" + server.getListenPort() + "\n"
					+ "namingService.searchBase=ou=infoengine,o=site\n").getBytes(StandardCharsets.ISO_8859_1));
			String out = run(home, "-Dwt.federation.ie.propertyResource=" + ie.getAbsolutePath());
			assertTrue(out, out.contains("URL: ldap://localhost:" + server.getListenPort() + "/ptcServiceName=WTAdapter,ou=infoengine,o=site"));
			assertTrue(out, out.contains("Class name: wt.method.WTAdapterImpl"));
		}
		finally {
			server.shutDown(true);
		}
	}

	@Test
	public void reportsAHostNameThatDoesNotResolve() throws Exception {
		File home = new File("target/wthome");
		new File(home, "logs").mkdirs();
		String out = run(home, "-Dwt.rmi.server.hostname=nohost.invalid");
		assertTrue(out, out.contains("ERROR: nohost.invalid can not be resolved"));
	}

	private static String run(File home, String property) throws Exception {
		File out = File.createTempFile("configexaminer", ".out", home);
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dwt.home=" + home.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(home, "logs").getAbsolutePath(), "-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.serviceName=client", property, ConfigExaminer.class.getName()).redirectErrorStream(true)
				.redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
