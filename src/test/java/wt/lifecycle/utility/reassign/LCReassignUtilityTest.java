package wt.lifecycle.utility.reassign;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import wt.ChildJvm;
import wt.admin.InstallTest;

/**
 * Runs LCReassignUtility as the README does, in its own JVM against a server manager on port 5553 and with
 * LCReassignParams.properties in its working folder, after wt.admin.Install and a method server restart: the report
 * runs on the method server, which writes its log under wt.logs.dir and stops at a source life cycle template the site
 * container doesn't hold.
 */
public class LCReassignUtilityTest {

	@Test
	public void reportsASourceTemplateNotFound() throws Exception {
		ChildJvm jvm = new ChildJvm("5553");
		Set<Long> before = InstallTest.exchanges(null);
		Process serverManager = jvm.startServerManager();
		try {
			jvm.install();
			Set<Long> site = new HashSet<>(InstallTest.exchanges(null));
			if (!before.containsAll(site))
				site.removeAll(before);
			File logs = new File(jvm.home(), "logs");
			for (File old : logs.listFiles((dir, name) -> name.startsWith("LCUtility_")))
				old.delete();
			Files.write(new File(jvm.home(), "LCReassignParams.properties").toPath(), ("mode=report\ncontainerOIDs=OR:wt.inf.container.ExchangeContainer:"
					+ site.iterator().next() + "\nobjectType=wt.doc.WTDocument\nsourceLC=NoSuchLifeCycle\ntargetLC=Basic\nrunTime=1\n"
					+ "reassignObjectHavingProcessesStatus=OPEN\n").getBytes(StandardCharsets.UTF_8));
			Process utility = new ProcessBuilder(jvm.java("-Dwt.manager.serviceName=client", LCReassignUtility.class.getName())).directory(jvm.home())
					.redirectErrorStream(true).redirectOutput(new File(jvm.home(), "reassign.out")).start();
			assertTrue(utility.waitFor(120, TimeUnit.SECONDS));
			File[] reports = logs.listFiles((dir, name) -> name.startsWith("LCUtility_report_"));
			String report = reports.length == 1 ? new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8) : "";
			assertTrue(report, report.contains("Source LC Name (sourceLC) = NoSuchLifeCycle")
					&& report.contains("The life cycle template (sourceLC) NoSuchLifeCycle was not found in the containers given."));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				InstallTest.exchanges(before);
			}
		}
	}
}
