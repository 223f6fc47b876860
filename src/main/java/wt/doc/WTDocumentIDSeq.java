package wt.doc;

public final class WTDocumentIDSeq {

	private WTDocumentIDSeq() {
	}
}
