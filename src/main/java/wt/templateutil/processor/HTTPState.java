package wt.templateutil.processor;

import java.io.Serializable;

import wt.httpgw.HTTPRequest;

public class HTTPState implements Serializable {

    private static final long serialVersionUID = 1L;

    private HTTPRequest requestObj;

    public HTTPRequest getRequestObj() {
        return requestObj;
    }

    public void setRequestObj(HTTPRequest requestObj) {
        this.requestObj = requestObj;
    }
}
