package wt.fv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs WContentVerify as the README does, in its own JVM against a server manager: after
 * wt.admin.Install it signs in through the web application as the administrator, checks every
 * vault folder of the site and writes its report; -listReplicationRules writes the replication rules as HTML through
 * RulesToHtml.xsl of the codebase.
 */
public class WContentVerifyTest {

	@Test
	public void checksTheSiteAndWritesTheReport() throws Exception {
		ChildJvm jvm = new ChildJvm("5571");
		jvm.onInstalledSite(jetty -> {
			File logs = new File(jvm.home(), "logs");
			for (File old : logs.listFiles((dir, name) -> name.startsWith("ContentCheck_") || name.startsWith("ListReplRules_")))
				old.delete();
			String codebase = "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty);
			String out = jvm.client(codebase, WContentVerify.class.getName(), "-user=wcadmin", "-password=wcadmin");
			File[] reports = logs.listFiles((dir, name) -> name.startsWith("ContentCheck_") && name.endsWith(".xml"));
			assertEquals(out, 1, reports.length);
			String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
			assertTrue(report, report.contains("<reportVersion>X12_01</reportVersion>"));
			assertTrue(report, report.matches("(?s).*<total>.*<missing_files>\\d+</missing_files>.*<affectedDocuments>\\d+</affectedDocuments>.*</Report>\\s*"));
			File tools = new File(jvm.home(), "codebase/wt/fv/tools");
			tools.mkdirs();
			Files.copy(new File("target/classes/wt/fv/tools/RulesToHtml.xsl").toPath(), new File(tools, "RulesToHtml.xsl").toPath(), StandardCopyOption.REPLACE_EXISTING);
			out = jvm.client(codebase, WContentVerify.class.getName(), "-user=wcadmin", "-password=wcadmin", "-listReplicationRules");
			File[] rules = logs.listFiles((dir, name) -> name.startsWith("ListReplRules_") && name.endsWith(".html"));
			assertTrue(out, rules.length == 1 && new String(Files.readAllBytes(rules[0].toPath()), StandardCharsets.UTF_8).contains("<h1>Replication rules</h1>"));
		});
	}
}
