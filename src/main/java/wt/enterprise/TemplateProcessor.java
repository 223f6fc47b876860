package wt.enterprise;

import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.util.WTException;

public interface TemplateProcessor {

    void handleRequest(HTTPRequest request, HTTPResponse response) throws WTException;
}
