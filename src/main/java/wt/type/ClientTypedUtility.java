package wt.type;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.session.SessionHelper;
import wt.util.WTException;

public final class ClientTypedUtility
{
	private static final Map<String, TypeDefinitionReference> TYPE_DEFINITION_REFERENCES = new ConcurrentHashMap<String, TypeDefinitionReference>();

	private ClientTypedUtility()
	{
	}

	public static void initTypeDefinitions() throws WTException, RemoteException
	{
		TYPE_DEFINITION_REFERENCES.clear();
	}

	public static TypeDefinitionReference getTypeDefinitionReference(String typename) throws WTException, RemoteException
	{
		TypeDefinitionReference reference = TYPE_DEFINITION_REFERENCES.get(typename);
		if (reference == null) {
			reference = TypedUtilityServiceHelper.service.getTypeDefinitionReference(typename);
			if (reference != null)
				TYPE_DEFINITION_REFERENCES.put(typename, reference);
		}
		return reference;
	}

	public static String getLocalizedTypeIcon(Object obj, Locale locale) throws WTException
	{
		return TypedUtilityServiceHelper.service.getLocalizedTypeIcon(obj, locale);
	}

	public static String getLocalizedTypeName(Object obj) throws WTException, RemoteException
	{
		return TypedUtilityServiceHelper.service.getLocalizedTypeName(obj, SessionHelper.getLocale());
	}

	public static TypeIdentifier getTypeIdentifier(String typename) throws WTException
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(typename);
	}

	public static TypeIdentifier getTypeIdentifier(Object obj) throws WTException
	{
		return TypedUtilityServiceHelper.service.getTypeIdentifier(obj);
	}

	public static String getPersistedType(TypeIdentifier type) throws WTException, RemoteException
	{
		return TypedUtilityServiceHelper.service.getPersistedType(type);
	}

	public static boolean isInstanceOf(String typename, String supertypename)
	{
		return TypedUtilityServiceHelper.service.isInstanceOf(typename, supertypename);
	}

	public static String getClassname(TypeIdentifier type) throws WTException
	{
		return TypedUtilityServiceHelper.service.getClassname(type);
	}
}
