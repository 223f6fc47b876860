package wt.htmlutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class HTMLTemplateTest {

	public static class Greeter {
		public void greet(Properties parameters, Locale locale, OutputStream out) throws IOException {
			out.write(("[" + parameters.getProperty("who") + "]").getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void templateCallsProcessorForLocalizedResource() throws Exception {
		File root = Files.createTempDirectory("templates").toFile();
		File dir = new File(root, "templates");
		dir.mkdirs();
		Files.write(new File(dir, "Greeting.html").toPath(), "A <SCRIPT LANGUAGE=Windchill><!-- greet who=\"you\" --></SCRIPT> B".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "Greeting_de.html").toPath(), "Hallo <SCRIPT LANGUAGE=Windchill><!-- greet who=\"Welt\" --></SCRIPT>!".getBytes(StandardCharsets.UTF_8));
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(new URLClassLoader(new URL[] {root.toURI().toURL()}, previous));
		try {
			Vector preferences = new Vector();
			preferences.add(Locale.GERMANY);
			HTMLTemplate template = new HTMLTemplate("templates/Greeting");
			template.init(preferences);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			template.process(out, new Greeter());
			assertEquals("Hallo [Welt]!", out.toString("UTF-8"));
			assertEquals(Locale.GERMAN, template.getLocale());
		} finally {
			thread.setContextClassLoader(previous);
		}
	}

	@Test
	public void removeScriptsEscapesAnAppletAfterAWordContainingScript() {
		assertEquals("&lt;p&gt;description&lt;/p&gt;&lt;applet code=x&gt;", HtmlUtil.removeScripts("<p>description</p><applet code=x>"));
	}

	@Test
	public void nestedLayoutsKeepTheirChildMarkup() {
		String cell = HtmlUtil.addTableEntry(null, HtmlUtil.addFormInput("NAME=\"a\"", ""));
		assertEquals("<TR>\r\n<TD>\r\n<INPUT NAME=\"a\">\r\n\r\n\r\n</TD>\r\n\r\n</TR>\r\n", HtmlUtil.addTableRow(null, cell));
		assertEquals("<SELECT>\r\n<OPTION>\r\nA &lt;B&gt;\r\n\r\n</SELECT>\r\n", HtmlUtil.addFormSelect(null, HtmlUtil.addFormSelectOption(null, "A <B>")));
	}

	@Test
	public void htmlizeURLLinksASecureAddressWithTheWwwPrefixWhole() {
		assertEquals("see <A HREF='https://www.example.com'>https://www.example.com</A>", HtmlUtil.htmlizeURL("see https://www.example.com"));
	}

	@Test
	public void htmlizeURLEndsALinkAtTheNewlineBeforeALaterSpace() {
		assertEquals("<A HREF='http://example.com'>http://example.com</A>\nnext line", HtmlUtil.htmlizeURL("http://example.com\nnext line"));
	}

	@Test
	public void createBodyWithOnlyABackgroundPathUsesThePath() {
		assertEquals("<BODY background=\"images/bg.gif\">\r\n", HtmlUtil.createBody("images/bg.gif"));
	}

	@Test
	public void mainPrintsTheTemplateMatchingTheLanguages() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			HTMLTemplate.main(new String[] { "templates/meeting/meetingNotification", "de-DE,en" });
		}
		finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		assertTrue(printed, printed.contains("match: templates/meeting/meetingNotification.html"));
	}
}
