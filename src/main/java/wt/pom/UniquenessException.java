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
