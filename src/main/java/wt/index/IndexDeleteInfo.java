package wt.index;

import java.io.Serializable;

public class IndexDeleteInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String referenceString;
	private final long modifyStamp;

	public IndexDeleteInfo(String referenceString) {
		this(referenceString, 0);
	}

	public IndexDeleteInfo(String referenceString, long modifyStamp) {
		this.referenceString = referenceString;
		this.modifyStamp = modifyStamp;
	}

	public String getReferenceString() {
		return referenceString;
	}

	public long getModifyStamp() {
		return modifyStamp;
	}
}
