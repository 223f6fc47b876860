package wt.enterprise;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import wt.fc.ReferenceFactory;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.LanguagePreference;
import wt.log4j.LogR;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

public class URLProcessor {

    private static final Logger logger = LogR.getLogger(URLProcessor.class.getName());

    public static void URLTemplateAction(HTTPRequest request, HTTPResponse response) throws WTException {
        try {
            Properties query = request.splitQueryString();
            String action = BasicTemplateProcessor.parameterValue(query, "action");
            String oid = BasicTemplateProcessor.parameterValue(query, "oid");
            Object context = (oid == null) ? null : new ReferenceFactory().getReference(oid).getObject();
            new TemplateProcessorFactory().getTemplateProcessor(action, context).handleRequest(request, response);
        } catch (WTException | WTRuntimeException e) {
            handleException(request, response, e);
        }
    }

    public static void processForm(HTTPRequest request, HTTPResponse response) throws Exception {
        Properties query = request.splitQueryString();
        String bundle = BasicTemplateProcessor.parameterValue(query, "ResultsMessageRB");
        if (request.bizData == null && bundle != null) {
            Locale locale = LanguagePreference.getLocale(request.getProperty("cgi.http_accept_language", ""));
            Properties results = new Properties();
            results.put(FormProcessor.CONTEXTUAL_MESSAGE, WTMessage.getLocalizedMessage(bundle, query.getProperty("ResultsMessageKey"), new Object[] { query.getProperty("ResultsMessageParams", "") }, locale));
            if (query.getProperty("class") != null)
                results.put(FormProcessor.CONTEXTUAL_CLASS, query.getProperty("class"));
            request.bizData = results;
        }
        FormProcessor.processForm(request, response);
    }

    public static void invokeAction(HTTPRequest request, HTTPResponse response) throws Exception {
        processForm(request, response);
    }

    public static void handleException(HTTPRequest request, HTTPResponse response, Exception exception) throws WTException {
        logger.error("", exception);
        Locale locale = LanguagePreference.getLocale(request.getProperty("cgi.http_accept_language", ""));
        String message = (exception instanceof WTException) ? ((WTException) exception).getLocalizedMessage(locale) : exception.getLocalizedMessage();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        try {
            PrintWriter writer = request.newPrintWriter(response.getOutputStream());
            request.printHTMLTop(writer, exception.getClass().getName());
            writer.println("<p>" + HTMLEncoder.encodeForHTMLContent(String.valueOf(message)) + "</p>");
            request.printHTMLBottom(writer);
            writer.flush();
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    public static Properties copyToUpperCase(Properties properties) {
        Properties upper = new Properties();
        if (properties != null) {
            for (Enumeration names = properties.propertyNames(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                upper.put(name.toUpperCase(), properties.getProperty(name));
            }
        }
        return upper;
    }

    public static Properties mergeProperties(Properties into, Properties from) {
        if (from != null)
            into.putAll(from);
        return into;
    }

    public static void validatePostStringStatic(Properties properties) throws WTException {
        if (properties.getProperty("_ACTION") == null && properties.getProperty("ACTION") == null)
            throw new WTException(new IllegalArgumentException("action"));
    }
}
