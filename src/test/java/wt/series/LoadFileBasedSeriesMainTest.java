package wt.series;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs LoadFileBasedSeries as the README does, after wt.admin.Install wcadmin, against a server manager on port 5615
 * and the web application in Jetty: signed in as an administrator, -load stores the series of a file through the
 * series service of the method server and -read writes them back to another file.
 */
public class LoadFileBasedSeriesMainTest {

	private static final String PORT = "5615";
	private static final String SERIES = "<seriesList><series name=\"MainLetters\"><value>X</value><value>Y</value></series></seriesList>";

	@Test
	public void loadsAFileAndReadsItBack() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		jvm.onInstalledSite(jetty -> {
			File in = new File(jvm.home(), "series.xml");
			File out = new File(jvm.home(), "series-read.xml");
			Files.write(in.toPath(), SERIES.getBytes(StandardCharsets.UTF_8));
			out.delete();
			String text = jvm.signedInClient(jetty, LoadFileBasedSeries.class.getName(), in.getAbsolutePath(), "-load");
			text += jvm.signedInClient(jetty, LoadFileBasedSeries.class.getName(), out.getAbsolutePath(), "-read");
			assertEquals(text, SERIES, out.isFile() ? new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8) : null);
		});
	}
}
