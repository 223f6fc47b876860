package wt.templateutil.processor;

import wt.content.ContentHTTPStream;

public abstract class FormTaskDelegate extends DefaultTemplateProcessor {

    static final long serialVersionUID = 1L;

    public abstract void processAction(ContentHTTPStream data) throws Exception;
}
