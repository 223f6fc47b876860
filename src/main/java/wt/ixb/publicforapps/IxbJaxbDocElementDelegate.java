/*
 * Creates IXB documents for export and import. A document is JAXB-backed when the format type
 * supports the tag; otherwise it is a plain DOM document from the inherited no-argument factory.
 */
package wt.ixb.publicforapps;

import java.io.InputStream;
import java.util.Map;

import wt.facade.ixb.IxbDocument;
import wt.ixb.clientAccess.ExportImportFormatType;
import wt.ixb.impl.jaxb.IxbJaxbDocElement;
import wt.ixb.impl.jaxb.JAXBUtil;
import wt.util.WTException;

public class IxbJaxbDocElementDelegate extends IxbDomDocumentDelegate {
	
	private static final String UNSUPPORTED_TAG_NAME = "UNSUPPORTED";

	@Override
	public IxbDocument newIxbDocument(Exporter exporter,String tagName) throws WTException {
		IxbDocument doc = null;
    	ExportImportFormatType exportImportFormat = exporter.getContextData().getFormatType();
		if (JAXBUtil.isSupportedWNCTag(exportImportFormat.toString(), tagName)) {
			IxbJaxbDocElement jaxbDoc = new IxbJaxbDocElement(exportImportFormat.toString());
			// The exporter is kept as context object; storeByExternal in IxbHelper copies it onto
			// the document it rebuilds after tuning.
			jaxbDoc.setContextObject(exporter);
			doc = jaxbDoc;
		}
		else {
			doc = newIxbDocument();
		}
		return doc;
	}

	@Override
	public IxbDocument newIxbDocument(ExportImportFormatType exportImportType, String uuid,
			InputStream stream, boolean needSchemaCheck,
			boolean attributeCheck, Map<String, Object> rootObjectMap,
			boolean lazyLoad) throws WTException {
		IxbDocument doc = null;
		// On import the tag is not passed in but looked up from the uuid, so support is judged per
		// imported object.
		String tagName = JAXBUtil.getTagNameById(uuid);
		if (JAXBUtil.isSupportedWNCTag(exportImportType.toString(), tagName)) {
			doc = new IxbJaxbDocElement(exportImportType.toString(), tagName, stream, needSchemaCheck, attributeCheck, rootObjectMap);
		}
		else {
			// Unlike export, the DOM fallback here gets a root element named by
			// UNSUPPORTED_TAG_NAME.
			doc = newIxbDocument();
			// mark the document as holding an unsupported tag
			doc.addRootElement(doc.createElement(UNSUPPORTED_TAG_NAME));
		}
		return doc;
	
	}

}
