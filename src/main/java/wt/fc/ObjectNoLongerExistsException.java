package wt.fc;

import wt.pom.PersistenceException;

public class ObjectNoLongerExistsException extends PersistenceException
{
	static final long serialVersionUID = 1;

	private Object query;

	public ObjectNoLongerExistsException(String msg)
	{
		super(msg);
	}

	public ObjectNoLongerExistsException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object query)
	{
		super(nestedThrowable, resourceBundle, messageKey, null);
		this.query = query;
	}

	public Object getQuery()
	{
		return query;
	}
}
