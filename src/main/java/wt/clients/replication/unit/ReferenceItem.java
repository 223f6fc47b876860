package wt.clients.replication.unit;

import wt.fc.PersistenceHelper;
import wt.part.WTPartReferenceLink;
import wt.util.WTException;

public class ReferenceItem {

	private final PartItem part;
	private final DocumentItem references;
	private WTPartReferenceLink link;

	public ReferenceItem(PartItem part, DocumentItem references) {
		this(part, references, null);
	}

	public ReferenceItem(PartItem part, DocumentItem references, WTPartReferenceLink link) {
		this.part = part;
		this.references = references;
		this.link = link;
	}

	public DocumentItem getReferences() {
		return references;
	}

	public void create() throws WTException {
		link = PartHelper.savePartReferenceLink(WTPartReferenceLink.newWTPartReferenceLink(part.getPart(), references.getDocumentMaster()));
	}

	public void update() throws WTException {
		if (link != null && PersistenceHelper.isPersistent(link))
			link = PartHelper.savePartReferenceLink(link);
	}

	public void delete() throws WTException {
		if (link != null && PersistenceHelper.isPersistent(link))
			PartHelper.deletePartReferenceLink(link);
		link = null;
	}
}
