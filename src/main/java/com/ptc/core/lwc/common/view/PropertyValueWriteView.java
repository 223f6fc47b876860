package com.ptc.core.lwc.common.view;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.util.WTException;

public class PropertyValueWriteView extends PropertyValueReadView {

	static final long serialVersionUID = 1;

	private final ObjectIdentifier oid;
	private final PropertyDefinitionReadView definition;
	private final Map<Locale, String> localizedValues;
	private final ObjectIdentifier holderId;
	private final boolean inherited;
	private final Object inheritedValue;
	private final boolean readOnly;

	public PropertyValueWriteView(ObjectIdentifier oid, PropertyDefinitionReadView definition, Object value, Map<Locale, String> localizedValues,
			ObjectIdentifier holderId, boolean inherited, Object inheritedValue, boolean readOnly) {
		super(definition.getName(), value);
		this.oid = oid;
		this.definition = definition;
		this.localizedValues = localizedValues;
		this.holderId = holderId;
		this.inherited = inherited;
		this.inheritedValue = inheritedValue;
		this.readOnly = readOnly;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	public PropertyDefinitionReadView getDefinition() {
		return definition;
	}

	public Map<Locale, String> getLocalizedValues() {
		return localizedValues;
	}

	public ObjectIdentifier getHolderId() {
		return holderId;
	}

	public boolean isInherited() {
		return inherited;
	}

	public Object getInheritedValue() {
		return inheritedValue;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void applyTo(Object holder) throws WTException {
		if (readOnly || inherited) {
			return;
		}
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(holder.getClass()).getPropertyDescriptors()) {
				if (property.getName().equals(definition.getBeanProperty()) && property.getWriteMethod() != null) {
					property.getWriteMethod().invoke(holder, getValue());
					return;
				}
			}
		}
		catch (IntrospectionException | IllegalAccessException e) {
			throw new WTException(e);
		}
		catch (InvocationTargetException e) {
			throw new WTException(e.getTargetException());
		}
		throw new WTException("No property " + definition.getBeanProperty() + " to set on " + holder.getClass().getName());
	}
}
