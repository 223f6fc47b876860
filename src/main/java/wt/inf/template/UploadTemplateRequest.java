package wt.inf.template;

import java.io.InputStream;

import wt.util.WTException;

public interface UploadTemplateRequest {

    public String getEncoding() throws WTException;

    public InputStream getInputStream() throws WTException;

    public void closeRequestStream(InputStream is) throws WTException;

    public void releaseRequest() throws WTException;
}
