package wt.pds;

public class RawOidHolderArray implements OidArray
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
