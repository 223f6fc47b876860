package wt.lifecycle.utility.doer;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import wt.ChildJvm;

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
}
