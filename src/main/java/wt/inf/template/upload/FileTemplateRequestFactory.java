package wt.inf.template.upload;

import java.io.File;

import wt.inf.template.ImportTemplateRequest;
import wt.inf.template.TemplateRequestFactory;
import wt.inf.template.UploadTemplateRequest;
import wt.util.WTException;

public class FileTemplateRequestFactory implements TemplateRequestFactory {

	public UploadTemplateRequest getUploadTemplateRequest(File sourceFile) throws WTException
	{
		return new XMLFileUploadRequest(sourceFile);
	}

	public ImportTemplateRequest getImportTemplateRequest(File sourceFile) throws WTException
	{
		return new IxbJarReaderBasedRequest(sourceFile);
	}
}
