package wt.query;

import java.util.ArrayList;
import java.util.List;

public class ClassTableExpression extends AbstractClassTableExpression
{
	static final long serialVersionUID = 1;

	public ClassTableExpression(Class tableClass)
	{
		super(tableClass);
	}

	public List getTables()
	{
		List tables = new ArrayList();
		tables.add(this);
		return tables;
	}
}
