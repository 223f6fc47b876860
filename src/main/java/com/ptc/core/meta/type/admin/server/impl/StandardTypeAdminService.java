package com.ptc.core.meta.type.admin.server.impl;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.meta.type.admin.common.impl.TypeAdminService;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionNodeView;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDefinitionObjectsFactory;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.server.TypeInstanceUtility;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.value.service.IBAValueHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.type.ClientTypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardTypeAdminService extends StandardManager implements TypeAdminService, Serializable {

	private static final String CLASSNAME = StandardTypeAdminService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardTypeAdminService newStandardTypeAdminService() throws WTException {
		StandardTypeAdminService service = new StandardTypeAdminService();
		service.initialize();
		return service;
	}

	public TypeDefinitionNodeView[] getTypeNodeRoots(Locale locale) throws WTException {
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, "parentReference.key.id", SearchCondition.IS_NULL), new int[] { 0 });
		return nodes(qs);
	}

	public TypeDefinitionNodeView[] getTypeNodeChildren(String domain, TypeDefinitionNodeView parent, Locale locale) throws WTException {
		QuerySpec qs = new QuerySpec(WTTypeDefinition.class);
		qs.appendWhere(new SearchCondition(WTTypeDefinition.class, "parentReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(parent.getObjectID().getId())), new int[] { 0 });
		List<TypeDefinitionNodeView> children = new ArrayList<TypeDefinitionNodeView>();
		for (TypeDefinitionNodeView child : nodes(qs)) {
			if (domain == null || domain.equals(TypeDomainHelper.getDomain(child.getName())))
				children.add(child);
		}
		return children.toArray(new TypeDefinitionNodeView[children.size()]);
	}

	public TypeDefinitionNodeView refreshTypeNode(TypeDefinitionNodeView node, Locale locale) throws WTException {
		return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView(definition(node));
	}

	public TypeDefinitionNodeView createTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws WTException {
		TypeDefinitionReadView created = TypeDefinitionServiceHelper.service.createTypeDef(new TypeDefinitionReadView(node.getName(),
				node.isDeleted(), TypeDomainHelper.getContainerRef(domain), node.getParentID(), null, null, node.getLogicalIdentifier(), false,
				node.isInstantiable()).getWritableView());
		WTTypeDefinition definition = (WTTypeDefinition) PersistenceHelper.manager.refresh(created.getOid());
		return update(definition, node);
	}

	public TypeDefinitionDefaultView getTypeDefDefaultView(TypeDefinitionNodeView node, Locale locale) throws WTException {
		return TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView(definition(node));
	}

	public TypeDefinitionDefaultView refreshTypeDefDefaultView(TypeDefinitionDefaultView view, Locale locale) throws WTException {
		return getTypeDefDefaultView(view, locale);
	}

	public TypeDefinitionDefaultView updateTypeDefDefaultView(String domain, TypeDefinitionDefaultView view, Locale locale) throws WTException {
		return updateTypeDefDefaultView(view, locale);
	}

	public TypeDefinitionDefaultView updateTypeDefDefaultView(TypeDefinitionDefaultView view, Locale locale) throws WTException {
		WTTypeDefinition definition = definition(view);
		if (view.getAttributeContainer() instanceof TypeInstance)
			storeAttributes(definition, (TypeInstance) view.getAttributeContainer());
		update(definition, view);
		return TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView(definition(view));
	}

	public TypeDefinitionNodeView updateTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws WTException {
		return update(definition(node), node);
	}

	public TypeDefinitionNodeView checkoutTypeNode(TypeDefinitionNodeView node, Locale locale) throws WTException {
		WTTypeDefinition definition = definition(node);
		if (WorkInProgressHelper.isCheckedOut(definition))
			return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView(
					(WTTypeDefinition) (WorkInProgressHelper.isWorkingCopy(definition) ? definition : WorkInProgressHelper.service.workingCopyOf(definition)));
		try {
			Workable copy = WorkInProgressHelper.service.checkout(definition, null, null).getWorkingCopy();
			return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView((WTTypeDefinition) copy);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public TypeDefinitionNodeView checkoutTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws WTException {
		return checkoutTypeNode(node, locale);
	}

	public TypeDefinitionNodeView checkinTypeNode(TypeDefinitionNodeView node, Locale locale) throws WTException {
		WTTypeDefinition definition = definition(node);
		if (!WorkInProgressHelper.isWorkingCopy(definition))
			return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView(definition);
		try {
			TypeInstance attributes = (TypeInstance) TypeDefinitionObjectsFactory.newTypeDefinitionDefaultView(definition).getAttributeContainer();
			WTTypeDefinition checkedIn = (WTTypeDefinition) WorkInProgressHelper.service.checkin(definition, null);
			storeAttributes(checkedIn, attributes);
			ClientTypedUtility.initTypeDefinitions();
			return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView(checkedIn);
		}
		catch (WTPropertyVetoException | RemoteException e) {
			throw new WTException(e);
		}
	}

	public TypeDefinitionNodeView checkinTypeNode(String domain, TypeDefinitionNodeView node, Locale locale) throws WTException {
		return checkinTypeNode(node, locale);
	}

	public boolean isModeledType(TypeDefinitionDefaultView view) throws WTException {
		return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView(definition(view)).isModeled();
	}

	private static WTTypeDefinition definition(TypeDefinitionNodeView node) throws WTException {
		ObjectIdentifier oid = node.getObjectID();
		WTTypeDefinition definition = oid == null ? null : (WTTypeDefinition) PersistenceHelper.manager.refresh(oid);
		if (definition == null) {
			TypeDefinitionReadView view = TypeDefinitionServiceHelper.service.getTypeDefView(node.getName());
			if (view != null && view.getOid() != null)
				definition = (WTTypeDefinition) PersistenceHelper.manager.refresh(view.getOid());
		}
		if (definition == null)
			throw new WTException("No type definition " + node.getName());
		return definition;
	}

	private static void storeAttributes(WTTypeDefinition definition, TypeInstance attributes) throws WTException {
		try {
			IBAValueHelper.service.refreshAttributeContainer(definition, null, null, null);
			TypeInstance stored = TypeInstanceUtility.getIBAValues(definition);
			stored.merge(attributes);
			TypeInstanceUtility.updateIBAValues(definition, stored);
			IBAValueHelper.service.updateIBAHolder(definition, null, null, null);
		}
		catch (RemoteException e) {
			throw new WTException(e);
		}
	}

	private static TypeDefinitionNodeView update(WTTypeDefinition definition, TypeDefinitionNodeView node) throws WTException {
		try {
			definition.setDisplayNameKey(node.getDisplayName());
			definition.setHierarchyDisplayNameKey(node.getHierarchyDisplayName());
			definition.setDescriptionKey(node.getDescription());
			definition.setInstantiable(node.isInstantiable());
			definition.setDeleted(node.isDeleted());
			if (node.getLogicalIdentifier() != null)
				definition.setLogicalIdentifier(node.getLogicalIdentifier());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return TypeDefinitionObjectsFactory.newTypeDefinitionNodeView((WTTypeDefinition) PersistenceHelper.manager.modify(definition));
	}

	private static TypeDefinitionNodeView[] nodes(QuerySpec qs) throws WTException {
		List<TypeDefinitionNodeView> nodes = new ArrayList<TypeDefinitionNodeView>();
		for (QueryResult found = PersistenceHelper.manager.find(qs); found.hasMoreElements();) {
			WTTypeDefinition definition = (WTTypeDefinition) found.nextElement();
			if (VersionControlHelper.isLatestIteration(definition) && !WorkInProgressHelper.isWorkingCopy(definition))
				nodes.add(TypeDefinitionObjectsFactory.newTypeDefinitionNodeView(definition));
		}
		return nodes.toArray(new TypeDefinitionNodeView[nodes.size()]);
	}
}
