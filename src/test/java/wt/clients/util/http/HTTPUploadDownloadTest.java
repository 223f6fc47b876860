package wt.clients.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Downloads a file from and uploads a file to a local HTTP server through HTTPUploadDownload.
 */
public class HTTPUploadDownloadTest {

	private HttpServer server;
	private String base;
	private volatile String posted;
	private File dir;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/content/doc.txt", ex -> {
			byte[] body = "downloaded content".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/upload", ex -> {
			try (InputStream in = ex.getRequestBody()) {
				posted = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		dir = Files.createTempDirectory("httpud").toFile();
	}

	@After
	public void stopServer() {
		server.stop(0);
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	@Test
	public void downloadsToLocalFile() throws Exception {
		File target = new File(dir, "doc.txt");
		HTTPUploadDownload hud = new HTTPUploadDownload();
		hud.setCalculateChecksums(true);
		hud.setHostURL(base + "/content/doc.txt", 0);
		hud.setPath(target.getPath(), 0);
		hud.performDownload(false);
		assertEquals(HTTPUploadDownload.OPERATION_COMPLETE, hud.getOperationStatus());
		assertEquals("downloaded content", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
		assertEquals(wt.content.ChecksumHelper.getChecksum(target.getPath()), hud.getChecksum(0));
	}

	@Test
	public void uploadsMultiPartPost() throws Exception {
		File source = new File(dir, "up.txt");
		Files.write(source.toPath(), "uploaded content".getBytes(StandardCharsets.UTF_8));
		HTTPUploadDownload hud = new HTTPUploadDownload();
		hud.setUploadImpl("http");
		hud.setUploadURL(base + "/upload");
		hud.addPostParameter("oid", "wt.doc.WTDocument:1");
		hud.setName("primary", 0);
		hud.addPostParameter("roleName", "PRIMARY", 0);
		hud.setPath(source.getPath(), 0);
		hud.performUpload(false);
		assertEquals(HTTPUploadDownload.OPERATION_COMPLETE, hud.getOperationStatus());
		assertEquals(200, hud.getHTTPResponseCode());
		assertTrue(posted.contains("name=\"oid\"\r\n\r\nwt.doc.WTDocument:1"));
		assertTrue(posted.contains("name=\"roleName\"\r\n\r\nPRIMARY"));
		assertTrue(posted.contains("name=\"primary\"; filename=\"up.txt\""));
		assertTrue(posted.contains("uploaded content"));
		assertTrue(posted.contains("name=\"EndContent\"\r\n\r\nNULL"));
	}

	@Test(timeout = 20000)
	public void validatingAnEmptyUploadFileCountsItInvalid() throws Exception {
		File source = new File(dir, "empty.txt");
		Files.write(source.toPath(), new byte[0]);
		HTTPUploadDownload hud = new HTTPUploadDownload();
		hud.setUploadURL(base + "/upload");
		hud.setPath(source.getPath(), 0);
		assertEquals(1, hud.validateUploadOperation());
	}

	@Test
	public void validatingAWritableDownloadCountsNoInvalidEntry() throws Exception {
		HTTPUploadDownload hud = new HTTPUploadDownload();
		hud.setHostURL(base + "/content/doc.txt", 0);
		hud.setPath(new File(dir, "doc.txt").getPath(), 0);
		assertEquals(0, hud.validateDownloadOperation());
	}
}
