package wt.iba.definition.service;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.AttributeHierarchyChild;
import wt.iba.definition.AttributeOrganizer;
import wt.iba.definition.FloatDefinitionReference;
import wt.iba.definition.IBADefinitionException;
import wt.iba.definition.IntegerDefinitionReference;
import wt.iba.definition.RatioDefinitionReference;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.ReferenceDefinitionReference;
import wt.iba.definition.StringDefinitionReference;
import wt.iba.definition.TimestampDefinitionReference;
import wt.iba.definition.URLDefinitionReference;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.UnitDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeDefNodeView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.display.QuantityOfMeasure;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class IBADefinitionObjectsFactory {

	private static final String RESOURCE = "wt.iba.definition.service.serviceResource";

	private IBADefinitionObjectsFactory() {
	}

	public static AbstractAttributeDefinition newAttributeDefinition(AttributeDefDefaultView view) throws WTException {
		String viewName = view.getClass().getSimpleName();
		String classname = AttributeDefinition.class.getPackage().getName() + "."
				+ viewName.substring(0, viewName.length() - "DefView".length()) + "Definition";
		AbstractAttributeDefinition definition;
		try {
			definition = (AbstractAttributeDefinition) Class.forName(classname).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IBADefinitionException(RESOURCE, serviceResource.UNKNOWN_DEFINITION_TYPE, null);
		}
		try {
			definition.setName(view.getName());
			definition.setDisplayName(view.getDisplayName());
			definition.setDescription(view.getDescription());
			definition.setHierarchyID(view.getHierarchyID());
			definition.setHierarchyDisplayName(view.getHierarchyDisplayName());
			definition.setLogicalIdentifier(view.getLogicalIdentifier());
			definition.setCounterpartID(view.getCounterpartID());
			if (view.getParentObjectID() != null) {
				definition.setDefinitionParentReference(ObjectReference.newObjectReference(view.getParentObjectID()));
			}
			if (definition instanceof ReferenceDefinition) {
				((ReferenceDefinition) definition).setReferencedClassname(((ReferenceDefView) view).getReferencedClassname());
			} else if (definition instanceof UnitDefinition && ((UnitDefView) view).getQuantityOfMeasureDefaultView() != null) {
				QuerySpec spec = new QuerySpec(QuantityOfMeasure.class);
				spec.appendSearchCondition(new SearchCondition(QuantityOfMeasure.class, QuantityOfMeasure.NAME, SearchCondition.EQUAL,
						((UnitDefView) view).getQuantityOfMeasureDefaultView().getName()));
				QueryResult result = PersistenceHelper.manager.find(spec);
				if (result.hasMoreElements()) {
					((UnitDefinition) definition).setQuantityOfMeasureReference(ObjectReference.newObjectReference((QuantityOfMeasure) result.nextElement()));
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return definition;
	}

	public static AttributeOrganizer newAttributeOrganizer(AttributeOrgDefaultView view) throws WTException {
		AttributeOrganizer organizer = new AttributeOrganizer();
		try {
			organizer.setName(view.getName());
			organizer.setDescription(view.getDescription());
			organizer.setHierarchyDisplayName(view.getHierarchyDisplayName());
			organizer.setCounterpartID(view.getCounterpartID());
			if (view.getParentObjectID() != null) {
				organizer.setOrganizerParentReference(ObjectReference.newObjectReference(view.getParentObjectID()));
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return organizer;
	}

	public static AttributeDefDefaultView newAttributeDefDefaultView(AttributeHierarchyChild definition) throws WTException {
		return IBADefViewManager.getAttDefView((AttributeDefinition) definition);
	}

	public static AttributeOrgDefaultView newAttributeOrgDefaultView(AttributeHierarchyChild child) throws IBADefinitionException {
		AttributeOrganizer organizer = (AttributeOrganizer) child;
		PersistInfo info = organizer.getPersistInfo();
		return new AttributeOrgDefaultView(info.getUpdateCount(), organizer.getName(), organizer.getHierarchyDisplayName(),
				info.getObjectIdentifier(), parentOf(organizer.getOrganizerParentReference()), organizer.getDescription(),
				organizer.getCounterpartID());
	}

	public static AttributeDefNodeView newAttributeDefNodeView(AttributeHierarchyChild child) throws IBADefinitionException {
		AbstractAttributeDefinition definition = (AbstractAttributeDefinition) child;
		PersistInfo info = definition.getPersistInfo();
		return new AttributeDefNodeView(info.getUpdateCount(), definition.getName(), definition.getHierarchyDisplayName(),
				info.getObjectIdentifier(), parentOf(definition.getDefinitionParentReference()), definition.getDescription(),
				definition.getDisplayName(), definition.getConceptualClassname(), definition.getHierarchyID());
	}

	public static AttributeOrgNodeView newAttributeOrgNodeView(AttributeHierarchyChild child) throws IBADefinitionException {
		AttributeOrganizer organizer = (AttributeOrganizer) child;
		PersistInfo info = organizer.getPersistInfo();
		return new AttributeOrgNodeView(info.getUpdateCount(), organizer.getName(), organizer.getHierarchyDisplayName(),
				info.getObjectIdentifier(), parentOf(organizer.getOrganizerParentReference()), organizer.getDescription());
	}

	public static AttributeDefinitionReference newAttributeDefinitionReference(AttributeDefDefaultView view) throws WTException {
		if (view instanceof StringDefView) {
			return StringDefinitionReference.newStringDefinitionReference((StringDefView) view);
		} else if (view instanceof IntegerDefView) {
			return IntegerDefinitionReference.newIntegerDefinitionReference((IntegerDefView) view);
		} else if (view instanceof FloatDefView) {
			return FloatDefinitionReference.newFloatDefinitionReference((FloatDefView) view);
		} else if (view instanceof RatioDefView) {
			return RatioDefinitionReference.newRatioDefinitionReference((RatioDefView) view);
		} else if (view instanceof ReferenceDefView) {
			return ReferenceDefinitionReference.newReferenceDefinitionReference((ReferenceDefView) view);
		} else if (view instanceof TimestampDefView) {
			return TimestampDefinitionReference.newTimestampDefinitionReference((TimestampDefView) view);
		} else if (view instanceof URLDefView) {
			return URLDefinitionReference.newURLDefinitionReference((URLDefView) view);
		} else if (view instanceof UnitDefView) {
			return UnitDefinitionReference.newUnitDefinitionReference((UnitDefView) view);
		}
		return AttributeDefinitionReference.newAttributeDefinitionReference(view);
	}

	private static ObjectIdentifier parentOf(ObjectReference parent) {
		return parent == null ? null : parent.getObjectId();
	}
}
