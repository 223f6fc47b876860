package wt.fc;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;

public interface NetFactor
{
	String getConceptualClassname();

	ClassInfo getClassInfo() throws WTIntrospectionException;
}
