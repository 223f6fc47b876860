package wt.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.httpgw.HTTPRequestImpl;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.templateutil.processor.HTTPState;

/**
 * Renames a document's master through the form task delegate, which then points the response at the document's
 * properties page.
 */
public class RenameDocumentDelegateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void renamesMaster() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "Rename" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			WTDocument document = null;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", name);
				form.put("Name", "before");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));

				Properties cgi = new Properties();
				cgi.put("cgi.http_accept_language", "en");
				HTTPState state = new HTTPState();
				state.setRequestObj(new HTTPRequestImpl(cgi, null, null));
				Properties formData = new Properties();
				formData.put("Name", "after");
				formData.put("Number", name + "b");
				state.setFormData(formData);
				RenameDocumentDelegate delegate = new RenameDocumentDelegate();
				delegate.setState(state);
				delegate.setContextObj(document);
				delegate.processAction(null);

				WTDocumentMaster master = (WTDocumentMaster) PersistenceHelper.manager.refresh(document.getMaster());
				assertEquals("after", master.getName());
				assertEquals(name + "b", master.getNumber());
				assertEquals("ObjProps", state.getContextAction());
				assertTrue(state.getResponseString(), state.getResponseString().contains("URLTemplateAction"));
			} finally {
				if (document != null && PersistenceHelper.isPersistent(document))
					InProcessServer.removeWithBranch((WTDocument) PersistenceHelper.manager.refresh(document));
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
