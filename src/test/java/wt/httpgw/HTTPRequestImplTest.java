package wt.httpgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.Test;

public class HTTPRequestImplTest {

	@Test
	public void getRequestExposesItsQueryAsFormData() {
		Properties cgi = new Properties();
		cgi.setProperty("cgi.request_method", "GET");
		cgi.setProperty("cgi.server_name", "localhost");
		cgi.setProperty("cgi.query_string", "a=1&b=x%20y");
		HTTPRequest request = new HTTPRequestImpl(cgi, new ByteArrayInputStream(new byte[0]));
		assertTrue(request.isGetRequest());
		assertEquals("http://localhost", request.getBaseURL());
		Properties form = request.getFormData();
		assertEquals("1", form.getProperty("a"));
		assertEquals("x y", form.getProperty("b"));
	}
}
