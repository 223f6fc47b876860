package wt.enterprise;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import wt.fc.ReferenceFactory;
import wt.htmlutil.HTMLTemplate;
import wt.htmlutil.TemplateName;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.identity.IdentityFactory;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;

public class ObjectPropertiesProcessor extends BasicTemplateProcessor {

    private static final String RESOURCE = "wt.enterprise.enterpriseResource";

    private static final String[] MAIN_ATTRIBUTES = { "number", "name", "containerName", "description", "lifeCycleState", "modifyTimestamp" };

    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
        setContextObj(new ReferenceFactory().getReference(parameterValue(request.splitQueryString(), "oid")).getObject());
        HTMLTemplate template = new HTMLTemplate(TemplateName.getObjectProperties("ObjProps"));
        template.init(LanguagePreference.getAcceptLanguagePreferences(request.getProperty("cgi.http_accept_language")));
        try {
            OutputStream out = response.getOutputStream();
            template.process(out, this);
            out.flush();
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    public void objectProperties(Properties parameters, Locale locale, OutputStream out) throws WTException {
        Object obj = getContextObj();
        PrintWriter writer = getPrintWriter(out, locale);
        writer.println("<h2>" + HTMLEncoder.encodeForHTMLContent(IdentityFactory.getDisplayIdentity(obj).getLocalizedMessage(locale)) + "</h2>");
        writer.println("<table border=1>");
        printRow(writer, WTMessage.getLocalizedMessage(RESOURCE, enterpriseResource.TYPE, null, locale), IdentityFactory.getDisplayType(obj).getLocalizedMessage(locale));
        for (String name : MAIN_ATTRIBUTES) {
            if (ObjectPropertyValue.getGetterMethod(name, obj) != null)
                printRow(writer, getDisplayName(obj.getClass(), name, locale), objectPropertyValueString(name, parameters, locale));
        }
        writer.println("</table>");
        writer.flush();
    }

    private static void printRow(PrintWriter writer, String label, String value) {
        writer.println("<tr><th align=left>" + HTMLEncoder.encodeForHTMLContent(label) + "</th><td>" + HTMLEncoder.encodeForHTMLContent(value) + "</td></tr>");
    }
}
