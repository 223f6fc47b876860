package wt.epm.workspaces;

import java.io.Serializable;

import wt.epm.EPMDocument;

public class ReplaceObjectInfo implements Serializable {

	static final long serialVersionUID = 1;

	private EPMDocument parent;
	private EPMDocument originalChild;
	private EPMDocument replaceChild;

	public ReplaceObjectInfo(EPMDocument parent, EPMDocument originalChild, EPMDocument replaceChild) {
		this.parent = parent;
		this.originalChild = originalChild;
		this.replaceChild = replaceChild;
	}

	public EPMDocument getParent() {
		return parent;
	}

	public EPMDocument getOriginalChild() {
		return originalChild;
	}

	public EPMDocument getReplaceChild() {
		return replaceChild;
	}
}
