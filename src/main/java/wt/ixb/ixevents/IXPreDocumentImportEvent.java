package wt.ixb.ixevents;

import wt.events.KeyedEvent;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.util.WTPropertyVetoException;

public class IXPreDocumentImportEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public static final String PRE_DOCUMENT_IMPORT = "PRE_DOCUMENT_IMPORT";

	private IxbDomDocument ixbdomdocument;

	public IXPreDocumentImportEvent(Object target) {
		super(PRE_DOCUMENT_IMPORT, target);
	}

	public IxbDomDocument getIxbdomdocument() {
		return ixbdomdocument;
	}

	public void setIxbdomdocument(IxbDomDocument ixbdomdocument) throws WTPropertyVetoException {
		this.ixbdomdocument = ixbdomdocument;
	}
}
