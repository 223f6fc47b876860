package wt.type;

import wt.fc.Persistable;

public interface Typed extends Persistable
{
	TypeDefinitionReference getTypeDefinitionReference();

	TypeDefinitionInfo getTypeDefinitionInfo();

	Object getValue();

	void setValue(String key, String value);

	String getFlexTypeIdPath();
}
