package wt.fc;

import java.io.Serializable;

import wt.query.QuerySpec;
import wt.util.WTException;

public interface QueryKey extends Serializable
{
	long getId();

	String getClassname();

	void appendKeyCriteria(QuerySpec spec) throws WTException;
}
