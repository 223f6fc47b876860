package wt.doc;

public class WTDocumentMasterKey extends _WTDocumentMasterKey {
	static final long serialVersionUID = 1;
}
