/*
 * Serves an HTTP request that shows the version history of one object. handleRequest reads the oid
 * query parameter and rejects the request with status 400 when it is absent. Otherwise it resolves
 * the oid to a persistable object and stores it as the context object. It then may set an expires
 * header, turns the Accept-Language header into language preferences, and processes a fixed HTML
 * template against this processor. versionHistory reads that stored context object, so it depends
 * on handleRequest having run first.
 */
package wt.enterprise;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.htmlutil.HTMLTemplate;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class VersionHistoryProcessor extends BasicTemplateProcessor {
   /**
    * Loaded lazily on the first request and then shared by every instance; the static block keeps
    * its own copy only for local reads.
    */
   private static WTProperties properties = null;
   private static String CODEBASE;
   private static boolean VERBOSE;
   private static final String RESOURCE = "wt.enterprise.enterpriseResource";
   static {
      try {
         WTProperties p = WTProperties.getLocalProperties();
         VERBOSE = p.getProperty("wt.enterprise.verbose", false);
         CODEBASE = p.getProperty("wt.server.codebase", "");
      } catch (Throwable t) {
         Object[] cln = { VersionHistoryProcessor.class.getName() };
         System.err.println(WTMessage.getLocalizedMessage(RESOURCE, String.valueOf(0), cln));
         t.printStackTrace(System.err);
         // A failure while reading local properties makes this class fail to initialize, so no
         // request can reach it.
         throw new ExceptionInInitializerError(t);
      }
   }

   public void handleRequest(HTTPRequest httpRequ, HTTPResponse httpResp) throws WTException
   {
      if (VERBOSE) {
         System.out.println("Entering VersionHistoryProcessor.handleRequest()...");
      }
      boolean OK = true;
      String errMsg = new String();
      // The version history processor only needs the oid
      String str = BasicTemplateProcessor.parameterValue(httpRequ.splitQueryString(), "oid");
      if (VERBOSE) {
         System.out.println(" OID is: " + str);
      }
      if (str == null) {
         OK = false;
         // str is null here, so the message always reads " oid:null".
         errMsg += (" oid:" + str);
      }
      if (!OK) {
         httpResp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
         String result = WTMessage.getLocalizedMessage(RESOURCE, String.valueOf(3), new Object[] {errMsg});
         System.out.println(result);
         throw new WTException(result);
      }
      // make WTReference from the oid
      WTReference wtRef = (new ReferenceFactory()).getReference(str);
      Persistable context = wtRef.getObject();
      if (VERBOSE) {
         System.out.println("  WTReference: " + wtRef);
         System.out.println("  contextObject: " + context);
      }
      // Stored before the template runs because versionHistory reads it back through
      // getContextObj.
      setContextObj(context);
      // set expiration date for output
      try {
         if (properties == null)
            properties = WTProperties.getLocalProperties();
         // The property is treated as milliseconds: a value of 60000 makes the response expire one
         // minute after now, while a missing value gives 0.
         int Expiration = Integer.valueOf(
                                 properties.getProperty("wt.enterprise.historyResults", "0")
                          ).intValue();
         // Zero or negative values set no header, and a value that does not parse as an integer is
         // swallowed by the catch below, which also leaves the response without an expiry.
         if (Expiration > 0)
            httpResp.setDateHeader("expires", (System.currentTimeMillis()+Expiration));
      } catch (Exception ex) {
          // do nothing ... we just won't cache
      }
      // Now get Accept-Language header from the HTTP block
      String acceptLang = httpRequ.getProperty("cgi.http_accept_language");
      // The parsed preferences are passed to the template's init, not used to choose the template
      // name.
      Vector preferences = LanguagePreference.getAcceptLanguagePreferences(acceptLang);
      if (VERBOSE) {
         System.out.println("acceptLanguage -> " + acceptLang);
         System.out.println("preferences -> " + preferences);
         for (int i=0; i<preferences.size(); i++) {
            System.out.println("preferences[i] -> " + preferences.elementAt(i));
         }
      }
      try {
         OutputStream os = httpResp.getOutputStream();
         // The inner catch wraps any failure from loading or processing the template, and the
         // outer one covers an IOException from opening the output stream.
         try {
            HTMLTemplate template = getTemplate(preferences);
            template.process(os, this);
         } catch (Exception exe) {
            System.out.println("Exception: " + exe);
            throw new WTException(exe);
         }
      } catch(java.io.IOException ex) {
         System.out.println("Exception: " + ex);
         throw new WTException(ex);
      }
   }

   public HTMLTemplate getTemplate(Vector prefs) throws WTException {
      HTMLTemplate template = null;
      // The same template is used whatever the type of the context object.
      String TemplateName = "templates/VersionHistory/RevisionControlled";
      if (VERBOSE) {
         System.out.println("TemplateName -> " + TemplateName);
      }
      template = new HTMLTemplate(TemplateName);
      if (VERBOSE) {
         System.out.println("template -> " + template);
         System.out.println("ORE");
      }
      template.init(prefs);
      return template;
   }

   public void versionHistory(Properties params, Locale locale, OutputStream out)
   throws WTException {
      Versioned versioned = (Versioned)getContextObj();
      // allVersionsFrom returns the versions as a Vector, and showVersions writes them to out.
      Vector vers = VersionControlHelper.service.allVersionsFrom((Versioned)versioned);
      this.showVersions(vers, true, params, locale, out);
   }
}
