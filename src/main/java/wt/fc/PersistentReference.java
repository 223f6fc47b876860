package wt.fc;

import wt.util.WTException;

public class PersistentReference implements WTReference {

	static final long serialVersionUID = 1;

	private WTReference reference;

	protected PersistentReference() {
	}

	public static PersistentReference newPersistentReference(Persistable object) throws WTException {
		return object == null ? null : newPersistentReference(ObjectReference.newObjectReference(object));
	}

	public static PersistentReference newPersistentReference(WTReference reference) {
		if (reference == null) {
			return null;
		}
		if (reference instanceof PersistentReference) {
			return (PersistentReference) reference;
		}
		PersistentReference result = new PersistentReference();
		result.reference = reference;
		return result;
	}

	public WTReference getReference() {
		return reference;
	}

	public Persistable getObject() {
		return reference.getObject();
	}

	public QueryKey getKey() {
		return reference.getKey();
	}

	public Class getReferencedClass() {
		return reference.getReferencedClass();
	}

	public boolean equals(Object other) {
		return other instanceof PersistentReference && reference.equals(((PersistentReference) other).reference);
	}

	public int hashCode() {
		return reference.hashCode();
	}

	public String toString() {
		return reference.toString();
	}
}
