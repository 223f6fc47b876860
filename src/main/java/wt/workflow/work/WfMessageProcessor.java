package wt.workflow.work;

import wt.enterprise.BasicTemplateProcessor;
import wt.enterprise.URLProcessor;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.WTException;

public class WfMessageProcessor extends BasicTemplateProcessor {

    public void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException {
        URLProcessor.handleException(request, response, new WTException(getState().getResponseHeaders().toArray()));
    }
}
