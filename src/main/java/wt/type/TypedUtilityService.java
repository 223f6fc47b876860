package wt.type;

import java.rmi.RemoteException;
import java.util.Locale;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.LocalizableMessage;
import wt.util.WTException;

@RemoteInterface
public interface TypedUtilityService
{
	TypeIdentifier getTypeIdentifier(Object obj) throws WTException;

	String getClassname(TypeIdentifier type);

	TypeInstanceIdentifier getTypeInstanceIdentifier(Object obj);

	String getPersistedType(Object type) throws WTException;

	String getPersistedType(String typename);

	boolean isInstanceOf(String typename, String supertypename);

	String getExternalTypeIdentifier(Object type) throws WTException, RemoteException;

	String getLocalizedTypeIcon(Object obj, Locale locale) throws WTException;

	String getLocalizedTypeName(Object obj, Locale locale) throws WTException;

	TypeInstance prepare(TypeInstanceIdentifier tii, AttributeTypeIdentifier[] attributes, DisplayOperationIdentifier operation,
		Locale locale, boolean constraints, boolean values) throws WTException;

	TypeIdentifier getTypeIdentifier(String typename);

	AttributeTypeIdentifier getAttributeTypeIdentifier(String attributeName, TypeIdentifier context);

	LocalizableMessage getLocalizableMessage(AttributeTypeIdentifier attribute) throws WTException;

	TypeIdentifier[] getSubtypes(TypeIdentifier type, boolean includeSelf, boolean allDescendants, WTContainerRef containerRef)
		throws WTException;

	TypeDefinitionReference getTypeDefinitionReference(String typename) throws WTException, RemoteException;
}
