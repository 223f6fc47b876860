package wt.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.method.MethodContext;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Starts the services of wt.services.properties in this JVM and creates a document from form data through
 * WTDocumentHelper.service (the version control service gives the new iteration its master and control branch),
 * gives it a ufid (of the local repository) that the export/import helpers resolve back to it,
 * then checks it out and updates the working copy's title from the form, leaving the original's; the gateway's version
 * history page (URLProcessor action VERSIONHISTORY) lists the document's version.
 */
public class StandardWTDocumentServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createdDocumentIsUpdatedThroughItsWorkingCopy() throws Exception {
		assertTrue(ServiceFactory.getManagerImpl(WTDocumentHelper.service) instanceof StandardWTDocumentService);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "DocTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			WTDocument document = null;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", "doc" + System.nanoTime());
				form.put("Name", "specification");
				form.put("Title", "first");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
				assertTrue(PersistenceHelper.isPersistent(document.getMaster()));
				assertTrue(document.getIterationInfo().getBranchId() != 0);
				assertEquals(DocumentType.getDocumentTypeDefault(), document.getDocType());
				assertEquals(SessionHelper.manager.getPrincipalReference(), document.getCreator());
				assertTrue(PersistenceHelper.isEquivalent(document, IxbHndHelper.getObjectOfUfid(IxbHndHelper.getUfidOfObject(document))));

				Workable working = WorkInProgressHelper.service.checkout(document, null, "edit").getWorkingCopy();
				form.put("Title", "second");
				WTDocumentHelper.service.updateDocument((WTDocument) working, new DocumentFormData(form));
				assertEquals("second", ((WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(working))).getTitle());
				assertEquals("first", ((WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(document))).getTitle());
				assertEquals(document.getIterationInfo().getBranchId(), ((WTDocument) working).getIterationInfo().getBranchId());
				WorkInProgressHelper.service.undoCheckout(working);

				String page = InProcessServer.gatewayPage("/wt.enterprise.URLProcessor/URLTemplateAction",
						"action=VERSIONHISTORY&oid=" + URLEncoder.encode(new ReferenceFactory().getReferenceString(document), "UTF-8"));
				assertTrue(page, page.startsWith("Status: 200"));
				assertTrue(page, page.contains("<td>" + VersionControlHelper.getVersionIdentifier(document).getValue() + "."
						+ VersionControlHelper.getIterationIdentifier(document).getValue() + "</td>"));
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (document != null && PersistenceHelper.isPersistent(document)) {
					long branchId = document.getIterationInfo().getBranchId();
					for (QueryResult all = VersionControlHelper.service.allIterationsOf(document.getMaster()); all.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) all.nextElement());
					InProcessServer.removeBranch(branchId);
					PersistenceServerHelper.manager.remove(document.getMaster());
				}
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
