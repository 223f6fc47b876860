package wt.pds;

public interface OidArray extends java.io.Serializable
{
	public Object[] getRawOids();
}
