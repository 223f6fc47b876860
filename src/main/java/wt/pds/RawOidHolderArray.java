package wt.pds;

public class RawOidHolderArray implements java.io.Serializable
{
	static final long serialVersionUID = 1;

	private final Object[] rawOids;

	public RawOidHolderArray(Object[] rawOids)
	{
		this.rawOids = rawOids;
	}

	public Object[] getRawOids()
	{
		return rawOids;
	}
}
