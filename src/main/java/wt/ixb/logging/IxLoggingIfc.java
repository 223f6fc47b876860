package wt.ixb.logging;

import java.util.Map;

import wt.facade.ixb.IxbDocument;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.util.WTException;

public interface IxLoggingIfc extends LoggingIfc {

	@Override
	public IxLoggingIfc getLogger(String opName);

	public void logImportNotSupported(String method) throws WTException;

	public void logData(Map<String, Object> data, String msgKey, Object[] params) throws WTException;

	public void logLink(IxbDocument ixDoc, ElementImporter importer) throws WTException;

	public void devLog(String debugMessage);

	public void logMapping(String attribute, String value, String mapping);
}
