package wt.pom;

public class ObjectIsStaleException extends PersistenceException
{
	static final long serialVersionUID = 1;

	public ObjectIsStaleException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
