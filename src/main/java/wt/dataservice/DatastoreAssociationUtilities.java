package wt.dataservice;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospectionException;
import wt.pom.DBProperties;
import wt.pom.PersistenceException;

public class DatastoreAssociationUtilities
{
	public static Class getReferenceType(LinkInfo linkInfo, String role) throws WTIntrospectionException
	{
		PropertyDescriptor descriptor =
			linkInfo.getPropertyDescriptor(linkInfo.isRoleA(role) ? "roleAObjectRef" : "roleBObjectRef");
		return descriptor.getPropertyType();
	}

	public static boolean isSchemaReferentialIntegrityEnabled(ClassInfo info) throws PersistenceException
	{
		try
		{
			return Boolean.parseBoolean(DBProperties.getDBProperties().getProperty("wt.pom.refIntegrity.schemaEnforced." + info.getClassname(), "false").trim());
		}
		catch (IOException e)
		{
			throw new PersistenceException(e);
		}
	}
}
