package wt.clients.doc;

import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.util.WTException;

public class DocumentTaskLogic {

	public static WTDocument refreshDocument(WTDocument document) throws WTException {
		if (document != null && PersistenceHelper.isPersistent(document)) {
			document = (WTDocument) PersistenceHelper.manager.refresh(document);
		}
		return document;
	}
}
