package com.ptc.core.meta.type.mgmt.server.impl.service;

import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.TypeContainerConstraint;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/** Stores the container constraints of a type definition's default view as its type container constraints. */
public class TypeManagementConstraintDBService
{
	public void updateConstraints(TypeDefinitionDefaultView view) throws WTException
	{
		WTTypeDefinition definition = (WTTypeDefinition) PersistenceHelper.manager.refresh(view.getObjectID());
		QuerySpec qs = new QuerySpec(TypeContainerConstraint.class);
		qs.appendWhere(new SearchCondition(TypeContainerConstraint.class, "typeDefinitionReference.key", "=", view.getObjectID()), new int[] { 0 });
		WTSet stored = new WTHashSet();
		for (QueryResult found = PersistenceHelper.manager.find(qs); found.hasMoreElements();)
			stored.add(found.nextElement());
		if (!stored.isEmpty())
			PersistenceHelper.manager.delete(stored);
		ConstraintContainer constraints = view.getConstraintContainer();
		if (constraints == null)
			return;
		WTSet created = new WTHashSet();
		for (ConstraintIdentifier constraint : constraints.getConstraintIdentifiers(ConstraintContainer.CONTAINER_BINDING)) {
			if (constraints.isEnabled(constraint))
				created.add(TypeContainerConstraint.newTypeContainerConstraint(definition, constraint.getBindingRuleClassname(),
						constraint.getEnforcementRuleClassname()));
		}
		if (!created.isEmpty())
			PersistenceHelper.manager.store(created);
	}
}
