package wt.pdmlink;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.type.TypeDefinitionInfo;

public class PDMLinkProduct extends _PDMLinkProduct {

	static final long serialVersionUID = 1;

	public WTOrganization getOrganization() {
		WTPrincipalReference ref = getOrganizationReference();
		return ref == null ? null : (WTOrganization) ref.getObject();
	}

	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(String attributeName, String attributeValues) {
	}

	public String getFlexTypeIdPath() {
		return null;
	}

	boolean readVersion_5726858767724347394L(ObjectInput input, long sUID, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Stream layout " + sUID + " predates the current PDMLinkProduct layout " + EXTERNALIZATION_VERSION_UID);
	}

	boolean readVersion_1243533430039436512L(ObjectInput input, long sUID, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Stream layout " + sUID + " predates the current PDMLinkProduct layout " + EXTERNALIZATION_VERSION_UID);
	}
}
