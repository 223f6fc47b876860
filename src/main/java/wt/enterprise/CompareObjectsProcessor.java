package wt.enterprise;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.util.WTException;

public class CompareObjectsProcessor extends BasicTemplateProcessor {

	private Vector objects = new Vector();

	public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
		Properties query = request.splitQueryString();
		for (String oid; (oid = parameterValue(query, "oid" + objects.size())) != null;)
			objects.addElement(new ReferenceFactory().getReference(oid).getObject());
		HTMLTemplate template = new HTMLTemplate("templates/CompareObjs/CompareObjs");
		template.init(LanguagePreference.getAcceptLanguagePreferences(request.getProperty("cgi.http_accept_language")));
		try {
			template.process(response.getOutputStream(), this);
		} catch (IOException e) {
			throw new WTException(e);
		}
	}

	public void compareObjects(Properties parameters, Locale locale, OutputStream out) throws WTException {
		showVersions(objects, true, parameters, locale, out);
	}
}
