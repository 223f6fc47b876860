package wt.pom;

public class DeadlockDetectedException extends DatastoreException
{
	static final long serialVersionUID = 1;

	public DeadlockDetectedException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
	}
}
