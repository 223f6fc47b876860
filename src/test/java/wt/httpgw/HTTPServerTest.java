package wt.httpgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Test;

import wt.InProcessServer;
import wt.method.MethodContext;
import wt.session.SessionHelper;
import wt.util.WTException;

public class HTTPServerTest {

	private static String principal;

	public static void principal(HTTPRequest request, HTTPResponse response) throws WTException {
		principal = SessionHelper.manager.getPrincipal().getName();
	}

	public static void echo(HTTPRequest request, HTTPResponse response, InputStream body) throws IOException {
		request.bizData = body.readAllBytes();
	}

	public static void echo(HTTPRequest request, HTTPResponse response) throws IOException {
		response.getOutputStream().write((byte[]) request.bizData);
	}

	@Test
	public void bodyOfAPostReachesTheTargetBeforeItAnswers() throws Exception {
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "POST");
		cgi.put("cgi.content_type", "text/plain");
		cgi.put("cgi.path_info", "/wt.httpgw.HTTPServerTest/echo");
		MethodContext context = new MethodContext("localhost", null);
		HTTPResponse response;
		try {
			response = HTTPServer.processRequest(Integer.valueOf(-2),
					new HTTPRequestImpl(cgi, null, new ByteArrayInputStream("posted body".getBytes(StandardCharsets.US_ASCII))));
		}
		finally {
			context.unregister(null);
		}
		assertNull(response.respException);
		assertEquals("posted body", new String(((ByteArrayOutputStream) response.getOutputStream()).toByteArray(), StandardCharsets.US_ASCII));
	}

	@Test
	public void authenticatedRequestRunsAsItsUser() throws Exception {
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "GET");
		cgi.put("cgi.path_info", "/wt.httpgw.HTTPServerTest/principal");
		cgi.put("cgi.remote_user", "wcadmin");
		InProcessServer.start();
		try {
			HTTPResponse response = HTTPServer.processRequest(Integer.valueOf(-3), new HTTPRequestImpl(cgi, null, null));
			assertNull(response.respException);
			assertEquals("wcadmin", principal);
		}
		finally {
			InProcessServer.stop();
		}
	}

	@Test
	public void answerOfTheMethodServerReachesTheGateway() throws Exception {
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		HTTPGateway gateway = new HTTPGateway(new ByteArrayInputStream(new byte[0]), page);
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "GET");
		cgi.put("cgi.path_info", "/wt.httpgw.HTTPServer/ping");
		Integer id = Integer.valueOf(-1);

		MethodContext context = new MethodContext("localhost", null);
		HTTPResponse response;
		try {
			response = HTTPServer.processRequest(id, new HTTPRequestImpl(cgi, null, null));
		}
		finally {
			context.unregister(null);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(response);
		}
		HTTPGateway.gateways.put(id, gateway);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			in.readObject();
		}
		finally {
			HTTPGateway.gateways.remove(id);
		}
		String answer = new String(page.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(answer, answer.startsWith("Status: 200"));
		assertTrue(answer, answer.contains("content-type: text/plain"));
		assertTrue(answer, answer.endsWith("\r\n\r\nOK\n"));
	}
}
