package wt.inf.template;

import java.io.InputStream;

import wt.util.WTException;

public interface ImportTemplateFromJarRequest extends ImportTemplateRequest {

    public InputStream getBusinessXMLStream() throws WTException;

    public InputStream getContentStream(String contentFileName) throws WTException;

    public void releaseRequest() throws WTException;

    public void closeRequestStream(InputStream is) throws WTException;
}
