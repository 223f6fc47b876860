package wt.scm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;

import wt.ChildJvm;
import wt.facade.cli.CommandShell;

/**
 * Runs the package commands of the scm shell as the README does, each in its own JVM against a server manager: a
 * package is created, collects the access control rules of the site as its members, exports them to a target, shows
 * its export in its details, loses that export and is deleted; a command that fails (an unknown package, a missing zip, a
 * missing required option, for which the usage is printed) exits with 1.
 */
public class PackageCommandsTest {

	@Test
	public void packageLifecycle() throws Exception {
		ChildJvm jvm = new ChildJvm("5577");
		String codebase = "-Dwt.codebase.location=" + new File("target/classes").getAbsolutePath();
		jvm.onInstalledSite(jetty -> {
			File dir = new File(jvm.home(), "exports");
			dir.mkdirs();
			String server = "-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty);
			String name = "pkg" + System.currentTimeMillis();

			String out = scm(jvm, server, codebase, "newpackage", "-n", name, "-d", "rules of the site");
			assertTrue(out, out.startsWith("0\n"));
			out = scm(jvm, server, codebase, "addmembers", "-n", name);
			assertTrue(out, out.startsWith("0\n"));
			out = scm(jvm, server, codebase, "export", "-n", name, "-t", "T1", "-o", dir.getAbsolutePath(), "-s", "AccessControlRules");
			Matcher exported = Pattern.compile("The package is exported to (.*" + name + "_T1_(\\d+)\\.zip)").matcher(out);
			assertTrue(out, out.startsWith("0\n") && exported.find());
			try (ZipFile zip = new ZipFile(exported.group(1))) {
				String xml = new String(zip.getInputStream(zip.getEntry("package.xml")).readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(xml, xml.contains("<member class=\"wt.access.WTAclEntry\""));
				assertTrue(zip.getEntry("objects.jar").getSize() > 0);
			}

			out = scm(jvm, server, codebase, "packageInfo", "-d", "-n", name, "-a");
			assertTrue(out, out.startsWith("0\n") && out.contains("Description : rules of the site") && out.contains("Criteria : AccessControlRules"));
			assertTrue(out, out.matches("(?s).*\nA\\.2 +" + exported.group(2) + " +T1 +EXPORTED +AccessControlRules +" + name + "_T1_" + exported.group(2) + "\\.zip +file:.*"));
			out = scm(jvm, server, codebase, "packageInfo", "-l");
			assertTrue(out, out.matches("(?s)0\nNAME +NUMBER +DESCRIPTION .*\n" + name + " +\\d+ +rules of the site *\n.*"));
			File kept = new File(dir, "kept.txt");
			Files.write(kept.toPath(), name.getBytes(StandardCharsets.UTF_8));
			out = scm(jvm, server, codebase, "packageInfo", "-o", kept.getAbsolutePath());
			assertTrue(out, out.startsWith("1\n") && kept.isFile());

			out = scm(jvm, server, codebase, "deleteExportID", "-n", exported.group(2));
			assertTrue(out, out.startsWith("0\n") && !new File(exported.group(1)).exists());
			out = scm(jvm, server, codebase, "deletePackage", "-n", name);
			assertEquals("0\nThe latest iteration of package " + name + " was deleted.\n", out);
			out = scm(jvm, server, codebase, "deletePackage", "-n", name, "-a");
			assertEquals("0\nAll iterations of package " + name + "  were deleted.\n", out);
			out = scm(jvm, server, codebase, "packageInfo", "-d", "-n", name);
			assertTrue(out, out.startsWith("1\n") && out.contains("Package " + name + " is not found."));
			out = scm(jvm, server, codebase, "addmembers", "-n", name);
			assertTrue(out, out.startsWith("1\n") && out.contains("Error: Package " + name + " is not found."));
			out = scm(jvm, server, codebase, "import", "-f", new File(dir, name + ".zip").getAbsolutePath());
			assertTrue(out, out.startsWith("1\n"));
			for (String[] usage : new String[][] { { "newpackage" }, { "export", "-n", name }, { "deleteRD" } }) {
				out = scm(jvm, server, codebase, usage);
				assertTrue(out, out.startsWith("1\n") && out.contains("Usage"));
			}
		}, codebase);
	}

	private static String scm(ChildJvm jvm, String server, String codebase, String... command) throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(server, codebase, CommandShell.class.getName(), "scm"));
		args.addAll(Arrays.asList(command));
		args.addAll(Arrays.asList("-u", "wcadmin", "-p", "wcadmin"));
		return jvm.client(args.toArray(new String[0]));
	}
}
