package wt.pds;

public class OidHolder implements java.io.Serializable
{
	static final long serialVersionUID = 1;

	private final String className;
	private final Object id;

	public OidHolder(String className, Object id)
	{
		this.className = className;
		this.id = id;
	}

	public String getClassName()
	{
		return className;
	}

	public Object getId()
	{
		return id;
	}
}
