package wt.enterprise;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Requests wt.enterprise.URLProcessor/URLTemplateAction through the HTTP gateway with an action that has no processor and
 * with an object that isn't there: each answers the error page of URLProcessor.handleException.
 */
public class URLProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void failedActionAnswersErrorPage() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction", "action=noSuchAction");
		assertTrue(page, page.startsWith("Status: 500"));
		assertTrue(page, page.contains("<p>java.lang.IllegalArgumentException: action=noSuchAction</p>"));

		page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction", "action=VERSIONHISTORY&oid=OR%3Awt.doc.WTDocument%3A999999999");
		assertTrue(page, page.startsWith("Status: 500"));
		assertTrue(page, page.contains("<title>wt.util.WTRuntimeException</title>"));
	}
}
