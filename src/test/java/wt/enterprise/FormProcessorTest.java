package wt.enterprise;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;

/**
 * Requests form results through the HTTP gateway's wt.enterprise.FormProcessor/processForm: a result without a status
 * answers the success page with its contextual message, a fatal status the error page.
 */
public class FormProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void gatewayServesFormResultPages() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.enterprise.FormProcessor/processForm", "Class=wt.doc.WTDocument&ContextualMessage=Saved%20%3Cdoc%3E");
		assertTrue(page, page.startsWith("Status: 200"));
		assertTrue(page, page.contains("<H2>Saved &lt;doc&gt;</H2>"));

		String error = InProcessServer.gatewayPage("/wt.enterprise.FormProcessor/processForm", "Class=wt.doc.NoSuchClass");
		assertTrue(error, error.contains("<h2>"));
		assertTrue(error, error.contains("wt.doc.NoSuchClass"));
		assertTrue(error, !error.contains("<H2>"));
	}
}
