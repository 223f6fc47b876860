package wt.identity;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.session.SessionContext;
import wt.lifecycle.LifeCycleTemplate;
import wt.session.SessionHelper;
import wt.team.TeamTemplate;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.workflow.definer.WfProcessTemplate;

/**
 * A document's display identity comes from the delegates service.properties registers: its master's number and name
 * (DisplayIdentificationPersistableDelegate) with the document's version and iteration (the revision controlled delegate).
 */
public class DisplayIdentificationDelegatesTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void documentIdentityShowsNumberNameAndIteration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTDocumentMaster master = WTDocumentMaster.newWTDocumentMaster();
			master.setNumber("D-1");
			master.setName("Spec");
			WTDocument doc = WTDocument.newWTDocument(master);
			VersionControlHelper.setVersionIdentifier(doc, VersionIdentifier.newVersionIdentifier());
			VersionControlHelper.setIterationIdentifier(doc, IterationIdentifier.newIterationIdentifier());
			String version = doc.getVersionIdentifier().getValue() + "." + doc.getIterationIdentifier().getValue();
			assertEquals("D-1 (Spec)", IdentityFactory.getDisplayIdentifier(master).getLocalizedMessage(Locale.ENGLISH));
			assertEquals("D-1 (Spec), " + version, IdentityFactory.getDisplayIdentifier(doc).getLocalizedMessage(Locale.ENGLISH));
		}
	}

	/** ProcessEditor's Delete Latest Iteration names the template by its display identifier. */
	@Test
	public void processTemplateIdentityShowsItsName() throws Exception {
		WfProcessTemplate template = new WfProcessTemplate();
		template.setName("Review");
		assertEquals("Review", IdentityFactory.getDisplayIdentifier(template).getLocalizedMessage(Locale.ENGLISH));
	}

	/** LifeCycleAdminApplet's Undo Checkout and Iteration History and a team template's properties page name the template. */
	@Test
	public void lifeCycleAndTeamTemplateIdentitiesShowTheirNames() throws Exception {
		LifeCycleTemplate lifeCycle = LifeCycleTemplate.newLifeCycleTemplate();
		lifeCycle.setName("Basic");
		TeamTemplate team = TeamTemplate.newTeamTemplate();
		team.setName("Design");
		assertEquals("Basic", IdentityFactory.getDisplayIdentifier(lifeCycle).getLocalizedMessage(Locale.ENGLISH));
		assertEquals("Design", IdentityFactory.getDisplayIdentifier(team).getLocalizedMessage(Locale.ENGLISH));
	}
}
