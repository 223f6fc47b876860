package wt.access.agreement.cache;

import java.io.Serializable;
import java.util.Objects;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.org.WTPrincipalReference;

class ReservedObjectKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final WTPrincipalReference principalReference;
	private final TypeIdentifier typeIdentifier;

	ReservedObjectKey(WTPrincipalReference principalReference, TypeIdentifier typeIdentifier) {
		this.principalReference = principalReference;
		this.typeIdentifier = typeIdentifier;
	}

	WTPrincipalReference getPrincipalReference() {
		return principalReference;
	}

	TypeIdentifier getTypeIdentifier() {
		return typeIdentifier;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ReservedObjectKey && Objects.equals(principalReference, ((ReservedObjectKey) other).principalReference)
				&& Objects.equals(typeIdentifier, ((ReservedObjectKey) other).typeIdentifier);
	}

	@Override
	public int hashCode() {
		return Objects.hash(principalReference, typeIdentifier);
	}

	@Override
	public String toString() {
		return "ReservedObjectKey[" + principalReference + ", " + typeIdentifier + "]";
	}
}
