package wt.pds;

import java.io.Serializable;

public interface StatementSpec extends Serializable
{
	public boolean isAdvancedQueryEnabled();

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled);

	public StatementBuilder getStatementBuilder();

	public ResultBuilder getResultBuilder();
}
