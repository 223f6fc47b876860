package wt.pds;

import java.io.Serializable;
import java.util.Vector;

import wt.query.WhereExpression;
import wt.util.WTException;

public interface WhereCondition extends Serializable
{
	WhereExpression getExpression(Vector fromClassList) throws WTException;

	int[] getOuterJoinFromIndicies();
}
