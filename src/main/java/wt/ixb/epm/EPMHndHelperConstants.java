package wt.ixb.epm;

public interface EPMHndHelperConstants
{
}
