package com.ptc.core.lwc.server;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ptc.core.meta.common.AttributeTypeIdentifierSet;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.IBAModel;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.server.TypeInstanceUtility;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueDBService;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;

public class PersistableAdapter
{
	private static final String ALL_IBAS = "SCA|ALL_IBAS";
	private static final String IBA_PREFIX = "IBA|";
	private static final String REFERENCE_PREFIX = "IBA|holder@IBRTYPE|";

	private final Persistable object;
	private final String typeName;
	private final Locale locale;
	private final OperationIdentifier operation;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private final Map<String, Object> changes = new LinkedHashMap<String, Object>();

	public PersistableAdapter(Persistable object, String typeName, Locale locale, OperationIdentifier operation)
	{
		this.object = object;
		this.typeName = typeName;
		this.locale = locale;
		this.operation = operation;
	}

	public Persistable getObject()
	{
		return object;
	}

	public void load(String... names) throws WTException
	{
		load(Arrays.asList(names));
	}

	public void load(Collection<String> names) throws WTException
	{
		for (String name : names)
			values.put(name, read(name));
	}

	public Object get(String name) throws WTException
	{
		if (changes.containsKey(name))
			return changes.get(name);
		if (!values.containsKey(name))
			values.put(name, read(name));
		return values.get(name);
	}

	public void set(String name, Object value)
	{
		changes.put(name, value);
	}

	public Persistable apply() throws WTException
	{
		boolean ibaChanged = false;
		for (Map.Entry<String, Object> change : changes.entrySet()) {
			String key = ibaKey(change.getKey());
			if (key != null) {
				writeIba(key, change.getValue());
				ibaChanged = true;
			}
			else
				writeProperty(change.getKey(), change.getValue());
			values.put(change.getKey(), change.getValue());
		}
		changes.clear();
		if (ibaChanged && PersistenceHelper.isPersistent(object)) {
			IBAHolder holder = (IBAHolder) object;
			holder.setAttributeContainer(IBAValueDBService.newIBAValueDBService().updateAttributeContainer(holder, operation, locale, null));
		}
		return object;
	}

	private Object read(String name) throws WTException
	{
		if (ALL_IBAS.equals(name))
			return allIbas();
		String key = ibaKey(name);
		return key != null ? readIba(key) : readProperty(name);
	}

	private static String ibaKey(String name)
	{
		if (name.startsWith(REFERENCE_PREFIX)) {
			int end = name.indexOf('~');
			return name.substring(REFERENCE_PREFIX.length(), end < 0 ? name.length() : end);
		}
		return name.startsWith(IBA_PREFIX) ? name.substring(IBA_PREFIX.length()) : null;
	}

	private TypeIdentifier getTypeIdentifier()
	{
		return typeName != null ? new WCTypeIdentifier(typeName) : TypeIdentifierUtility.getTypeIdentifier(object);
	}

	private DefaultAttributeContainer getContainer() throws WTException
	{
		if (!(object instanceof IBAHolder))
			throw new WTException(object + " has no instance based attributes");
		IBAHolder holder = (IBAHolder) object;
		if (holder.getAttributeContainer() == null) {
			try {
				holder = IBAValueHelper.service.refreshAttributeContainer(holder, operation, locale, null);
			}
			catch (RemoteException e) {
				throw new WTException(e);
			}
			((IBAHolder) object).setAttributeContainer(holder.getAttributeContainer());
		}
		return (DefaultAttributeContainer) ((IBAHolder) object).getAttributeContainer();
	}

	private AttributeTypeIdentifierSet allIbas() throws WTException
	{
		AttributeTypeIdentifierSet ids = new AttributeTypeIdentifierSet();
		if (!(object instanceof IBAHolder))
			return ids;
		TypeIdentifier type = getTypeIdentifier();
		for (AttributeDefDefaultView definition : getContainer().getAttributeDefinitions()) {
			if (definition instanceof ReferenceDefView)
				ids.add(InstanceBasedAssociationTypeIdentifier.newReferenceValue(definition.getHierarchyID(), type,
						new WCTypeIdentifier(((ReferenceDefView) definition).getReferencedClassname())));
			else
				ids.add(IBAModel.getIBAAttribute(AttributeDefinitionReference.newAttributeDefinitionReference(definition), type));
		}
		return ids;
	}

	private static boolean matches(AttributeDefDefaultView definition, String key)
	{
		return key.equals(definition.getHierarchyID()) || key.equals(definition.getName());
	}

	private Object readIba(String key) throws WTException
	{
		List<Object> found = new ArrayList<Object>();
		for (AbstractValueView value : getContainer().getAttributeValues()) {
			if (matches(value.getDefinition(), key))
				found.add(TypeInstanceUtility.getValue(value));
		}
		if (found.isEmpty())
			return null;
		return found.size() == 1 ? found.get(0) : found.toArray();
	}

	private void writeIba(String key, Object value) throws WTException
	{
		DefaultAttributeContainer container = getContainer();
		AttributeDefDefaultView definition = null;
		for (AttributeDefDefaultView known : container.getAttributeDefinitions()) {
			if (matches(known, key))
				definition = known;
		}
		try {
			if (definition == null)
				definition = IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(key);
			if (definition == null)
				throw new WTException("No instance based attribute definition " + key);
			container.deleteAttributeValues(definition);
			Object[] newValues = value == null ? new Object[0] : value.getClass().isArray() ? (Object[]) value : new Object[] { value };
			for (Object newValue : newValues)
				container.addAttributeValue(TypeInstanceUtility.newValueView(definition, newValue));
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
	}

	private Object readProperty(String path) throws WTException
	{
		Object current = object;
		for (String name : path.split("\\.")) {
			if (current == null)
				return null;
			current = invoke(property(current, name).getReadMethod(), current);
		}
		return current;
	}

	private void writeProperty(String path, Object value) throws WTException
	{
		int last = path.lastIndexOf('.');
		Object owner = last < 0 ? object : readProperty(path.substring(0, last));
		PropertyDescriptor property = property(owner, path.substring(last + 1));
		if (property.getWriteMethod() == null)
			throw new WTException("Attribute " + path + " of " + object + " can't be set");
		invoke(property.getWriteMethod(), owner, value);
	}

	private static PropertyDescriptor property(Object owner, String name) throws WTException
	{
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(owner.getClass()).getPropertyDescriptors()) {
				if (property.getName().equals(name) && property.getReadMethod() != null)
					return property;
			}
		}
		catch (IntrospectionException e) {
			throw new WTException(e);
		}
		throw new WTException("No attribute " + name + " on " + owner.getClass().getName());
	}

	private static Object invoke(java.lang.reflect.Method method, Object target, Object... args) throws WTException
	{
		try {
			return method.invoke(target, args);
		}
		catch (InvocationTargetException e) {
			if (e.getTargetException() instanceof WTException)
				throw (WTException) e.getTargetException();
			throw new WTException(e.getTargetException());
		}
		catch (IllegalAccessException e) {
			throw new WTException(e);
		}
	}
}
