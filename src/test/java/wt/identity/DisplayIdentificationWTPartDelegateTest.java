package wt.identity;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.views.ViewHelper;

/**
 * A part's display identity comes from DisplayIdentificationWTPartDelegate (service.properties): number and name, then
 * its iteration with its view; WTPart.getIterationDisplayIdentifierSansView gives the iteration without the view.
 */
public class DisplayIdentificationWTPartDelegateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void partIdentityShowsItsViewThatTheIterationSansViewLeavesOut() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPart part = WTPart.newWTPart("P-1", "Bolt");
			VersionControlHelper.setVersionIdentifier(part, VersionIdentifier.newVersionIdentifier());
			VersionControlHelper.setIterationIdentifier(part, IterationIdentifier.newIterationIdentifier());
			ViewHelper.assignToView(part, ViewHelper.service.getView("Engineering"));
			String iteration = part.getVersionIdentifier().getValue() + "." + part.getIterationIdentifier().getValue();
			assertEquals(iteration, part.getIterationDisplayIdentifierSansView().getLocalizedMessage(Locale.ENGLISH));
			assertEquals("P-1 (Bolt), " + iteration + " (Engineering)", IdentityFactory.getDisplayIdentifier(part).getLocalizedMessage(Locale.ENGLISH));
		}
	}
}
