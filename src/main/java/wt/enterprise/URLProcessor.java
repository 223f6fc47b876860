package wt.enterprise;

import java.util.Properties;

import wt.fc.ReferenceFactory;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.WTException;

public class URLProcessor {

    public static void URLTemplateAction(HTTPRequest request, HTTPResponse response) throws WTException {
        Properties query = request.splitQueryString();
        String action = BasicTemplateProcessor.parameterValue(query, "action");
        String oid = BasicTemplateProcessor.parameterValue(query, "oid");
        Object context = (oid == null) ? null : new ReferenceFactory().getReference(oid).getObject();
        Object processor = DefaultServiceProvider.getDefault().getConfiguredService(context, BasicTemplateProcessor.class.getName(), action);
        if (!(processor instanceof BasicTemplateProcessor)) {
            response.setStatus(400);
            throw new WTException(new IllegalArgumentException("action=" + action));
        }
        ((BasicTemplateProcessor) processor).handleRequest(request, response);
    }
}
