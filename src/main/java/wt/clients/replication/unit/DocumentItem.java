package wt.clients.replication.unit;

import wt.clients.beans.explorer.WTBusinessObject;
import wt.doc.WTDocumentMaster;
import wt.identity.IdentityFactory;
import wt.util.WTContext;

public class DocumentItem extends WTBusinessObject {

	public DocumentItem(WTDocumentMaster documentMaster) {
		super(documentMaster.getNumber(), documentMaster);
	}

	public WTDocumentMaster getDocumentMaster() {
		return (WTDocumentMaster) getObject();
	}

	public String getNumber() {
		return getDocumentMaster().getNumber();
	}

	public String getName() {
		return getDocumentMaster().getName();
	}

	public String getBusinessType() {
		return IdentityFactory.getDisplayType(getDocumentMaster()).getLocalizedMessage(WTContext.getContext().getLocale());
	}

	public String getIdentity() {
		return getDocumentMaster().getIdentity();
	}

	public String toString() {
		return getIdentity();
	}
}
