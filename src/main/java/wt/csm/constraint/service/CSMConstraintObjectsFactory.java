package wt.csm.constraint.service;

import wt.csm.constraint.CSMContainerConstraint;
import wt.csm.constraint.CSMSingleDefConstraint;
import wt.csm.constraint.liteconstraint.CSMContainerConstraintDefaultView;
import wt.csm.constraint.liteconstraint.CSMSingleDefConstraintDefaultView;
import wt.csm.navigation.ClassificationNode;
import wt.iba.constraint.AttributeDefReference;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.IBAHolderReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CSMConstraintObjectsFactory {

	public static CSMContainerConstraint newCSMContainerConstraint(CSMContainerConstraintDefaultView view, ClassificationNode node) throws WTException {
		CSMContainerConstraint constraint = CSMContainerConstraint.newCSMContainerConstraint();
		try {
			constraint.setValueConstraint(view.getValueConstraint());
			constraint.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(node));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return constraint;
	}

	public static CSMContainerConstraint newCSMContainerConstraint(CSMContainerConstraint source, ClassificationNode node) throws WTException {
		CSMContainerConstraint constraint = CSMContainerConstraint.newCSMContainerConstraint();
		try {
			constraint.setValueConstraint(source.getValueConstraint());
			constraint.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(node));
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return constraint;
	}

	public static CSMSingleDefConstraint newCSMSingleDefConstraint(CSMSingleDefConstraintDefaultView view, ClassificationNode node) throws WTException {
		CSMSingleDefConstraint constraint = CSMSingleDefConstraint.newCSMSingleDefConstraint();
		try {
			constraint.setValueConstraint(view.getValueConstraint());
			constraint.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(node));
			constraint.setAttributeDefReference(AttributeDefReference.newAttributeDefReference(
					IBADefinitionObjectsFactory.newAttributeDefinitionReference(view.getAttributeDefDefaultView())));
			constraint.setAppliesToDefinitionDescendents(view.isAppliesToDefinitionDescendents());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return constraint;
	}

	public static CSMSingleDefConstraint newCSMSingleDefConstraint(CSMSingleDefConstraint source, ClassificationNode node) throws WTException {
		CSMSingleDefConstraint constraint = CSMSingleDefConstraint.newCSMSingleDefConstraint();
		try {
			constraint.setValueConstraint(source.getValueConstraint());
			constraint.setIBAHolderReference(IBAHolderReference.newIBAHolderReference(node));
			constraint.setAttributeDefReference(source.getAttributeDefReference());
			constraint.setAppliesToDefinitionDescendents(source.isAppliesToDefinitionDescendents());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return constraint;
	}
}
