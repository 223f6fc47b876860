package wt.inf.template;

import java.io.File;

import wt.util.WTException;

public interface TemplateRequestFactory {

    public UploadTemplateRequest getUploadTemplateRequest(File sourceFile) throws WTException;

    public ImportTemplateRequest getImportTemplateRequest(File sourceFile) throws WTException;
}
