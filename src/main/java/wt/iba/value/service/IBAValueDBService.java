package wt.iba.value.service;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefViewManager;
import wt.iba.value.AbstractContextualValue;
import wt.iba.value.AbstractValue;
import wt.iba.value.AttributeContainer;
import wt.iba.value.BooleanValue;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.FloatValue;
import wt.iba.value.IBAContainerException;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.iba.value.IBAReferenceableReference;
import wt.iba.value.IntegerValue;
import wt.iba.value.RatioValue;
import wt.iba.value.ReferenceValue;
import wt.iba.value.StringValue;
import wt.iba.value.TimestampValue;
import wt.iba.value.URLValue;
import wt.iba.value.UnitValue;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.DefaultLiteIBAReferenceable;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.log4j.LogR;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class IBAValueDBService implements IBAValueDBServiceInterface, Serializable {

	static final long serialVersionUID = 1;

	private static final String CLASSNAME = IBAValueDBService.class.getName();

	private static final Logger logger = LogR.getLogger(CLASSNAME);

	static final String FROM_SERVER = "DefaultAttributeContainerFromServer";

	private static final Class[] CONTEXTUAL_VALUE_CLASSES = { BooleanValue.class, FloatValue.class, IntegerValue.class,
			RatioValue.class, StringValue.class, TimestampValue.class, UnitValue.class, URLValue.class };

	public static IBAValueDBService newIBAValueDBService() throws WTException {
		return new IBAValueDBService();
	}

	public AttributeContainer updateAttributeContainer(IBAHolder theIBAHolder, Object theConstraintParameter, Locale theLocale,
			MeasurementSystemDefaultView theMeasurementSystem) throws IBAContainerException, WTException {
		return MultiObjIBAValueService.theIBAValueDBService.updateAttributeContainer(theIBAHolder, theConstraintParameter, theLocale,
				theMeasurementSystem);
	}

	public void deleteAttributeContainer(IBAHolder theIBAHolder, Object theConstraintParameter)
			throws IBAContainerException, WTException, NotAuthorizedException {
		if (PersistenceHelper.isPersistent((Persistable) theIBAHolder)) {
			long[] id = { PersistenceHelper.getObjectIdentifier((Persistable) theIBAHolder).getId() };
			try {
				DeleteBatchSpec contextual = new DeleteBatchSpec();
				contextual.setTarget(new ClassTableExpression(AbstractContextualValue.class));
				contextual.setWhere(new SearchCondition(new ClassAttribute(AbstractContextualValue.class, "theIBAHolderReference.key.id"), "IN",
						new ArrayExpression(id)));
				PersistenceServerHelper.manager.execute(contextual);

				DeleteBatchSpec references = new DeleteBatchSpec();
				references.setTarget(new ClassTableExpression(ReferenceValue.class));
				references.setWhere(new SearchCondition(new ClassAttribute(ReferenceValue.class, "theIBAHolderReference.key.id"), "IN",
						new ArrayExpression(id)));
				PersistenceServerHelper.manager.execute(references);
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}
		}
		DefaultAttributeContainer container = new DefaultAttributeContainer();
		setConstraintParameter(container, theConstraintParameter);
		container.setFromServer(FROM_SERVER);
		theIBAHolder.setAttributeContainer(container);
	}

	public AttributeContainer refreshAttributeContainer(IBAHolder theIBAHolder, Object theConstraintParameter, Locale theLocale,
			MeasurementSystemDefaultView theMeasurementSystem) throws WTException {
		DefaultAttributeContainer container = (DefaultAttributeContainer) refreshAttributeContainerWithoutConstraints(theIBAHolder);
		theIBAHolder.setAttributeContainer(container);
		return refreshAttributeConstraint(theIBAHolder, theConstraintParameter, theLocale);
	}

	public IBAHolder[] refreshAttributeContainer(IBAHolder[] theIBAHolders) throws WTException {
		for (int i = 0; theIBAHolders != null && i < theIBAHolders.length; i++) {
			DefaultAttributeContainer old = (DefaultAttributeContainer) theIBAHolders[i].getAttributeContainer();
			theIBAHolders[i].setAttributeContainer(refreshAttributeContainer(theIBAHolders[i], old == null ? null : old.getConstraintParameter(), null, null));
		}
		return theIBAHolders;
	}

	public WTCollection refreshAttributeContainer(WTCollection theIBAHolders) throws WTException {
		if (theIBAHolders != null) {
			refreshAttributeContainer(holders(theIBAHolders));
		}
		return theIBAHolders;
	}

	public AttributeContainer refreshAttributeContainerWithoutConstraints(IBAHolder theIBAHolder) throws WTException {
		DefaultAttributeContainer container = new DefaultAttributeContainer();
		container.setFromServer(FROM_SERVER);
		DefaultAttributeContainer old = (DefaultAttributeContainer) theIBAHolder.getAttributeContainer();
		if (old != null) {
			setConstraintParameter(container, old.getConstraintParameter());
			setConstraintGroups(container, old.getConstraintGroups());
		}
		if (!PersistenceHelper.isPersistent((Persistable) theIBAHolder)) {
			return container;
		}
		long holderId = PersistenceHelper.getObjectIdentifier((Persistable) theIBAHolder).getId();
		try {
			Map<ObjectIdentifier, ReferenceValueDefaultView> references = new HashMap<ObjectIdentifier, ReferenceValueDefaultView>();
			QueryResult qr = findValues(ReferenceValue.class, holderId);
			while (qr.hasMoreElements()) {
				ReferenceValue value = (ReferenceValue) qr.nextElement();
				ReferenceValueDefaultView view = new ReferenceValueDefaultView((ReferenceDefView) definitionView(value.getDefinitionReference()));
				IBAReferenceable referenceable = (IBAReferenceable) value.getIBAReferenceableReference().getObject();
				if (referenceable != null) {
					view.setLiteIBAReferenceable(new DefaultLiteIBAReferenceable(referenceable));
				}
				loaded(view, value);
				references.put(view.getObjectID(), view);
				container.addServerAttributeValue(view);
			}
			for (int c = 0; c < CONTEXTUAL_VALUE_CLASSES.length; c++) {
				qr = findValues(CONTEXTUAL_VALUE_CLASSES[c], holderId);
				while (qr.hasMoreElements()) {
					AbstractContextualValue value = (AbstractContextualValue) qr.nextElement();
					AbstractContextualValueDefaultView view = newView(value);
					ObjectReference context = value.getContextReference();
					if (context != null && context.getObjectId() != null) {
						view.setReferenceValueDefaultView(references.get(context.getObjectId()));
					}
					loaded(view, value);
					container.addServerAttributeValue(view);
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return container;
	}

	public IBAHolder[] refreshAttributeContainerWithoutConstraints(IBAHolder[] theIBAHolders) throws WTException {
		for (int i = 0; theIBAHolders != null && i < theIBAHolders.length; i++) {
			theIBAHolders[i].setAttributeContainer(refreshAttributeContainerWithoutConstraints(theIBAHolders[i]));
		}
		return theIBAHolders;
	}

	public WTCollection refreshAttributeContainerWithoutConstraints(WTCollection theIBAHolders) throws WTException {
		if (theIBAHolders != null) {
			refreshAttributeContainerWithoutConstraints(holders(theIBAHolders));
		}
		return theIBAHolders;
	}

	public AttributeContainer refreshAttributeConstraint(IBAHolder theIBAHolder, Object theConstraintParameter, Locale theLocale)
			throws WTException {
		DefaultAttributeContainer container = (DefaultAttributeContainer) theIBAHolder.getAttributeContainer();
		if (container == null) {
			container = new DefaultAttributeContainer();
			container.setFromServer(FROM_SERVER);
		}
		setConstraintParameter(container, theConstraintParameter);
		if (container.getConstraintGroups() == null) {
			setConstraintGroups(container, new Vector());
		}
		theIBAHolder.setAttributeContainer(container);
		return container;
	}

	public void updateIBAReferenceableReferenceID(IBAReferenceable theIBAReferenceable) throws WTException {
		QuerySpec qs = new QuerySpec(ReferenceValue.class);
		qs.appendWhere(new SearchCondition(ReferenceValue.class, "theIBAReferenceableReference.key.id", "=",
				PersistenceHelper.getObjectIdentifier(theIBAReferenceable).getId()), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		WTArrayList values = new WTArrayList();
		try {
			while (qr.hasMoreElements()) {
				ReferenceValue value = (ReferenceValue) qr.nextElement();
				value.setIBAReferenceableReference(IBAReferenceableReference.newIBAReferenceableReference(theIBAReferenceable));
				values.add(value);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		if (!values.isEmpty()) {
			if (logger.isDebugEnabled()) {
				logger.debug("updating " + values.size() + " reference values of " + theIBAReferenceable.getIdentity());
			}
			PersistenceHelper.manager.modify(values);
		}
	}

	private static void setConstraintParameter(DefaultAttributeContainer container, Object parameter) throws WTException {
		try {
			container.setConstraintParameter(parameter);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static void setConstraintGroups(DefaultAttributeContainer container, Vector groups) throws WTException {
		try {
			container.setConstraintGroups(groups);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static IBAHolder[] holders(WTCollection theIBAHolders) throws WTException {
		IBAHolder[] holders = new IBAHolder[theIBAHolders.size()];
		int i = 0;
		for (Iterator it = theIBAHolders.persistableIterator(); it.hasNext();) {
			holders[i++] = (IBAHolder) it.next();
		}
		return holders;
	}

	private static QueryResult findValues(Class valueClass, long holderId) throws WTException {
		QuerySpec qs = new QuerySpec(valueClass);
		qs.appendWhere(new SearchCondition(valueClass, "theIBAHolderReference.key.id", "=", holderId), new int[] { 0 });
		return PersistenceHelper.manager.find(qs);
	}

	private static Object definitionView(ObjectReference definitionReference) throws WTException {
		return IBADefViewManager.getAttDefView(definitionReference.getObjectId().getId());
	}

	static void loaded(AbstractValueView view, AbstractValue value) throws WTPropertyVetoException {
		view.setObjectID(PersistenceHelper.getObjectIdentifier(value));
		view.setUpdateCount(value.getPersistInfo().getUpdateCount());
		view.setState(0);
	}

	static AbstractContextualValueDefaultView newView(AbstractContextualValue value) throws WTException {
		if (value instanceof BooleanValue) {
			BooleanValue v = (BooleanValue) value;
			return new BooleanValueDefaultView((BooleanDefView) definitionView(v.getDefinitionReference()), v.isValue());
		} else if (value instanceof FloatValue) {
			FloatValue v = (FloatValue) value;
			return new FloatValueDefaultView((FloatDefView) definitionView(v.getDefinitionReference()), v.getValue(), v.getPrecision());
		} else if (value instanceof IntegerValue) {
			IntegerValue v = (IntegerValue) value;
			return new IntegerValueDefaultView((IntegerDefView) definitionView(v.getDefinitionReference()), v.getValue());
		} else if (value instanceof RatioValue) {
			RatioValue v = (RatioValue) value;
			return new RatioValueDefaultView((RatioDefView) definitionView(v.getDefinitionReference()), v.getValue(), v.getDenominator());
		} else if (value instanceof StringValue) {
			StringValue v = (StringValue) value;
			return new StringValueDefaultView((StringDefView) definitionView(v.getDefinitionReference()), v.getValue());
		} else if (value instanceof TimestampValue) {
			TimestampValue v = (TimestampValue) value;
			return new TimestampValueDefaultView((TimestampDefView) definitionView(v.getDefinitionReference()), v.getValue());
		} else if (value instanceof UnitValue) {
			UnitValue v = (UnitValue) value;
			return new UnitValueDefaultView((UnitDefView) definitionView(v.getDefinitionReference()), v.getValue(), v.getPrecision());
		}
		URLValue v = (URLValue) value;
		return new URLValueDefaultView((URLDefView) definitionView(v.getDefinitionReference()), v.getValue(), v.getDescription());
	}
}
