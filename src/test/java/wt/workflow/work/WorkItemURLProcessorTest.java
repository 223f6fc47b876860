package wt.workflow.work;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;

/**
 * Requests pages through the HTTP gateway's wt.workflow.work.WorkItemURLProcessor/URLTemplateAction: the template
 * processor factory finds the processor of the action and the object, and an action without one answers an error page,
 * as do an unknown class and an object that isn't there, with the processor's messages.
 */
public class WorkItemURLProcessorTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void gatewayServesPageOfAction() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "WorkItemUrl" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			WTDocument document = null;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", name);
				form.put("Name", "work item url");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
				String oid = URLEncoder.encode(new ReferenceFactory().getReferenceString(document), "UTF-8");

				String page = InProcessServer.gatewayPage("/wt.workflow.work.WorkItemURLProcessor/URLTemplateAction", "action=VERSIONHISTORY&oid=" + oid);
				assertTrue(page, page.startsWith("Status: 200"));
				assertTrue(page, page.contains("<td>" + VersionControlHelper.getVersionIdentifier(document).getValue() + "."
						+ VersionControlHelper.getIterationIdentifier(document).getValue() + "</td>"));

				String error = InProcessServer.gatewayPage("/wt.workflow.work.WorkItemURLProcessor/URLTemplateAction", "action=noSuchAction&oid=" + oid);
				assertTrue(error, error.startsWith("Status: 500"));
				assertTrue(error, error.contains("action=noSuchAction"));
			} finally {
				if (document != null && PersistenceHelper.isPersistent(document))
					InProcessServer.removeWithBranch(document);
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void gatewayAnswersProcessorMessages() throws Exception {
		String page = InProcessServer.gatewayPage("/wt.workflow.work.WorkItemURLProcessor/URLTemplateAction", "action=ObjProps&class=no.such.Type");
		assertTrue(page, page.startsWith("Status: 500"));
		assertTrue(page, page.contains("<p>The class named in the request was not found.</p>"));

		page = InProcessServer.gatewayPage("/wt.workflow.work.WorkItemURLProcessor/URLTemplateAction", "action=ObjProps&oid=OR%3Awt.doc.WTDocument%3A999999999");
		assertTrue(page, page.startsWith("Status: 500"));
		assertTrue(page, page.contains("<p>The object named in the request no longer exists.</p>"));
	}
}
