package wt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import wt.admin.InstallTest;

/**
 * Starts the project's programs in child JVMs on the test class path, as the README runs them: with a
 * home folder of their own under target/ and, where given, the server manager port.
 */
public final class ChildJvm {

	private final File home;
	private final String port;

	public ChildJvm(String port) {
		this.port = port;
		home = new File(port == null ? "target/wthome" : "target/wthome" + port);
		new File(home, "logs").mkdirs();
	}

	public File home() {
		return home;
	}

	public List<String> java(String... mainAndArgs) {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dwt.home=" + home.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(home, "logs").getAbsolutePath(), "-Dlog4j.configuration=log4j.properties"));
		if (port != null)
			cmd.add("-Dwt.manager.port=" + port);
		cmd.addAll(Arrays.asList(mainAndArgs));
		return cmd;
	}

	/** Starts a program with its output going to a file of the home folder. */
	public Process start(String outName, String... mainAndArgs) throws IOException {
		return new ProcessBuilder(java(mainAndArgs)).redirectErrorStream(true).redirectOutput(new File(home, outName)).start();
	}

	/** Runs a program to its end; returns its exit code, a newline, then its output. */
	public String run(String... mainAndArgs) throws IOException, InterruptedException {
		File out = File.createTempFile("program", ".out", home);
		Process p = new ProcessBuilder(java(mainAndArgs)).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs a client program of the server manager. */
	public String client(String... mainAndArgs) throws IOException, InterruptedException {
		List<String> args = new ArrayList<>();
		args.add("-Dwt.manager.serviceName=client");
		args.addAll(Arrays.asList(mainAndArgs));
		return run(args.toArray(new String[0]));
	}

	/**
	 * Runs a client program that signs in through the web application with wcadmin/wcadmin typed on its standard
	 * input; returns its output.
	 */
	public String signedInClient(Server jetty, String... mainAndArgs) throws IOException, InterruptedException {
		return signedInClient(jetty, new ArrayList<String>(), mainAndArgs);
	}

	/** Runs a client program as {@link #signedInClient(Server, String...)}, with these lines typed after the password. */
	public String signedInClient(Server jetty, List<String> typed, String... mainAndArgs) throws IOException, InterruptedException {
		File in = File.createTempFile("login", ".in", home);
		List<String> lines = new ArrayList<>(Arrays.asList("wcadmin", "wcadmin"));
		lines.addAll(typed);
		Files.write(in.toPath(), lines);
		File out = File.createTempFile("program", ".out", home);
		List<String> args = new ArrayList<>(Arrays.asList("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + webAppUrl(jetty)));
		args.addAll(Arrays.asList(mainAndArgs));
		Process p = new ProcessBuilder(java(args.toArray(new String[0]))).redirectErrorStream(true).redirectInput(in).redirectOutput(out).start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs wt.admin.Install for wcadmin, stops the method server so that the next one starts with the site Install made,
	 * and runs Install again; answers the exit code and output of that second run, as {@link #client}.
	 */
	public String install() throws IOException, InterruptedException {
		client("wt.admin.Install", "wcadmin");
		client("wt.method.RemoteMethodServer", "stop");
		return client("wt.admin.Install", "wcadmin");
	}

	/** A test's steps on the site of {@link #onInstalledSite}, given the Jetty server of the web application. */
	public interface SiteSteps {
		void run(Server jetty) throws Exception;
	}

	/**
	 * Starts the web application in Jetty and a server manager with these JVM properties, runs wt.admin.Install for
	 * wcadmin ({@link #install}), which must make wcadmin an administrator, then the steps; at the end stops the server
	 * manager and Jetty and deletes the exchange containers the run made.
	 */
	public void onInstalledSite(SiteSteps steps, String... properties) throws Exception {
		Set<Long> before = InstallTest.exchanges(null);
		Server jetty = startWebApp();
		Process serverManager = startServerManager(properties);
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", install());
			steps.run(jetty);
		}
		finally {
			try {
				client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				stop(serverManager);
				jetty.stop();
				InstallTest.exchanges(before);
			}
		}
	}

	/** Starts a server manager and waits until RemoteServerManager answers it. */
	public Process startServerManager(String... properties) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(properties));
		args.addAll(Arrays.asList("-Dwt.manager.serviceName=ServerManager", "wt.manager.ServerManagerMain"));
		Process process = start("servermanager.out", args.toArray(new String[0]));
		String out = "";
		long deadline = System.currentTimeMillis() + 60_000L;
		while (!out.startsWith("0\n") && System.currentTimeMillis() < deadline) {
			Thread.sleep(1000L);
			out = client("wt.manager.RemoteServerManager");
		}
		if (!out.startsWith("0\n")) {
			stop(process);
			throw new AssertionError("server manager did not answer:\n" + out);
		}
		return process;
	}

	/** Starts the web application in Jetty on a free port; it reaches the server manager of this port and home. */
	public Server startWebApp() throws Exception {
		System.setProperty("wt.manager.port", port);
		System.setProperty("wt.home", home.getAbsolutePath());
		Server jetty = new Server(0);
		WebAppContext web = new WebAppContext("src/main/webapp", "/wt");
		web.setParentLoaderPriority(true);
		web.getSecurityHandler().setLoginService(new HashLoginService("wt", "src/main/webapp/WEB-INF/realm.properties"));
		jetty.setHandler(web);
		jetty.start();
		return jetty;
	}

	/** The address of the web application {@link #startWebApp} started, ending in a slash. */
	public static String webAppUrl(Server jetty) {
		return "http://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/wt/";
	}

	/** Stops a server manager started by {@link #start}. */
	public static void stop(Process process) throws InterruptedException {
		process.destroy();
		if (!process.waitFor(30, TimeUnit.SECONDS))
			process.destroyForcibly();
	}
}
