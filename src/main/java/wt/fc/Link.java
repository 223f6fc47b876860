package wt.fc;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

public interface Link extends Persistable
{
	default LinkInfo getLinkInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getLinkInfo(getClass());
	}

	Persistable getRoleObject(String role) throws WTException;
}
