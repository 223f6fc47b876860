package wt.query;

import java.io.Serializable;

public interface TableExpression extends Serializable
{
	Class getTableClass();
}
