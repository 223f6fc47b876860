package com.ptc.core.lwc.common.view;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.ptc.core.lwc.server.LWCFlexAttDefinition;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.ModeledAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.inf.container.WTContainerRef;
import wt.util.WTRuntimeException;

public class TypeDefinitionReadView implements Serializable {

	static final long serialVersionUID = 1;

	private final String name;
	private final boolean deleted;
	private final WTContainerRef containerRef;
	private final ObjectIdentifier parentId;
	private final ObjectIdentifier oid;
	private final TypeIdentifier typeIdentifier;
	private final String logicalIdentifier;
	private final boolean userAttributeable;
	private final boolean instantiable;
	private transient Map<AttributeTypeIdentifier, AttributeDefinitionReadView> attributes;

	public TypeDefinitionReadView(String name, boolean deleted, WTContainerRef containerRef, ObjectIdentifier parentId, ObjectIdentifier oid,
			TypeIdentifier typeIdentifier, String logicalIdentifier, boolean userAttributeable, boolean instantiable) {
		this.name = name;
		this.deleted = deleted;
		this.containerRef = containerRef;
		this.parentId = parentId;
		this.oid = oid;
		this.typeIdentifier = typeIdentifier;
		this.logicalIdentifier = logicalIdentifier;
		this.userAttributeable = userAttributeable;
		this.instantiable = instantiable;
	}

	public String getName() {
		return name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public WTContainerRef getContainerRef() {
		return containerRef;
	}

	public ObjectIdentifier getParentId() {
		return parentId;
	}

	public ObjectIdentifier getOid() {
		return oid;
	}

	public TypeIdentifier getTypeIdentifier() {
		return typeIdentifier;
	}

	public String getLogicalIdentifier() {
		return logicalIdentifier;
	}

	public boolean isUserAttributeable() {
		return userAttributeable;
	}

	public boolean isInstantiable() {
		return instantiable;
	}

	public TypeDefinitionWriteView getWritableView() {
		return new TypeDefinitionWriteView(this);
	}

	public Set<AttributeTypeIdentifier> getAttributeTypeIdentifiers() {
		return getAttributes().keySet();
	}

	public AttributeDefinitionReadView getAttribute(AttributeTypeIdentifier attribute) {
		return getAttributes().get(attribute);
	}

	public AttributeDefinitionReadView getAttributeByName(String attributeName) {
		for (AttributeDefinitionReadView attribute : getAttributes().values()) {
			if (attribute.getName().equals(attributeName)) {
				return attribute;
			}
		}
		return null;
	}

	private synchronized Map<AttributeTypeIdentifier, AttributeDefinitionReadView> getAttributes() {
		if (attributes == null) {
			Map<AttributeTypeIdentifier, AttributeDefinitionReadView> found = new LinkedHashMap<AttributeTypeIdentifier, AttributeDefinitionReadView>();
			if (typeIdentifier instanceof WCTypeIdentifier) {
				try {
					addModeledAttributes(found, Class.forName(((WCTypeIdentifier) typeIdentifier).getClassnameFromTypename()), "");
				}
				catch (ClassNotFoundException | IntrospectionException e) {
					throw new WTRuntimeException(e);
				}
			}
			attributes = found;
		}
		return attributes;
	}

	private void addModeledAttributes(Map<AttributeTypeIdentifier, AttributeDefinitionReadView> found, Class<?> type, String prefix)
			throws IntrospectionException {
		for (PropertyDescriptor property : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
			Method read = property.getReadMethod();
			Class<?> datatype = property.getPropertyType();
			if (read == null || datatype == null || "class".equals(property.getName())) {
				continue;
			}
			String name = prefix + property.getName();
			if (prefix.length() == 0 && LWCFlexAttDefinition.isFlexAttributeHolder(property.getName())) {
				addModeledAttributes(found, datatype, name + ".");
				continue;
			}
			if (prefix.length() > 0 && !LWCFlexAttDefinition.isFlexAttributeColumn(property.getName())) {
				continue;
			}
			String attDefClass = prefix.length() > 0 ? LWCFlexAttDefinition.class.getName() : read.getDeclaringClass().getName();
			if (Persistable.class.isAssignableFrom(datatype)) {
				WCTypeIdentifier otherSide = new WCTypeIdentifier(datatype.getName());
				AttributeTypeIdentifier id = new ModeledAssociationTypeIdentifier(name, otherSide, typeIdentifier);
				AttributeDefinitionReadView view = new AttributeDefinitionReadView(name, id, attDefClass, TypeInstanceIdentifier.class, null, null);
				view.setPropertyValue(new PropertyValueReadView("other_side_class", datatype.getName()));
				found.put(id, view);
			}
			else {
				AttributeTypeIdentifier id = new ModeledAttributeTypeIdentifier(name, typeIdentifier);
				found.put(id, new AttributeDefinitionReadView(name, id, attDefClass, datatype, null, null));
			}
		}
	}
}
