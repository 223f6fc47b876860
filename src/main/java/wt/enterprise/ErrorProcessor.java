package wt.enterprise;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Properties;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.HTMLEncoder;
import wt.util.WTException;

public class ErrorProcessor extends BasicTemplateProcessor {

    private final Exception exception;

    public ErrorProcessor(Exception exception) {
        this.exception = exception;
    }

    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
        URLProcessor.handleException(request, response, exception);
    }

    public void exceptionMessage(Properties parameters, Locale locale, OutputStream out) {
        String message = (exception instanceof WTException) ? ((WTException) exception).getLocalizedMessage(locale) : exception.getLocalizedMessage();
        PrintWriter writer = getPrintWriter(out, locale);
        writer.print(HTMLEncoder.encodeForHTMLContent(String.valueOf(message)));
        writer.flush();
    }
}
