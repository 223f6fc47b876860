package wt.pom;

import java.util.Collections;

import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;

public class UniquenessException extends PersistenceException
{
	static final long serialVersionUID = 1;

	private WTCollection objects = new WTArrayList(0);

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
		objects = new WTArrayList(Collections.singletonList(obj));
	}

	public WTCollection getObjects()
	{
		return objects;
	}
}
