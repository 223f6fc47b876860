package wt.type;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DefinitionIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ContentChangedListener;
import com.ptc.core.meta.container.common.State;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.access.AccessControlSurrogate;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.wip.WorkInProgressHelper;

public class StandardTypedUtilityService extends StandardManager implements TypedUtilityService, Serializable
{
	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardTypedUtilityService.class.getName();
	private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
	private static final char SEPARATOR = '|';

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static StandardTypedUtilityService newStandardTypedUtilityService() throws WTException
	{
		StandardTypedUtilityService instance = new StandardTypedUtilityService();
		instance.initialize();
		return instance;
	}

	@Override
	protected void performStartupProcess() throws ManagerException
	{
		super.performStartupProcess();
		getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
			@Override
			public void notifyVetoableMultiObjectEvent(Object event) throws WTException
			{
				for (Iterator it = ((WTCollection) ((KeyedEvent) event).getEventTarget()).subCollection(Typed.class).persistableIterator(); it.hasNext();)
					setTypeDefinitionReference((Typed) it.next());
			}
		}, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_STORE));
	}

	private void setTypeDefinitionReference(Typed object) throws WTException
	{
		if (object.getTypeDefinitionReference() != null && object.getTypeDefinitionReference().getKey() != null
			&& object.getTypeDefinitionReference().getKey().getBranchId() != 0)
			return;
		try {
			TypeDefinitionReference reference = getTypeDefinitionReference(object.getClass().getName());
			if (reference != null)
				object.setTypeDefinitionReference(reference);
		}
		catch (WTPropertyVetoException | RemoteException e) {
			throw new WTException(e);
		}
	}

	public TypeIdentifier getTypeIdentifier(Object obj) throws WTException
	{
		if (obj == null)
			return null;
		if (obj instanceof TypeIdentifier)
			return (TypeIdentifier) obj;
		if (obj instanceof String)
			return getTypeIdentifier((String) obj);
		if (obj instanceof Class)
			return new WCTypeIdentifier(((Class) obj).getName());
		if (obj instanceof TypeInstanceIdentifier)
			return ((TypeInstanceIdentifier) obj).getDefinitionIdentifier();
		if (obj instanceof TypeInstance)
			return ((TypeInstance) obj).getIdentifier().getDefinitionIdentifier();
		if (obj instanceof ObjectIdentifier)
			return new WCTypeIdentifier(((ObjectIdentifier) obj).getClassname());
		if (obj instanceof TypeDefinitionReference) {
			TypeDefinitionReference reference = (TypeDefinitionReference) obj;
			if (reference.getKey() == null || reference.getKey().getBranchId() == 0)
				return null;
			TypeDefinitionDefaultView view = StandardTypeDefinitionCache.getInstance().getTypeDefinition(Long.valueOf(reference.getKey().getBranchId()));
			return view == null ? null : new WCTypeIdentifier(view.getExtHid());
		}
		if (obj instanceof WTReference) {
			WTReference ref = (WTReference) obj;
			Persistable target = ref.getObject();
			return target != null ? getTypeIdentifier(target) : new WCTypeIdentifier(ref.getReferencedClass().getName());
		}
		String classname = obj instanceof AccessControlSurrogate && ((AccessControlSurrogate) obj).getTargetClassName() != null
			? ((AccessControlSurrogate) obj).getTargetClassName() : obj.getClass().getName();
		if (obj instanceof Typed) {
			String softPath = getSoftTypePath(((Typed) obj).getTypeDefinitionReference());
			if (softPath != null)
				return new WCTypeIdentifier(classname + softPath.substring(softPath.indexOf(SEPARATOR)));
		}
		return new WCTypeIdentifier(classname);
	}

	public TypeIdentifier getTypeIdentifier(String typename)
	{
		if (typename == null || typename.length() == 0)
			return null;
		String name = typename.startsWith(WCTypeIdentifier.PREFIX) ? typename.substring(WCTypeIdentifier.PREFIX.length()) : typename;
		int end = name.indexOf(SEPARATOR);
		String classname = end < 0 ? name : name.substring(0, end);
		try {
			Class.forName(classname);
		}
		catch (ClassNotFoundException e) {
			return null;
		}
		return new WCTypeIdentifier(name);
	}

	public String getClassname(TypeIdentifier type)
	{
		if (type == null)
			return null;
		return type instanceof WCTypeIdentifier ? ((WCTypeIdentifier) type).getClassnameFromTypename()
			: new WCTypeIdentifier(type.getTypename()).getClassnameFromTypename();
	}

	public TypeInstanceIdentifier getTypeInstanceIdentifier(Object obj)
	{
		try {
			if (obj instanceof TypeInstanceIdentifier)
				return (TypeInstanceIdentifier) obj;
			TypeIdentifier type = getTypeIdentifier(obj);
			String persistenceId = null;
			if (obj instanceof Persistable && PersistenceHelper.isPersistent((Persistable) obj))
				persistenceId = PersistenceHelper.getObjectIdentifier((Persistable) obj).getStringValue();
			else if (obj instanceof WTReference && ((WTReference) obj).getKey() instanceof ObjectIdentifier)
				persistenceId = ((ObjectIdentifier) ((WTReference) obj).getKey()).getStringValue();
			else if (obj instanceof ObjectIdentifier)
				persistenceId = ((ObjectIdentifier) obj).getStringValue();
			return type == null ? null : new WCTypeInstanceIdentifier(type, persistenceId);
		}
		catch (WTException e) {
			throw new wt.util.WTRuntimeException(e);
		}
	}

	public String getPersistedType(Object type) throws WTException
	{
		return toPersistedType(getTypeIdentifier(type));
	}

	public String getPersistedType(String typename)
	{
		return toPersistedType(getTypeIdentifier(typename));
	}

	private static String toPersistedType(TypeIdentifier type)
	{
		if (type == null)
			return null;
		String typename = type.getTypename();
		String name = typename.substring(WCTypeIdentifier.PREFIX.length());
		return name.indexOf(SEPARATOR) < 0 ? name : typename;
	}

	public boolean isInstanceOf(String typename, String supertypename)
	{
		TypeIdentifier type = getTypeIdentifier(typename);
		TypeIdentifier supertype = getTypeIdentifier(supertypename);
		if (type == null || supertype == null)
			return false;
		return type.isEquivalentTypeIdentifier(supertype) || type.isDescendedFrom(supertype);
	}

	public String getExternalTypeIdentifier(Object type) throws WTException
	{
		if (type instanceof String && !type.equals(getPersistedType((String) type)))
			return null;
		TypeIdentifier identifier = getTypeIdentifier(type);
		return identifier == null ? null : identifier.toExternalForm();
	}

	public String getLocalizedTypeIcon(Object obj, Locale locale) throws WTException
	{
		TypeIdentifier type = getTypeIdentifier(obj);
		if (type == null)
			return null;
		WTTypeDefinition definition = findTypeDefinition(type);
		if (definition != null && definition.getIcon() != null && definition.getIcon().trim().length() > 0)
			return definition.getIcon();
		return WTIntrospector.getClassInfo(getClassname(type)).getStandardIcon();
	}

	public String getLocalizedTypeName(Object obj, Locale locale) throws WTException
	{
		TypeIdentifier type = getTypeIdentifier(obj);
		if (type == null)
			return null;
		if (isSoftType(type)) {
			WTTypeDefinition definition = findTypeDefinition(type);
			if (definition != null)
				return definition.getDisplayNameKey() != null ? definition.getDisplayNameKey() : definition.getName();
		}
		ClassInfo info = WTIntrospector.getClassInfo(getClassname(type));
		return locale == null ? info.getDisplayName() : info.getDisplayName(locale);
	}

	public TypeInstance prepare(TypeInstanceIdentifier tii, AttributeTypeIdentifier[] attributes, DisplayOperationIdentifier operation,
		Locale locale, boolean constraints, boolean values) throws WTException
	{
		Map<AttributeTypeIdentifier, Object> attributeValues = new HashMap<AttributeTypeIdentifier, Object>();
		String display = getLocalizedTypeName(tii.getDefinitionIdentifier(), locale);
		String icon = getLocalizedTypeIcon(tii.getDefinitionIdentifier(), locale);
		if (values && attributes != null && attributes.length > 0 && tii.getPersistenceIdentifier() != null) {
			Persistable object = TypeIdentifierUtility.getObjectReference(tii).getObject();
			ClassInfo info = WTIntrospector.getClassInfo(object.getClass());
			for (AttributeTypeIdentifier attribute : attributes)
				attributeValues.put(attribute, readAttribute(info, object, attribute.getAttributeName()));
		}
		return new PreparedTypeInstance(tii, attributeValues, display, icon);
	}

	private static Object readAttribute(ClassInfo info, Object object, String attributeName) throws WTException
	{
		Object value = object;
		for (String part : attributeName.split("\\.")) {
			if (value == null)
				return null;
			ClassInfo valueInfo = value == object ? info : WTIntrospector.getClassInfo(value.getClass());
			PropertyDescriptor descriptor;
			try {
				descriptor = valueInfo.getPropertyDescriptor(part);
			}
			catch (WTIntrospectionException e) {
				return null;
			}
			Method reader = descriptor == null ? null : descriptor.getReadMethod();
			if (reader == null)
				return null;
			try {
				value = reader.invoke(value);
			}
			catch (ReflectiveOperationException e) {
				throw new WTException(e);
			}
		}
		return value;
	}

	public AttributeTypeIdentifier getAttributeTypeIdentifier(String attributeName, TypeIdentifier context)
	{
		return new ModeledAttributeTypeIdentifier(attributeName, context);
	}

	public LocalizableMessage getLocalizableMessage(AttributeTypeIdentifier attribute) throws WTException
	{
		String classname = attribute instanceof ModeledAttributeTypeIdentifier
			? getClassname(((ModeledAttributeTypeIdentifier) attribute).getContext()) : null;
		return new PropertyDisplayName(classname, attribute.getAttributeName());
	}

	public TypeIdentifier[] getSubtypes(TypeIdentifier type, boolean includeSelf, boolean allDescendants, WTContainerRef containerRef)
		throws WTException
	{
		List<TypeIdentifier> result = new ArrayList<TypeIdentifier>();
		if (includeSelf)
			result.add(type);
		if (!isSoftType(type)) {
			ClassInfo info = WTIntrospector.getClassInfo(getClassname(type));
			for (ClassInfo sub : allDescendants ? info.getDescendentInfos() : info.getDirectDescendentInfos())
				result.add(new WCTypeIdentifier(sub.getClassname()));
		}
		WTTypeDefinition definition = findTypeDefinition(type);
		if (definition != null)
			addSoftSubtypes(type.getTypename(), definition, allDescendants, containerRef == null ? null : TypeDomainHelper.getDomain(containerRef), result);
		return result.toArray(new TypeIdentifier[result.size()]);
	}

	private void addSoftSubtypes(String typename, WTTypeDefinition parent, boolean allDescendants, String domain, List<TypeIdentifier> result)
		throws WTException
	{
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, TypeDefinition.PARENT_REFERENCE + ".key.id", new long[] { PersistenceHelper
			.getObjectIdentifier(parent).getId() }), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(VersionControlHelper.getSearchCondition(WTTypeDefinition.class, true), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		while (qr.hasMoreElements()) {
			WTTypeDefinition child = (WTTypeDefinition) qr.nextElement();
			if (WorkInProgressHelper.isWorkingCopy(child) || child.isDeleted())
				continue;
			if (domain != null && !TypeDomainHelper.isAssociatedWith(child.getName(), domain, true, false))
				continue;
			String childTypename = typename + SEPARATOR + child.getName();
			result.add(new WCTypeIdentifier(childTypename));
			if (allDescendants)
				addSoftSubtypes(childTypename, child, true, domain, result);
		}
	}

	public TypeDefinitionReference getTypeDefinitionReference(String typename) throws WTException, RemoteException
	{
		TypeIdentifier type = getTypeIdentifier(typename);
		WTTypeDefinition definition = type == null ? null : findTypeDefinition(type);
		if (definition == null)
			return null;
		TypeDefinitionReference reference = TypeDefinitionReference.newTypeDefinitionReference();
		reference.setKey(VersionForeignKey.newVersionForeignKey(WTTypeDefinition.class.getName(), definition.getBranchIdentifier(), PersistenceHelper
			.getObjectIdentifier(definition).getId()));
		return reference;
	}

	private static boolean isSoftType(TypeIdentifier type)
	{
		return type.getTypename().indexOf(SEPARATOR, WCTypeIdentifier.PREFIX.length()) >= 0;
	}

	private static WTTypeDefinition findTypeDefinition(TypeIdentifier type) throws WTException
	{
		String path = type.getTypename().substring(WCTypeIdentifier.PREFIX.length());
		TypeDefinitionDefaultView view = StandardTypeDefinitionCache.getInstance().getTypeDefinition(path, true);
		return view == null || view.getObjectID() == null ? null : (WTTypeDefinition) PersistenceHelper.manager.refresh(view.getObjectID());
	}

	private static String getSoftTypePath(TypeDefinitionReference reference) throws WTException
	{
		if (reference == null || reference.getKey() == null || reference.getKey().getBranchId() == 0)
			return null;
		TypeDefinitionDefaultView view = StandardTypeDefinitionCache.getInstance().getTypeDefinition(Long.valueOf(reference.getKey().getBranchId()));
		if (view == null || view.getObjectID() == null) {
			LOGGER.debug("No type definition for branch " + reference.getKey().getBranchId());
			return null;
		}
		TypeDefinition definition = (TypeDefinition) PersistenceHelper.manager.refresh(view.getObjectID());
		StringBuilder path = new StringBuilder(definition.getName());
		for (TypeDefinition parent = definition.getParent(); parent != null; parent = parent.getParent())
			path.insert(0, SEPARATOR).insert(0, parent.getName());
		return path.indexOf(String.valueOf(SEPARATOR)) < 0 ? null : path.toString();
	}

	private static final class PreparedTypeInstance implements TypeInstance, Serializable
	{
		static final long serialVersionUID = 1;

		private final TypeInstanceIdentifier identifier;
		private final Map<AttributeTypeIdentifier, Object> values;
		private final TypeDescriptor descriptor;
		private ConstraintContainer constraints = new ConstraintContainer();
		private final List<ContentChangedListener> listeners = new ArrayList<ContentChangedListener>();

		PreparedTypeInstance(TypeInstanceIdentifier identifier, Map<AttributeTypeIdentifier, Object> values, String display, String icon)
		{
			this.identifier = identifier;
			this.values = values;
			this.descriptor = new TypeDescriptor(display, icon);
		}

		public Object get(AttributeTypeIdentifier attribute)
		{
			return values.get(attribute);
		}

		public TypeInstanceIdentifier getIdentifier()
		{
			return identifier;
		}

		public DefinitionDescriptor getDescriptor(DefinitionIdentifier definition)
		{
			return definition != null && definition.equals(identifier.getDefinitionIdentifier()) ? descriptor : null;
		}

		public void addContentChangedListener(ContentChangedListener listener)
		{
			listeners.add(listener);
		}

		public AttributeIdentifier[] getAttributeIdentifiers(State state)
		{
			List<AttributeIdentifier> identifiers = new ArrayList<AttributeIdentifier>();
			if (state == null || state == State.UNCHANGED) {
				for (AttributeTypeIdentifier attribute : values.keySet())
					identifiers.add(new InstanceBasedAttributeIdentifier(attribute, identifier, null));
			}
			return identifiers.toArray(new AttributeIdentifier[identifiers.size()]);
		}

		public ConstraintContainer getConstraintContainer()
		{
			return constraints;
		}

		public void setConstraintContainer(ConstraintContainer constraints)
		{
			this.constraints = constraints;
		}

		public AttributeTypeIdentifier[] getAttributeTypeIdentifiers()
		{
			return values.keySet().toArray(new AttributeTypeIdentifier[values.size()]);
		}

		public void merge(TypeInstance other)
		{
			for (AttributeIdentifier attribute : other.getAttributeIdentifiers(null)) {
				AttributeTypeIdentifier definition = (AttributeTypeIdentifier) attribute.getDefinitionIdentifier();
				values.put(definition, other.get(definition));
			}
		}
	}

	private static final class TypeDescriptor implements DefinitionDescriptor
	{
		static final long serialVersionUID = 1;

		private static final String ICON = "icon";

		private final String display;
		private final String icon;

		TypeDescriptor(String display, String icon)
		{
			this.display = display;
			this.icon = icon;
		}

		public String getDisplay()
		{
			return display;
		}

		public String getProperty(String name)
		{
			return ICON.equals(name) ? icon : null;
		}
	}
}
