package wt.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.httpgw.HTTPRequestImpl;
import wt.httpgw.HTTPResponse;
import wt.httpgw.HTTPServer;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;

/**
 * Posts a file with roleName=PRIMARY to a document through ContentHttp.saveContent on an install without a vault:
 * the bytes are kept in the database and read back as the primary content, also through the gateway at its download URL.
 */
public class ContentHttpPrimaryUploadTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void postedPrimaryFileIsStoredAndReadBack() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "UploadTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
					WTContainerRef.newWTContainerRef(container));
			WTDocument document = null;
			try {
				Map<String, String> form = new HashMap<String, String>();
				form.put("Number", "up" + System.nanoTime());
				form.put("Name", "upload");
				form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
				document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
				String oid = PersistenceHelper.getObjectIdentifier(document).getStringValue();
				byte[] bytes = "first\u0000\u00ff line".getBytes(StandardCharsets.UTF_8);
				Vector parts = new Vector();
				parts.addElement(new Object[] { "oid", null, oid.getBytes(StandardCharsets.UTF_8) });
				parts.addElement(new Object[] { "roleName", null, "PRIMARY".getBytes(StandardCharsets.UTF_8) });
				parts.addElement(new Object[] { "file", "first.bin", bytes });
				parts.addElement(new Object[] { "EndContent", null, "NULL".getBytes(StandardCharsets.UTF_8) });
				ContentHttp.saveContent(oid, parts);

				QueryResult primaries = ContentHelper.service.getContentsByRole(document, ContentRoleType.PRIMARY);
				assertEquals(1, primaries.size());
				ApplicationData primary = (ApplicationData) primaries.nextElement();
				assertEquals("first.bin", primary.getFileName());
				assertTrue(PersistenceHelper.manager.refresh(primary.getStreamData().getObjectId()) instanceof StreamData);
				try (InputStream in = ContentServerHelper.service.findContentStream(primary)) {
					assertArrayEquals(bytes, in.readAllBytes());
				}
				URL download = ContentHelper.getDownloadURL(document, primary, false, null);
				Properties cgi = new Properties();
				cgi.put("cgi.request_method", "GET");
				cgi.put("cgi.server_protocol", "HTTP/1.1");
				cgi.put("cgi.path_info", download.getPath().substring(download.getPath().indexOf("/wt.content.ContentHttp/")));
				cgi.put("cgi.query_string", download.getQuery());
				HTTPResponse response = HTTPServer.processRequest(Integer.valueOf(-4), new HTTPRequestImpl(cgi, null, null));
				assertArrayEquals(bytes, ((ByteArrayOutputStream) response.getOutputStream()).toByteArray());
				ContentServerHelper.service.deleteContent(document, primary);
				assertEquals(0, ContentHelper.service.getContentsByRole(document, ContentRoleType.PRIMARY).size());
			} finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				if (document != null && PersistenceHelper.isPersistent(document)) {
					for (QueryResult links = PersistenceHelper.manager.navigate(document, "theContentItem", HolderToContent.class, false); links.hasMoreElements();) {
						HolderToContent link = (HolderToContent) links.nextElement();
						ApplicationData data = (ApplicationData) link.getContentItem();
						PersistenceServerHelper.manager.remove(link);
						PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(data.getStreamData().getObjectId()));
						PersistenceServerHelper.manager.remove(data);
					}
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
