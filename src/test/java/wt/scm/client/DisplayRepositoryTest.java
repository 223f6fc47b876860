package wt.scm.client;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.facade.cli.CommandShell;

/**
 * Runs the displayRepository command of cli.properties as the README does, in its own JVM against a server manager:
 * it signs in with its -u and -p options and prints the guid and host of the local repository, which the BAC service
 * of the method server gives.
 */
public class DisplayRepositoryTest {

	@Test
	public void printsTheLocalRepository() throws Exception {
		ChildJvm jvm = new ChildJvm("5576");
		Server jetty = jvm.startWebApp();
		Process serverManager = jvm.startServerManager();
		try {
			String codebase = "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath();
			String server = "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty);
			String out = jvm.client(server, codebase, CommandShell.class.getName(), "scm", "displayRepository", "-u", "wcadmin", "-p", "wcadmin");
			assertTrue(out, out.matches("(?s)0\nGUID\\. +Host Name\\.\\s+\\S{8,} +\\S+.*"));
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
