package wt.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface WhereExpression extends Serializable
{
	void setFromIndicies(int[] fromIndicies, int index);

	int[] getFromIndicies();

	default List getClassAttributes()
	{
		return new ArrayList();
	}
}
