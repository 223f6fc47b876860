package wt.pom;

public class UniquenessException extends PersistenceException
{
	static final long serialVersionUID = 1;

	public UniquenessException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
