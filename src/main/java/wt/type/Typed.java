package wt.type;

import wt.fc.Persistable;
import wt.iba.value.IBAHolder;
import wt.util.WTPropertyVetoException;

public interface Typed extends Persistable, IBAHolder
{
	TypeDefinitionReference getTypeDefinitionReference();

	void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException;

	TypeDefinitionInfo getTypeDefinitionInfo();

	Object getValue();

	void setValue(String key, String value);

	String getFlexTypeIdPath();
}
