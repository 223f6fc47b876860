package wt.ixb.publicforapps;

import java.io.InputStream;
import java.util.Map;

import org.w3c.dom.Element;

import wt.facade.ixb.IxbDocument;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.util.WTException;

public class IxbDomDocumentDelegate {

	public IxbDocument newIxbDocument() throws WTException {
		IxbDomDocument doc = new IxbDomDocument();
		doc.initialize();
		return doc;
	}

	public IxbDocument newIxbDocument(InputStream stream, boolean needSchemaCheck, boolean isXmlEscape) throws WTException {
		IxbDomDocument doc = new IxbDomDocument();
		doc.initialize(isXmlEscape ? IxbDomDocument.escapeInvalidXmlChars(stream) : stream, needSchemaCheck);
		return doc;
	}

	public IxbDocument newIxbDocument(Element element) throws WTException {
		IxbDomDocument doc = new IxbDomDocument();
		doc.initialize(element);
		return doc;
	}

	public IxbDocument newIxbDocument(Exporter exporter, String tagName) throws WTException {
		return newIxbDocument();
	}

	public IxbDocument newIxbDocument(ExportImportFormatType exportImportType, String uuid,
			InputStream stream, boolean needSchemaCheck,
			boolean attributeCheck, Map<String, Object> rootObjectMap,
			boolean lazyLoad) throws WTException {
		return newIxbDocument(stream, needSchemaCheck, false);
	}
}
