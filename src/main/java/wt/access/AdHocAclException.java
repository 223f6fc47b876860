package wt.access;

public class AdHocAclException extends AccessControlException
{
	public AdHocAclException(String msg)
	{
		super(msg);
	}
}
