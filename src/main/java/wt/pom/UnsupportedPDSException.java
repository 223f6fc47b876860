package wt.pom;

public class UnsupportedPDSException extends PersistenceException
{
	static final long serialVersionUID = 1;

	public UnsupportedPDSException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
