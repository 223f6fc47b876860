package wt.access;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Runs UpdateSecurityLabels as the README does, in its own JVM: without arguments it prints its
 * usage, and an input file that is no spreadsheet is refused before any call to the server.
 */
public class UpdateSecurityLabelsTest {

	@Test
	public void printsUsageWithoutArguments() throws Exception {
		String out = run();
		assertTrue(out, out.startsWith("0\nUsage:"));
	}

	@Test
	public void refusesAnInputFileThatIsNoSpreadsheet() throws Exception {
		String out = run("-inputFilePath=labels.csv", "-user=wcadmin", "-password=wcadmin");
		assertTrue(out, out.startsWith("1\nError: Invalid input file type: labels.csv"));
		assertTrue(out, out.contains("Usage:"));
	}

	private static String run(String... args) throws Exception {
		File home = new File("target/wthome");
		new File(home, "logs").mkdirs();
		File out = File.createTempFile("updatesls", ".out", home);
		String[] cmd = new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "-Dwt.home=" + home.getAbsolutePath(),
				"-Dwt.logs.dir=" + new File(home, "logs").getAbsolutePath(), "-Dlog4j.configuration=log4j.properties",
				"-Dwt.manager.serviceName=client", UpdateSecurityLabels.class.getName() };
		String[] all = new String[cmd.length + args.length];
		System.arraycopy(cmd, 0, all, 0, cmd.length);
		System.arraycopy(args, 0, all, cmd.length, args.length);
		Process p = new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(out).start();
		if (!p.waitFor(120, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			return "timeout\n";
		}
		return p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}
}
