package wt.doc;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import wt.ChildJvm;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.folder.FolderHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * After wt.admin.Install wcadmin (server manager on port 5565), a client signed in as wcadmin, with access enforced,
 * creates a document in its personal cabinet, reads it back, may modify it and deletes it: a document is policy
 * access controlled in the domain of its cabinet.
 */
public class CabinetDocumentAccessTest {

	@Test
	public void administratorCreatesAndReadsDocumentInItsCabinet() throws Exception {
		ChildJvm jvm = new ChildJvm("5565");
		jvm.onInstalledSite(jetty -> {
			jvm.client("wt.method.RemoteMethodServer", "stop");
			String out = jvm.signedInClient(jetty, CreateInCabinet.class.getName());
			assertEquals(out, "wcadmin specification wcadmin true true\n", out.substring(out.lastIndexOf("wcadmin specification")));
		});
	}

	public static class CreateInCabinet implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("create", CreateInCabinet.class.getName(), null, new Class[0], new Object[0]));
		}

		public static String create() throws WTException, WTPropertyVetoException {
			WTPrincipal principal = SessionHelper.manager.getPrincipal();
			Map<String, String> form = new HashMap<String, String>();
			form.put("Number", "doc" + System.nanoTime());
			form.put("Name", "specification");
			form.put("Location", new ReferenceFactory().getReferenceString(FolderHelper.service.getPersonalCabinet(principal)));
			WTDocument document = (WTDocument) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(
					WTDocumentHelper.service.createDocument("", new DocumentFormData(form))));
			String read = principal.getName() + " " + document.getName() + " " + document.getCabinetName() + " "
					+ AccessControlHelper.manager.hasAccess(document, AccessPermission.MODIFY) + " "
					+ AccessControlHelper.manager.hasAccess(document, AccessPermission.DELETE);
			PersistenceHelper.manager.delete(document);
			return read;
		}
	}
}
