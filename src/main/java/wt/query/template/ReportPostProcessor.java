package wt.query.template;

import java.io.OutputStream;

import wt.util.WTException;
import wt.util.xml.xslt.XSLTransform;

public interface ReportPostProcessor {

	String getOutputMediaType();

	String getOutputEncoding();

	String getFileExtension();

	void process(XSLTransform xsltransform, OutputStream outputStream) throws WTException;
}
