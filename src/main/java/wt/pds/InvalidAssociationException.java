package wt.pds;

import wt.pom.PersistenceException;

public class InvalidAssociationException extends PersistenceException
{
	static final long serialVersionUID = 1;

	public InvalidAssociationException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
