package wt.type;

import java.rmi.RemoteException;
import java.util.Locale;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.server.TypeInstanceUtility;

import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public final class TypedUtility
{
	private TypedUtility()
	{
	}

	public static TypeIdentifier getTypeIdentifier(Object obj) throws WTException
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(obj);
	}

	public static TypeIdentifier getTypeIdentifier(Class typedClass)
	{
		try
		{
			return TypedUtilityServiceHelper.service.getTypeIdentifier(typedClass);
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static TypeIdentifier getTypeIdentifier(Persistable obj)
	{
		try
		{
			return TypedUtilityServiceHelper.service.getTypeIdentifier(obj);
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static TypeIdentifier getTypeIdentifier(TypeDefinitionReference reference)
	{
		try
		{
			return TypedUtilityServiceHelper.service.getTypeIdentifier(reference);
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static String getClassname(TypeIdentifier type)
	{
		return TypedUtilityServiceHelper.service.getClassname(type);
	}

	public static TypeInstanceIdentifier getTypeInstanceIdentifier(Object obj)
	{
		return TypedUtilityServiceHelper.service.getTypeInstanceIdentifier(obj);
	}

	public static String getPersistedType(Object type) throws WTException
	{
		return TypedUtilityServiceHelper.service.getPersistedType(type);
	}

	public static String getPersistedType(TypeIdentifier type)
	{
		return TypedUtilityServiceHelper.service.getPersistedType(type.getTypename());
	}

	public static String getPersistedType(String typename)
	{
		return TypedUtilityServiceHelper.service.getPersistedType(typename);
	}

	public static String getExternalTypeIdentifier(Object type)
	{
		try
		{
			return TypedUtilityServiceHelper.service.getExternalTypeIdentifier(type);
		}
		catch (WTException | RemoteException e)
		{
			throw new WTRuntimeException(e);
		}
	}

	public static TypeInstance prepare(TypeInstanceIdentifier tii, AttributeTypeIdentifier[] attributes, DisplayOperationIdentifier operation,
		Locale locale, boolean constraints, boolean values) throws WTException
	{
		return TypedUtilityServiceHelper.service.prepare(tii, attributes, operation, locale, constraints, values);
	}

	public static TypeInstance prepare(TypeInstanceIdentifier tii, AttributeTypeIdentifier[] attributes, OperationIdentifier operation, Locale locale,
		boolean constraints, boolean values) throws WTException
	{
		TypeInstance instance = prepare(tii, attributes, new DisplayOperationIdentifier(), locale, constraints, values);
		if (constraints)
			TypeInstanceUtility.populateConstraints(instance, operation);
		return instance;
	}

	public static TypeInstance prepare(TypeIdentifier type, AttributeTypeIdentifier[] attributes, OperationIdentifier operation, Locale locale,
		boolean constraints, boolean values) throws WTException
	{
		TypeInstance instance = prepare(new WCTypeInstanceIdentifier(type, null), attributes, new DisplayOperationIdentifier(), locale, constraints, values);
		if (constraints)
			TypeInstanceUtility.populateConstraints(instance, operation);
		return instance;
	}

	public static TypeInstance[] prepare(TypeInstanceIdentifier[] tiis, AttributeTypeIdentifier[] attributes, DisplayOperationIdentifier operation,
		Locale locale, boolean constraints, boolean values) throws WTException
	{
		TypeInstance[] instances = new TypeInstance[tiis.length];
		for (int i = 0; i < tiis.length; i++)
			instances[i] = TypedUtilityServiceHelper.service.prepare(tiis[i], attributes, operation, locale, constraints, values);
		return instances;
	}

	public static String getLocalizedTypeName(TypeIdentifier type, Locale locale) throws WTException
	{
		return TypedUtilityServiceHelper.service.getLocalizedTypeName(type, locale);
	}

	public static LocalizableMessage getLocalizedTypeName(final TypeIdentifier type) throws WTException
	{
		return new LocalizableMessage()
		{
			public String getLocalizedMessage(Locale locale)
			{
				try
				{
					return TypedUtilityServiceHelper.service.getLocalizedTypeName(type, locale);
				}
				catch (WTException e)
				{
					throw new WTRuntimeException(e);
				}
			}
		};
	}

	public static TypeDefinitionReference getTypeDefinitionReference(String typename) throws WTException
	{
		try
		{
			return TypedUtilityServiceHelper.service.getTypeDefinitionReference(typename);
		}
		catch (RemoteException e)
		{
			throw new WTException(e);
		}
	}

	public static boolean isInstanceOf(String typename, String supertypename)
	{
		return TypedUtilityServiceHelper.service.isInstanceOf(typename, supertypename);
	}

	public static TypeIdentifier getTypeIdentifier(String typename)
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(typename);
	}

	public static AttributeTypeIdentifier getAttributeTypeIdentifier(String attributeName, TypeIdentifier context)
	{
		return TypedUtilityServiceHelper.service.getAttributeTypeIdentifier(attributeName, context);
	}

	public static LocalizableMessage getLocalizableMessage(AttributeTypeIdentifier attribute) throws WTException
	{
		return TypedUtilityServiceHelper.service.getLocalizableMessage(attribute);
	}

	public static TypeIdentifier[] getSubtypes(TypeIdentifier type, boolean includeSelf, boolean allDescendants, WTContainerRef containerRef)
		throws WTException
	{
		return TypedUtilityServiceHelper.service.getSubtypes(type, includeSelf, allDescendants, containerRef);
	}

	public static wt.query.SearchCondition getSearchCondition(TypeIdentifier type, boolean includeDescendants) throws WTException
	{
		Class target;
		try
		{
			target = Class.forName(getClassname(type));
		}
		catch (ClassNotFoundException e)
		{
			throw new WTException(e);
		}
		TypeIdentifier[] types = includeDescendants ? getSubtypes(type, true, true, null) : new TypeIdentifier[] { type };
		long[] branchIds = new long[types.length];
		int count = 0;
		for (TypeIdentifier each : types)
		{
			TypeDefinitionReference reference = getTypeDefinitionReference(each.getTypename());
			if (reference != null)
				branchIds[count++] = reference.getKey().getBranchId();
		}
		if (count == 0)
			throw new WTException("No type definition for " + type.getTypename());
		return new wt.query.SearchCondition(target, "typeDefinitionReference.key.branchId", java.util.Arrays.copyOf(branchIds, count));
	}

	public static final String TYPE_ADMINISTRATORS = "Type Administrators";

	public static wt.org.WTGroup getTypeAdministratorGroup() throws WTException
	{
		wt.inf.container.ExchangeContainer site = wt.inf.container.WTContainerHelper.service.getExchangeContainer();
		if (site == null)
			return null;
		return wt.org.OrganizationServicesHelper.manager.getGroup(TYPE_ADMINISTRATORS, wt.inf.container.WTContainerHelper.service.getContextProvider(site));
	}
}
