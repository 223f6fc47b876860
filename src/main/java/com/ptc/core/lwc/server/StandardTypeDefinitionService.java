package com.ptc.core.lwc.server;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Modifier;

import com.ptc.core.lwc.common.TypeDefinitionService;
import com.ptc.core.lwc.common.view.PropertyDefinitionReadView;
import com.ptc.core.lwc.common.view.PropertyValueWriteView;
import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;
import com.ptc.core.lwc.server.cache.ExternalTypeValidatorHelper;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.TypeDefinition;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;

public class StandardTypeDefinitionService extends StandardManager implements TypeDefinitionService, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = StandardTypeDefinitionService.class.getName();
	private static final char SEPARATOR = '|';

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardTypeDefinitionService newStandardTypeDefinitionService() throws WTException {
		StandardTypeDefinitionService instance = new StandardTypeDefinitionService();
		instance.initialize();
		return instance;
	}

	public TypeDefinitionReadView getTypeDefView(String name) throws WTException {
		if (name == null || name.length() == 0) {
			return null;
		}
		String path = name.startsWith(WCTypeIdentifier.PREFIX) ? name.substring(WCTypeIdentifier.PREFIX.length()) : name;
		if (path.indexOf(SEPARATOR) >= 0) {
			return getTypeDefView(new WCTypeIdentifier(path));
		}
		WTTypeDefinition definition = find(path, false);
		if (definition != null) {
			return newView(definition);
		}
		Class<?> modeled = modeledClass(path);
		if (modeled == null) {
			return null;
		}
		return new TypeDefinitionReadView(path, false, null, null, null, new WCTypeIdentifier(path), path, false,
				!modeled.isInterface() && !Modifier.isAbstract(modeled.getModifiers()));
	}

	public TypeDefinitionReadView getTypeDefView(TypeIdentifier type) throws WTException {
		if (type == null) {
			return null;
		}
		String path = type.getTypename().startsWith(WCTypeIdentifier.PREFIX) ? type.getTypename().substring(WCTypeIdentifier.PREFIX.length())
				: type.getTypename();
		if (path.indexOf(SEPARATOR) < 0) {
			return getTypeDefView(path);
		}
		WTTypeDefinition definition = find(path, true);
		return definition == null ? null : newView(definition);
	}

	public TypeDefinitionReadView getParentTypeDefView(TypeDefinitionReadView type) throws WTException {
		if (type.getParentId() != null) {
			return newView((WTTypeDefinition) PersistenceHelper.manager.refresh(type.getParentId()));
		}
		String path = type.getTypeIdentifier() == null ? null : type.getTypeIdentifier().getTypename();
		int end = path == null ? -1 : path.lastIndexOf(SEPARATOR);
		if (end <= WCTypeIdentifier.PREFIX.length()) {
			return null;
		}
		return getTypeDefView(new WCTypeIdentifier(path.substring(0, end)));
	}

	public TypeDefinitionReadView getRootTypeDefView(TypeDefinitionReadView type) throws WTException {
		TypeDefinitionReadView root = type;
		for (TypeDefinitionReadView parent = getParentTypeDefView(type); parent != null; parent = getParentTypeDefView(parent)) {
			root = parent;
		}
		return root;
	}

	public TypeDefinitionReadView createTypeDef(TypeDefinitionWriteView type) throws WTException {
		ExternalTypeValidatorHelper.validatePreCreate(type);
		WTTypeDefinition parent = type.getParentId() == null ? null : (WTTypeDefinition) PersistenceHelper.manager.refresh(type.getParentId());
		String hid = parent == null ? type.getName() : path(parent) + SEPARATOR + type.getName();
		WTTypeDefinition definition = WTTypeDefinition.newWTTypeDefinition(type.getName(), hid);
		try {
			definition.setParent(parent);
			definition.setInstantiable(type.isInstantiable());
			definition.setUserAttributeable(type.isUserAttributeable());
			definition.setLogicalIdentifier(type.getLogicalIdentifier() != null ? type.getLogicalIdentifier() : type.getName());
			definition.setDeleted(type.isDeleted());
			for (PropertyValueWriteView property : type.getProperties()) {
				property.applyTo(definition);
			}
			definition.setMaster((Mastered) PersistenceHelper.manager.store(definition.getMaster()));
			ControlBranch branch = (ControlBranch) PersistenceHelper.manager.store(new ControlBranch());
			VersionControlHelper.setIterationIdentifier(definition, IterationIdentifier.newIterationIdentifier());
			definition.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		FolderHelper.assignLocation(definition, cabinet(type.getContainerRef()));
		TypeDefinitionReadView created = newView((WTTypeDefinition) PersistenceHelper.manager.store(definition));
		ExternalTypeValidatorHelper.validatePostCreate(created);
		return created;
	}

	public PropertyDefinitionReadView getPropertyDefView(String ownerClassname, String propertyName) throws WTException {
		try {
			for (PropertyDescriptor property : Introspector.getBeanInfo(Class.forName(ownerClassname)).getPropertyDescriptors()) {
				if (property.getWriteMethod() != null && (property.getName().equals(propertyName) || property.getName().equals(propertyName + "Key"))) {
					return new PropertyDefinitionReadView(propertyName, ownerClassname, property.getName(), property.getPropertyType());
				}
			}
		}
		catch (ClassNotFoundException | IntrospectionException e) {
			throw new WTException(e);
		}
		throw new WTException("No property " + propertyName + " on " + ownerClassname);
	}

	private static Cabinet cabinet(WTContainerRef containerRef) throws WTException {
		WTContainer container = (containerRef != null ? containerRef : WTContainerHelper.getExchangeRef()).getReferencedContainer();
		Cabinet cabinet = container.getSystemCabinet() != null ? container.getSystemCabinet() : container.getDefaultCabinet();
		if (cabinet == null) {
			throw new WTException("No cabinet in " + container + " to hold type definitions");
		}
		return cabinet;
	}

	private static WTTypeDefinition find(String path, boolean fromRoot) throws WTException {
		TypeDefinitionDefaultView view = StandardTypeDefinitionCache.getInstance().getTypeDefinition(path, fromRoot);
		return view == null || view.getObjectID() == null ? null : (WTTypeDefinition) PersistenceHelper.manager.refresh(view.getObjectID());
	}

	private static TypeDefinitionReadView newView(WTTypeDefinition definition) throws WTException {
		ObjectReference parent = definition.getParentReference();
		return new TypeDefinitionReadView(definition.getName(), definition.isDeleted(), null, parent == null ? null : parent.getObjectId(),
				PersistenceHelper.getObjectIdentifier(definition), new WCTypeIdentifier(path(definition)), definition.getLogicalIdentifier(),
				definition.isUserAttributeable(), definition.isInstantiable());
	}

	private static String path(TypeDefinition definition) {
		StringBuilder path = new StringBuilder(definition.getName());
		for (TypeDefinition parent = definition.getParent(); parent != null; parent = parent.getParent()) {
			path.insert(0, SEPARATOR).insert(0, parent.getName());
		}
		return path.toString();
	}

	private static Class<?> modeledClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}
}
