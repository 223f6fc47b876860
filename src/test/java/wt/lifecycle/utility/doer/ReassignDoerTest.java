package wt.lifecycle.utility.doer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import wt.ChildJvm;
import wt.lifecycle.utility.LCUtilityDriver;
import wt.lifecycle.utility.reassign.LCReassignUtilityTest.Documents;
import wt.load.FoundationLoadSetTest;

/**
 * Runs ReassignDoer and ReassignerThread as the README does, each in its own JVM against a server manager on port 5555
 * with LCReassignParams.properties in its working folder: the reassign runs on the method server, and a source life
 * cycle template that isn't found comes back to the client as the program's error.
 */
public class ReassignDoerTest {

	@Test
	public void sourceTemplateNotFoundComesBack() throws Exception {
		ChildJvm jvm = new ChildJvm("5555");
		Process serverManager = jvm.startServerManager();
		try {
			Files.write(new File(jvm.home(), "LCReassignParams.properties").toPath(),
					"mode=reassign\nobjectType=wt.doc.WTDocument\nsourceLC=NoSuchLifeCycle\ntargetLC=Basic\ncleanup=false\n".getBytes(StandardCharsets.UTF_8));
			for (Class main : new Class[] { ReassignDoer.class, ReassignerThread.class }) {
				File out = new File(jvm.home(), "reassign.out");
				Process doer = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", main.getName())).directory(jvm.home()).redirectErrorStream(true)
						.redirectOutput(out).start();
				assertTrue(doer.waitFor(120, TimeUnit.SECONDS));
				String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
				assertTrue(text, doer.exitValue() != 0 && text.contains("LifeCycleException: The life cycle template \"NoSuchLifeCycle\" was not found."));
			}
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
			}
		}
	}

	/**
	 * On an installed site (server manager on port 5663), two documents in the Default life cycle: ReassignDoer, whose
	 * client is asked to sign in and gives a wrong password, ends with an error and moves nothing; LCUtilityDriver in
	 * reassign mode, signed in as wcadmin, has its reassigner thread move both to the Other life cycle.
	 */
	@Test
	public void reassignerThreadsRunAsTheSignedInUser() throws Exception {
		ChildJvm jvm = new ChildJvm("5663");
		jvm.onInstalledSite(jetty -> {
			List<String> documents = new ArrayList<>();
			try {
				String[] stored = jvm.signedInClient(jetty, Documents.class.getName(), "store").split("\n");
				documents.addAll(Arrays.asList(stored[stored.length - 1].split(" ")));
				Files.write(new File(jvm.home(), "LCReassignParams.properties").toPath(),
						"mode=reassign\nobjectType=wt.doc.WTDocument\nsourceLC=Default\ntargetLC=Other\npageSize=100\n".getBytes(StandardCharsets.UTF_8));
				String out = run(jvm, jetty, "wrong", ReassignDoer.class);
				assertTrue(out, out.startsWith("1\n"));
				out = templates(jvm, jetty, documents);
				assertTrue(out, out.trim().endsWith("Default Default"));
				out = run(jvm, jetty, "wcadmin", LCUtilityDriver.class);
				assertTrue(out, out.startsWith("0\n"));
				out = templates(jvm, jetty, documents);
				assertTrue(out, out.trim().endsWith("Other Other"));
			}
			finally {
				documents.add(0, "delete");
				documents.add(0, Documents.class.getName());
				jvm.signedInClient(jetty, documents.toArray(new String[0]));
			}
		}, FoundationLoadSetTest.codebase());
	}

	private static String templates(ChildJvm jvm, Server jetty, List<String> documents) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(Documents.class.getName(), "templates"));
		args.addAll(documents);
		return jvm.signedInClient(jetty, args.toArray(new String[0]));
	}

	private static String run(ChildJvm jvm, Server jetty, String password, Class main) throws Exception {
		File in = new File(jvm.home(), "login.in");
		Files.write(in.toPath(), Arrays.asList("wcadmin", password));
		File out = new File(jvm.home(), "reassign.out");
		Process doer = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), main.getName()))
				.directory(jvm.home()).redirectErrorStream(true).redirectInput(in).redirectOutput(out).start();
		assertTrue(doer.waitFor(120, TimeUnit.SECONDS));
		return doer.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
