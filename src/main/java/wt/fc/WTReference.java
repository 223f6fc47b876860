package wt.fc;

import java.io.Serializable;

public interface WTReference extends Serializable
{
	Persistable getObject();

	QueryKey getKey();

	Class getReferencedClass();

	default String getConceptualClassname()
	{
		return getClass().getName();
	}
}
