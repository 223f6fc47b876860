package wt.htmlutil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.enterprise.BasicTemplateProcessor;
import wt.fc.ReferenceFactory;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.util.WTException;

public class JavaScriptTemplateProcessor extends BasicTemplateProcessor {

    static private String RESOURCE = "wt.htmlutil.htmlutilResource";
    static private boolean DEBUG = false;
    private Vector preferences = null;
    private Object contextObject = null;

    /**
     * Handles a request by resolving the context object from the "oid"
     * query parameter and processing the template for the accepted
     * languages of the request.
     *
     * @param  request the request carrying the oid and the accepted languages.
     * @param  response the response whose output stream receives the
     *         processed template.
     * @exception  WTException if the context object cannot be retrieved or
     *             the response stream cannot be retrieved
     */
    @Override
    public void handleRequest (HTTPRequest request, HTTPResponse response)
      throws WTException {
	  String msg = new String();

	  /* Get the context object from the oid to be used in the process methods */
	  String oid = parameterValue(request.splitQueryString(),"oid");

	  if (oid == null) {
	    msg += " oid:"+oid;
	  }

      // The resolved object is kept in this instance and handed to the base processor, so the
      // template's callbacks see it.
      contextObject = new ReferenceFactory().getReference(oid).getObject();
      setContextObj(contextObject);

	  String acceptedLanguage = request.getProperty("cgi.http_accept_language");
	  System.out.println(acceptedLanguage);
	  // The request's Accept-Language header decides which localized variant of the template is
	  // used.
	  Vector languagePreferences = LanguagePreference.getAcceptLanguagePreferences(acceptedLanguage);

      OutputStream out; 

      try {
        out = response.getOutputStream();
		// The processor itself is passed as the template's params.
		getTemplate(languagePreferences).process(out, this);
      }
      catch (IOException ioe) {
        throw new WTException (ioe);
      }
    }

	/**
	 * Returns the attribute properties html template
	 * @param loc - Language Preferences
	 * @return the initialized html template.
	 */

	public HTMLTemplate getTemplate (Vector loc) throws WTException{
		if(DEBUG) {
			System.out.println("IBADefinitionManagerProcessor.getTemplate()");
		}
		// A fresh template is built per call. Its name gets ".html" appended by HTMLTemplate.
		HTMLTemplate viewTemplate = new HTMLTemplate("templates/IBA/AttributeProperties");
		viewTemplate.setDebug(true);
		// Resolves the localized file from the language preferences.
		viewTemplate.init(loc);
	    return viewTemplate;
	}

    public void testMethod(Properties params,
                            Locale locale,
                            OutputStream out) {
	}
}
