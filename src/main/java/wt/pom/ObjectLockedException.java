package wt.pom;

public class ObjectLockedException extends PersistenceException
{
	static final long serialVersionUID = 1;

	public ObjectLockedException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
