package wt.httpgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

import wt.ChildJvm;

/**
 * Runs HTTPRequestImpl's main in its own JVM (it exits) with a CGI GET request in its system properties, as the README
 * does: it prints the request's method, base URL and decoded form data.
 */
public class HTTPRequestImplTest {

	@Test
	public void mainPrintsTheRequestOfTheCgiProperties() throws Exception {
		String out = new ChildJvm(null).run("-Dcgi.request_method=GET", "-Dcgi.server_name=localhost", "-Dcgi.query_string=a=1&name=x%20y",
				HTTPRequestImpl.class.getName());
		assertTrue(out, out.startsWith("0\n"));
		assertTrue(out, out.contains("REQUEST_METHOD=GET") && out.contains("Base URL: http://localhost") && out.contains("Name=x y"));
	}

	@Test
	public void aRepeatedKeyKeepsItsValuesWhenALaterOneIsEmpty() {
		assertEquals(Arrays.asList("1", "2"), HTTPRequest.splitQueryStringMultivalue("a=1&a=2&a=&b=3").get("a"));
	}

	@Test
	public void aPostedFormReadTwiceKeepsItsValues() {
		Properties cgi = new Properties();
		cgi.put("cgi.request_method", "POST");
		cgi.put("cgi.content_type", "application/x-www-form-urlencoded");
		cgi.put("cgi.content_length", "7");
		cgi.put("cgi.query_string", "c=3");
		HTTPRequestImpl request = new HTTPRequestImpl(cgi, null, new ByteArrayInputStream("a=1&b=2".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("1", request.getFormData().getProperty("a"));
		assertEquals("2", request.getFormDataMultivalue().get("b"));
	}

	@Test
	public void aRequestPathSetAfterTheBaseLeavesTheCodebaseOfLaterFactories() throws Exception {
		String before = new URLFactory().getHREF("x.html");
		URLFactory factory = new URLFactory();
		factory.setRequestURItoBase();
		factory.setRequestURI("/other/page.html");
		assertEquals(before, new URLFactory().getHREF("x.html"));
	}
}
