package wt.pom;

import java.util.Collection;
import java.util.Collections;

import wt.fc.Persistable;

public class UniquenessException extends PersistenceException
{
	static final long serialVersionUID = 1;

	private Collection objects = Collections.EMPTY_LIST;

	public UniquenessException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}

	public UniquenessException(Object[] additionalMessages)
	{
		super("wt.pom.pomResource", pomResource.UNIQUENESS_CONSTRAINT_VIOLATION_WITH_MESSAGES, null, additionalMessages);
	}

	public UniquenessException(Persistable obj)
	{
		super("Not unique: " + obj);
		objects = Collections.singletonList(obj);
	}

	public Collection getObjects()
	{
		return objects;
	}
}
