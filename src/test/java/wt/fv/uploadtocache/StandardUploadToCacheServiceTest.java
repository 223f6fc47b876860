package wt.fv.uploadtocache;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import wt.ChildJvm;
import wt.admin.InstallTest;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.effectivity.engine.EffectivityConfigurationHolder;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fv.StoredItem;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * After wt.admin.Install wcadmin (server manager on port 5605) the method server has given the local site its file
 * server host and upload vault; the upload to cache service (605) then pulls a file over HTTP for a content holder:
 * the file is stored in that vault's active folder, mounted on this host, and becomes the holder's content, which the
 * content service reads back. A pull that the file server answers with an error gives no descriptor of cached content.
 */
public class StandardUploadToCacheServiceTest {

	@Test
	public void pullsAFileIntoTheUploadVaultForAHolder() throws Exception {
		ChildJvm jvm = new ChildJvm("5605");
		Set<Long> before = InstallTest.exchanges(null);
		byte[] file = "pulled to the cache\n".getBytes(StandardCharsets.UTF_8);
		HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		files.createContext("/file.txt", exchange -> {
			exchange.sendResponseHeaders(200, file.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(file);
			}
		});
		files.start();
		Process serverManager = jvm.startServerManager();
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.install());
			assertEquals("0\nSuccessful defaultuploadvault pulled to the cache\n\n",
					jvm.client(Upload.class.getName(), "http://localhost:" + files.getAddress().getPort() + "/file.txt"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				files.stop(0);
				InstallTest.exchanges(before);
			}
		}
	}

	@Test
	public void aPullThatFailsGivesNoDescriptor() throws Exception {
		ChildJvm jvm = new ChildJvm("5605");
		Set<Long> before = InstallTest.exchanges(null);
		HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		files.start();
		Process serverManager = jvm.startServerManager();
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.install());
			assertEquals("0\nrefused\n", jvm.client(Pull.class.getName(), "http://localhost:" + files.getAddress().getPort() + "/missing.txt"));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				files.stop(0);
				InstallTest.exchanges(before);
			}
		}
	}

	public static class Pull implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("pull", Pull.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String pull(String url) throws Exception {
			try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
				SessionHelper.manager.setAdministrator();
				StandardUploadToCacheService service = (StandardUploadToCacheService) ServiceFactory.getManagerImpl(UploadToCacheHelper.service);
				try {
					return "cached " + service.getContentCacheDescriptor(new String[] { url }, new String[] { "missing.txt" }, Boolean.TRUE).length;
				}
				catch (WTException e) {
					return "refused";
				}
			}
		}
	}

	public static class Upload implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("upload", Upload.class.getName(), null, new Class[] { String.class },
					new Object[] { args[0] }));
		}

		public static String upload(String url) throws Exception {
			try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
				SessionServerHelper.manager.setAccessEnforced(false);
				SessionHelper.manager.setAdministrator();
				EffectivityConfigurationHolder holder = (EffectivityConfigurationHolder) PersistenceHelper.manager
						.store(EffectivityConfigurationHolder.newEffectivityConfigurationHolder());
				try {
					ApplicationData data = ApplicationData.newApplicationData(holder);
					data.setFileName("file.txt");
					Map<ObjectReference, UploadInfo[]> uploads = new HashMap<ObjectReference, UploadInfo[]>();
					uploads.put(ObjectReference.newObjectReference(holder), new UploadInfo[] { new UploadInfo(data, url, null, null, -1) });
					StandardUploadToCacheService service = (StandardUploadToCacheService) ServiceFactory.getManagerImpl(UploadToCacheHelper.service);
					BuildStatus status = service.doUploadToCacheByPull(uploads)[0];
					for (int i = 0; i < 300 && !"Successful".equals(status.getUploadStatus()) && !"Failed".equals(status.getUploadStatus()); i++) {
						Thread.sleep(100);
						status = service.getUploadStatus(status.getTransactionId());
					}
					if (!"Successful".equals(status.getUploadStatus()))
						return status.getUploadStatus() + " " + status.getMessage();
					ApplicationData stored = (ApplicationData) ContentHelper.service.getContentsByRole(holder, ContentRoleType.SECONDARY).nextElement();
					StoredItem item = (StoredItem) PersistenceHelper.manager.refresh(stored.getStreamData().getObjectId());
					try (InputStream in = ContentServerHelper.service.findContentStream(stored)) {
						return status.getUploadStatus() + " " + item.getFolder().getVault().getName() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
					}
				}
				finally {
					PersistenceHelper.manager.delete(holder);
				}
			}
		}
	}
}
