package wt.dataservice;

import java.beans.PropertyDescriptor;

import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;

public class DatastoreAssociationUtilities
{
	public static Class getReferenceType(LinkInfo linkInfo, String role) throws WTIntrospectionException
	{
		PropertyDescriptor descriptor =
			linkInfo.getPropertyDescriptor(linkInfo.isRoleA(role) ? "roleAObjectRef" : "roleBObjectRef");
		return descriptor.getPropertyType();
	}
}
