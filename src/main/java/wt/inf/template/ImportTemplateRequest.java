package wt.inf.template;

import java.io.File;
import java.io.InputStream;

import wt.util.WTException;

public interface ImportTemplateRequest {

    public File getFileHandle() throws WTException;

    public InputStream getTemplateStream() throws WTException;
}
