package wt.query;

import wt.pds.StatementSpec;
import wt.util.WTPropertyVetoException;

public interface PageableQuerySpec extends StatementSpec
{
	int getOffset();

	void setOffset(int offset) throws WTPropertyVetoException;

	int getRange();

	void setRange(int range) throws WTPropertyVetoException;
}
