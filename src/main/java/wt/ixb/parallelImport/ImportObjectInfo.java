package wt.ixb.parallelImport;

import java.io.Serializable;

import wt.fc.ObjectReference;

public class ImportObjectInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ObjectReference objectRefrence;
	private final boolean isNew;

	public ImportObjectInfo(ObjectReference objectRefrence) {
		this(objectRefrence, false);
	}

	public ImportObjectInfo(ObjectReference objectRefrence, boolean isNew) {
		this.objectRefrence = objectRefrence;
		this.isNew = isNew;
	}

	public ObjectReference getObjectRefrence() {
		return objectRefrence;
	}

	public boolean isNew() {
		return isNew;
	}
}
