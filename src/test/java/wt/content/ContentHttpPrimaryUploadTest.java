package wt.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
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
import wt.intersvrcom.Site;
import wt.method.MethodContext;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;

/**
 * Posts a file with roleName=PRIMARY to a document through ContentHttp.saveContent on an install without a vault:
 * the bytes are kept in the database and read back as the primary content, also through the gateway at its download URL;
 * a second post replaces that primary. Uploads through ContentHttp.uploadContent to an operation of prepareForUpload. The
 * data formats NONE and Unknown of the Foundation load are stored for the run where the database has none.
 */
public class ContentHttpPrimaryUploadTest {

	private static final List<DataFormat> formats = new ArrayList<DataFormat>();

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		for (String name : new String[] { "NONE", "Unknown" }) {
			try {
				ContentHelper.service.getFormatByName(name);
			} catch (ContentException absent) {
				DataFormat format = DataFormat.newDataFormat(name);
				format.setMimeType("x-unknown/x-unknown");
				formats.add((DataFormat) PersistenceHelper.manager.store(format));
			}
		}
	}

	@AfterClass
	public static void stopServices() throws Exception {
		for (DataFormat format : formats)
			PersistenceHelper.manager.delete(format);
		InProcessServer.stop();
	}

	private SessionContext.TempSessionContext session;
	private ExchangeContainer container;
	private Cabinet cabinet;
	private WTDocument document;

	@Before
	public void storeDocument() throws Exception {
		session = new SessionContext.TempSessionContext();
		SessionHelper.manager.setAdministrator();
		SessionServerHelper.manager.setAccessEnforced(false);
		String name = "UploadTest" + System.nanoTime();
		container = InProcessServer.storeWithDomains(name);
		cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test",
				WTContainerRef.newWTContainerRef(container));
		Map<String, String> form = new HashMap<String, String>();
		form.put("Number", "up" + System.nanoTime());
		form.put("Name", "upload");
		form.put("Location", new ReferenceFactory().getReferenceString(cabinet));
		document = (WTDocument) WTDocumentHelper.service.createDocument("", new DocumentFormData(form));
	}

	@After
	public void removeDocument() throws Exception {
		try {
			MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
			if (document != null && PersistenceHelper.isPersistent(document)) {
				for (QueryResult operations = PersistenceHelper.manager.navigate(document, "theHttpContentOperation", OpLink.class); operations.hasMoreElements();)
					PersistenceHelper.manager.delete((Persistable) operations.nextElement());
				for (QueryResult links = PersistenceHelper.manager.navigate(document, "theContentItem", HolderToContent.class, false); links.hasMoreElements();) {
					HolderToContent link = (HolderToContent) links.nextElement();
					ApplicationData data = (ApplicationData) link.getContentItem();
					PersistenceServerHelper.manager.remove(link);
					if (data.getStreamData() != null)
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
		} finally {
			session.close();
		}
	}

	@Test
	public void postedPrimaryFileIsStoredReplacedAndReadBack() throws Exception {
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
		assertArrayEquals(bytes, download(primary));

		byte[] second = "second".getBytes(StandardCharsets.UTF_8);
		parts.setElementAt(new Object[] { "file", "second.bin", second }, 2);
		ContentHttp.saveContent(oid, parts);
		primaries = ContentHelper.service.getContentsByRole(document, ContentRoleType.PRIMARY);
		assertEquals(1, primaries.size());
		primary = (ApplicationData) primaries.nextElement();
		assertEquals("second.bin", primary.getFileName());
		assertArrayEquals(second, download(primary));
		ContentServerHelper.service.deleteContent(document, primary);
		assertEquals(0, ContentHelper.service.getContentsByRole(document, ContentRoleType.PRIMARY).size());
	}

	@Test
	public void uploadOfAPreparedOperationStoresTheFileAndItsCancelNothing() throws Exception {
		HttpContentOperation cancelled = ContentHelper.service.prepareForUpload(document);
		upload(cancelled, "--B\r\nContent-Disposition: form-data; name=\"continueUpload\"\r\n\r\nfalse\r\n--B--\r\n");
		assertEquals(HttpOperationStatus.CANCEL, ((HttpContentOperation) PersistenceHelper.manager.refresh(cancelled)).getOperationStatus());
		assertEquals(0, ContentHelper.getContentListAll(ContentHelper.service.getContents(document)).size());

		HttpContentOperation operation = ContentHelper.service.prepareForUpload(document);
		upload(operation, "--B\r\nContent-Disposition: form-data; name=\"continueUpload\"\r\n\r\ntrue\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"count\"\r\n\r\n1\r\n"
				+ "--B\r\nContent-Disposition: form-data; name=\"newFile\"; filename=\"up.txt\"\r\n\r\nuploaded\r\n--B--\r\n");
		assertEquals(HttpOperationStatus.COMPLETE, ((HttpContentOperation) PersistenceHelper.manager.refresh(operation)).getOperationStatus());
		Vector contents = ContentHelper.getContentListAll(ContentHelper.service.getContents(document));
		assertEquals(1, contents.size());
		assertEquals("up.txt", ((ApplicationData) contents.get(0)).getFileName());
		assertArrayEquals("uploaded".getBytes(StandardCharsets.UTF_8), download((ApplicationData) contents.get(0)));
	}

	/**
	 * WTDocumentApplet's check-in of a working copy filed in another cabinet: the working copy holds the original's
	 * primary, the file posted to it becomes the primary of A.2 in the original's cabinet, and A.1 keeps its own.
	 */
	@Test
	public void checkedInWorkingCopyGivesTheNextIterationThePostedPrimary() throws Exception {
		save(document, "a1.txt", "first");
		Cabinet other = FolderHelper.service.createCabinet(cabinet.getName() + "wip", container.getDefaultDomainReference(), "test",
				WTContainerRef.newWTContainerRef(container));
		Site master = InProcessServer.preferLocalSite(WTContainerRef.newWTContainerRef(container));
		try {
			WTDocument working = (WTDocument) WorkInProgressHelper.service.checkout(document, other, null).getWorkingCopy();
			assertEquals("a1.txt", primary(working).getFileName());
			save(working, "a2.txt", "second");
			WTDocument checkedIn = (WTDocument) WorkInProgressHelper.service.checkin(working, null);
			assertEquals("2", VersionControlHelper.getIterationIdentifier(checkedIn).getValue());
			assertEquals(PersistenceHelper.getObjectIdentifier(cabinet), PersistenceHelper.getObjectIdentifier(FolderHelper.service.getFolder(checkedIn)));
			assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), download(checkedIn, primary(checkedIn)));
			ApplicationData first = primary(document);
			assertEquals("a1.txt", first.getFileName());
			assertTrue(PersistenceHelper.manager.refresh(first.getStreamData().getObjectId()) instanceof StreamData);
			ContentServerHelper.service.deleteContent(checkedIn, primary(checkedIn));
		} finally {
			InProcessServer.removeBranch(document.getIterationInfo().getBranchId());
			PersistenceHelper.manager.delete(other);
			InProcessServer.forgetLocalSite(master);
		}
	}

	/**
	 * A private working copy whose check-out becomes a normal one is access-checked against itself.
	 */
	@Test
	public void privateWorkingCopyConvertedToNormalIsCheckedAgainstItself() throws Exception {
		InProcessServer.setSiteContainer(container);
		try {
			WTDocument working = (WTDocument) WorkInProgressHelper.service.checkout(document, cabinet, null).getWorkingCopy();
			working.getCheckoutInfo().setState(WorkInProgressState.PRIVATE_WORKING);
			assertSame(working, ContentHelper.getContentHolderForAccessCheck(working, true));
			working.getCheckoutInfo().setState(WorkInProgressState.WORKING);
			document = (WTDocument) WorkInProgressHelper.service.undoCheckout(working);
		} finally {
			InProcessServer.setSiteContainer(null);
		}
	}

	private static void save(WTDocument holder, String fileName, String text) throws Exception {
		String oid = PersistenceHelper.getObjectIdentifier(holder).getStringValue();
		Vector parts = new Vector();
		parts.addElement(new Object[] { "oid", null, oid.getBytes(StandardCharsets.UTF_8) });
		parts.addElement(new Object[] { "roleName", null, "PRIMARY".getBytes(StandardCharsets.UTF_8) });
		parts.addElement(new Object[] { "file", fileName, text.getBytes(StandardCharsets.UTF_8) });
		parts.addElement(new Object[] { "EndContent", null, "NULL".getBytes(StandardCharsets.UTF_8) });
		ContentHttp.saveContent(oid, parts);
	}

	private static ApplicationData primary(WTDocument holder) throws Exception {
		QueryResult primaries = ContentHelper.service.getContentsByRole(holder, ContentRoleType.PRIMARY);
		assertEquals(1, primaries.size());
		return (ApplicationData) primaries.nextElement();
	}

	private void upload(HttpContentOperation operation, String body) throws Exception {
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "POST");
		cgi.put("cgi.content_type", "multipart/form-data; boundary=B");
		cgi.put("cgi.path_info", "/wt.content.ContentHttp/uploadContent");
		cgi.put("cgi.query_string", PersistenceHelper.getObjectIdentifier(operation).getStringValue());
		HTTPServer.processRequest(Integer.valueOf(-4), new HTTPRequestImpl(cgi, null, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))));
	}

	private byte[] download(ApplicationData item) throws Exception {
		return download(document, item);
	}

	private static byte[] download(ContentHolder holder, ApplicationData item) throws Exception {
		URL download = ContentHelper.getDownloadURL(holder, item, false, null);
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "GET");
		cgi.put("cgi.server_protocol", "HTTP/1.1");
		cgi.put("cgi.path_info", download.getPath().substring(download.getPath().indexOf("/wt.content.ContentHttp/")));
		cgi.put("cgi.query_string", download.getQuery());
		HTTPResponse response = HTTPServer.processRequest(Integer.valueOf(-4), new HTTPRequestImpl(cgi, null, null));
		return ((ByteArrayOutputStream) response.getOutputStream()).toByteArray();
	}
}
