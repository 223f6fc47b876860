package wt.pom;

public class ConnectionLostException extends DatastoreException
{
	static final long serialVersionUID = 1;

	private final boolean recovered;

	public ConnectionLostException(Throwable nestedThrowable, boolean recovered, String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(nestedThrowable, resourceBundle, messageKey, textInserts);
		this.recovered = recovered;
	}

	public boolean isRecovered()
	{
		return recovered;
	}
}
