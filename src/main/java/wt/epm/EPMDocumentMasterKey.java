package wt.epm;

public class EPMDocumentMasterKey extends _EPMDocumentMasterKey {
	static final long serialVersionUID = 1;
}
