package wt.pds;

import wt.pom.PersistenceException;

public class ClassNotConcreteException extends PersistenceException
{
	static final long serialVersionUID = 1;

	public ClassNotConcreteException(String classname)
	{
		super(pdsResource.class.getName(), pdsResource.CLASS_NOT_CONCRETE, new Object[] { classname });
	}
}
