package com.ptc.core.meta.type.server;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.ConstraintIdentifier;
import com.ptc.core.meta.common.DefinitionIdentifier;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.common.Hyperlink;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.Ratio;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.ConstraintContainer;
import com.ptc.core.meta.container.common.ContentChangedEvent;
import com.ptc.core.meta.container.common.ContentChangedListener;
import com.ptc.core.meta.container.common.State;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.server.IBAModel;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.value.IBAReferenceable;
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
import wt.type.TypedUtility;
import wt.units.FloatingPointWithUnits;
import wt.units.Unit;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public final class TypeInstanceUtility
{
	private TypeInstanceUtility()
	{
	}

	public static TypeInstance getIBAValues(IBAHolder typed) throws WTException
	{
		TypeInstanceIdentifier identifier = TypeIdentifierUtility.getTypeInstanceIdentifier(typed);
		IBATypeInstance instance = new IBATypeInstance(identifier);
		DefaultAttributeContainer container = (DefaultAttributeContainer) typed.getAttributeContainer();
		if (container != null) {
			TypeIdentifier type = identifier.getDefinitionIdentifier();
			int index = 0;
			for (AbstractValueView view : container.getAttributeValues()) {
				AttributeTypeIdentifier definition = IBAModel.getIBAAttribute(AttributeDefinitionReference.newAttributeDefinitionReference(view.getDefinition()), type);
				String valueId = view.getObjectID() != null ? view.getObjectID().toString() : "new:" + index;
				instance.load(new InstanceBasedAttributeIdentifier(definition, identifier, valueId), getValue(view));
				index++;
			}
		}
		return instance;
	}

	public static void populateMissingTypeContent(TypeInstance typeInstance, AttributeTypeIdentifier[] attributes) throws WTException
	{
		IBATypeInstance instance = asIBATypeInstance(typeInstance);
		TypeDefinitionDefaultView definition = getTypeDefinition(instance);
		if (definition == null)
			return;
		for (AttributeTypeIdentifier attribute : definition.getAttributeTypeIdentifiers()) {
			if (!(attribute instanceof InstanceBasedAttributeTypeIdentifier) || (attributes != null && indexOf(attributes, attribute) < 0))
				continue;
			AttributeTypeIdentifier own = new InstanceBasedAttributeTypeIdentifier(((InstanceBasedAttributeTypeIdentifier) attribute).getExtHID(),
					instance.getIdentifier().getDefinitionIdentifier());
			Object typeValue = definition.get(attribute);
			if (typeValue == null || instance.get(own) != null)
				continue;
			Object[] typeValues = typeValue instanceof Object[] ? (Object[]) typeValue : new Object[] { typeValue };
			for (int i = 0; i < typeValues.length; i++)
				instance.put(new InstanceBasedAttributeIdentifier(own, instance.getIdentifier(), "type:" + i), typeValues[i]);
		}
	}

	public static Map<AttributeIdentifier, AbstractValueView> updateIBAValues(IBAHolder typed, TypeInstance typeInstance) throws WTException
	{
		IBATypeInstance instance = asIBATypeInstance(typeInstance);
		Map<AttributeIdentifier, AbstractValueView> failed = new LinkedHashMap<AttributeIdentifier, AbstractValueView>();
		DefaultAttributeContainer container = (DefaultAttributeContainer) typed.getAttributeContainer();
		if (container == null) {
			container = new DefaultAttributeContainer();
			typed.setAttributeContainer(container);
			for (AttributeIdentifier attribute : instance.getAttributeIdentifiers(null))
				instance.touched.add((AttributeTypeIdentifier) attribute.getDefinitionIdentifier());
		}
		for (AttributeTypeIdentifier attribute : instance.touched) {
			AttributeDefDefaultView definition = IBADefinitionObjectsFactory
					.newAttributeDefDefaultView(IBAModel.getIBADefinitionByHid(((InstanceBasedAttributeTypeIdentifier) attribute).getExtHID()));
			container.deleteAttributeValues(definition);
			for (Map.Entry<AttributeIdentifier, Object> value : instance.values.entrySet()) {
				if (!attribute.equals(value.getKey().getDefinitionIdentifier()))
					continue;
				AbstractValueView view = newValueView(definition, value.getValue());
				try {
					container.addAttributeValue(view);
				}
				catch (IBAConstraintException e) {
					failed.put(value.getKey(), view);
				}
			}
		}
		return failed;
	}

	public static void populateConstraints(TypeInstance typeInstance, AttributeTypeIdentifier[] attributes, OperationIdentifier operation)
			throws WTException
	{
		IBATypeInstance instance = asIBATypeInstance(typeInstance);
		TypeDefinitionDefaultView definition = getTypeDefinition(instance);
		ConstraintContainer source = definition == null ? null : definition.getConstraintContainer();
		if (source == null)
			return;
		for (ConstraintIdentifier constraint : source.getConstraintIdentifiers()) {
			AttributeTypeIdentifier bound = source.get(constraint).getBindingRuleData();
			if (bound == null || attributes == null || indexOf(attributes, bound) >= 0) {
				instance.constraints.put(constraint, source.get(constraint));
				instance.constraints.setEnabled(source.isEnabled(constraint), constraint);
			}
		}
	}

	public static void populateConstraints(TypeInstance typeInstance, OperationIdentifier operation) throws WTException
	{
		if (typeInstance.getConstraintContainer() == null)
			typeInstance.setConstraintContainer(new ConstraintContainer());
		TypeDefinitionDefaultView definition = getTypeDefinition(typeInstance);
		ConstraintContainer source = definition == null ? null : definition.getConstraintContainer();
		if (source != null)
			typeInstance.getConstraintContainer().merge(source);
	}

	public static Object getValue(AbstractValueView view) throws WTException
	{
		if (view instanceof StringValueDefaultView)
			return ((StringValueDefaultView) view).getValue();
		if (view instanceof IntegerValueDefaultView)
			return Long.valueOf(((IntegerValueDefaultView) view).getValue());
		if (view instanceof FloatValueDefaultView)
			return new FloatingPoint(((FloatValueDefaultView) view).getValue(), ((FloatValueDefaultView) view).getPrecision());
		if (view instanceof BooleanValueDefaultView)
			return Boolean.valueOf(((BooleanValueDefaultView) view).isValue());
		if (view instanceof TimestampValueDefaultView)
			return ((TimestampValueDefaultView) view).getValue();
		if (view instanceof URLValueDefaultView)
			return new Hyperlink(((URLValueDefaultView) view).getValue(), ((URLValueDefaultView) view).getDescription());
		if (view instanceof RatioValueDefaultView)
			return new Ratio(((RatioValueDefaultView) view).getValue(), ((RatioValueDefaultView) view).getDenominator());
		if (view instanceof UnitValueDefaultView) {
			UnitValueDefaultView unit = (UnitValueDefaultView) view;
			String baseUnit = unit.getUnitDefinition().getQuantityOfMeasureDefaultView().getBaseUnit();
			return new FloatingPointWithUnits(new Unit(unit.getValue(), unit.getPrecision(), baseUnit));
		}
		if (view instanceof ReferenceValueDefaultView) {
			ObjectReference reference = ObjectReference.newObjectReference(
					((ReferenceValueDefaultView) view).getLiteIBAReferenceable().getReferencedLiteObject().getObjectID());
			return TypeIdentifierUtility.getTypeInstanceIdentifier(reference.getObject());
		}
		throw new WTException("Unknown instance based attribute value " + view);
	}

	public static AbstractValueView newValueView(AttributeDefDefaultView definition, Object value) throws WTException
	{
		try {
			if (definition instanceof StringDefView)
				return new StringValueDefaultView((StringDefView) definition, value.toString());
			if (definition instanceof IntegerDefView)
				return new IntegerValueDefaultView((IntegerDefView) definition, ((Number) value).longValue());
			if (definition instanceof FloatDefView) {
				FloatingPoint number = (FloatingPoint) value;
				return new FloatValueDefaultView((FloatDefView) definition, number.getValue(), number.getPrecision());
			}
			if (definition instanceof BooleanDefView)
				return new BooleanValueDefaultView((BooleanDefView) definition, ((Boolean) value).booleanValue());
			if (definition instanceof TimestampDefView)
				return new TimestampValueDefaultView((TimestampDefView) definition, (Timestamp) value);
			if (definition instanceof URLDefView)
				return new URLValueDefaultView((URLDefView) definition, ((Hyperlink) value).getLink(), ((Hyperlink) value).getLabel());
			if (definition instanceof RatioDefView)
				return new RatioValueDefaultView((RatioDefView) definition, ((Ratio) value).getValue(), ((Ratio) value).getDenominator());
			if (definition instanceof UnitDefView) {
				FloatingPointWithUnits number = (FloatingPointWithUnits) value;
				String baseUnit = ((UnitDefView) definition).getQuantityOfMeasureDefaultView().getBaseUnit();
				Unit unit = new Unit(number.getValue(), number.getPrecision(), number.getUnits()).convert(baseUnit);
				return new UnitValueDefaultView((UnitDefView) definition, unit.getValue(), number.getPrecision());
			}
			if (definition instanceof ReferenceDefView) {
				ReferenceValueDefaultView reference = new ReferenceValueDefaultView((ReferenceDefView) definition);
				Persistable referenced = TypeIdentifierUtility.getObjectReference((TypeInstanceIdentifier) value).getObject();
				reference.setLiteIBAReferenceable(new DefaultLiteIBAReferenceable((IBAReferenceable) referenced));
				return reference;
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		throw new WTException("Unknown instance based attribute definition " + definition);
	}

	private static IBATypeInstance asIBATypeInstance(TypeInstance instance) throws WTException
	{
		if (!(instance instanceof IBATypeInstance))
			throw new WTException("Not a type instance of instance based attribute values: " + instance);
		return (IBATypeInstance) instance;
	}

	private static TypeDefinitionDefaultView getTypeDefinition(TypeInstance instance) throws WTException
	{
		String typename = instance.getIdentifier().getDefinitionIdentifier().getTypename();
		return StandardTypeDefinitionCache.getInstance().getTypeDefinition(typename.substring(typename.indexOf('|') + 1), true);
	}

	private static int indexOf(AttributeTypeIdentifier[] attributes, AttributeTypeIdentifier attribute)
	{
		for (int i = 0; attributes != null && i < attributes.length; i++) {
			if (attributes[i].toExternalForm().equals(attribute.toExternalForm()))
				return i;
		}
		return -1;
	}

	private static final class IBATypeInstance implements TypeInstance, AttributeContainer, Serializable
	{
		static final long serialVersionUID = 1;

		private final TypeInstanceIdentifier identifier;
		private final Map<AttributeIdentifier, Object> values = new LinkedHashMap<AttributeIdentifier, Object>();
		private final Map<AttributeIdentifier, State> states = new HashMap<AttributeIdentifier, State>();
		private final Set<AttributeTypeIdentifier> touched = new LinkedHashSet<AttributeTypeIdentifier>();
		private ConstraintContainer constraints = new ConstraintContainer();
		private transient List<ContentChangedListener> listeners;

		IBATypeInstance(TypeInstanceIdentifier identifier)
		{
			this.identifier = identifier;
		}

		void load(AttributeIdentifier attribute, Object value)
		{
			values.put(attribute, value);
			states.put(attribute, State.UNCHANGED);
		}

		public TypeInstanceIdentifier getIdentifier()
		{
			return identifier;
		}

		public DefinitionDescriptor getDescriptor(DefinitionIdentifier definition)
		{
			try {
				return TypedUtility.prepare(identifier, new AttributeTypeIdentifier[0], (com.ptc.core.meta.common.DisplayOperationIdentifier) null, null, false, false).getDescriptor(definition);
			}
			catch (WTException e) {
				throw new wt.util.WTRuntimeException(e);
			}
		}

		public Object get(AttributeTypeIdentifier attribute)
		{
			List<Object> found = new ArrayList<Object>();
			for (Map.Entry<AttributeIdentifier, Object> value : values.entrySet()) {
				if (attribute.equals(value.getKey().getDefinitionIdentifier()))
					found.add(value.getValue());
			}
			if (found.isEmpty())
				return null;
			return found.size() == 1 ? found.get(0) : found.toArray();
		}

		public Object get(AttributeIdentifier attribute)
		{
			return values.get(attribute);
		}

		public void put(AttributeIdentifier attribute, Object value)
		{
			boolean known = values.containsKey(attribute);
			values.put(attribute, value);
			states.put(attribute, known ? State.CHANGED : State.NEW);
			touched.add((AttributeTypeIdentifier) attribute.getDefinitionIdentifier());
			ContentChangedEvent event = new ContentChangedEvent(this, attribute);
			for (ContentChangedListener listener : getListeners()) {
				if (known)
					listener.attributeModified(event);
				else
					listener.attributeAdded(event);
			}
		}

		public Object remove(AttributeTypeIdentifier attribute)
		{
			Object removed = get(attribute);
			List<AttributeIdentifier> gone = new ArrayList<AttributeIdentifier>();
			for (AttributeIdentifier known : values.keySet()) {
				if (attribute.equals(known.getDefinitionIdentifier()))
					gone.add(known);
			}
			for (AttributeIdentifier known : gone) {
				values.remove(known);
				states.remove(known);
				for (ContentChangedListener listener : getListeners())
					listener.attributeRemoved(new ContentChangedEvent(this, known));
			}
			touched.add(attribute);
			return removed;
		}

		public AttributeTypeIdentifier[] getAttributeTypeIdentifiers()
		{
			Set<AttributeTypeIdentifier> definitions = new LinkedHashSet<AttributeTypeIdentifier>();
			for (AttributeIdentifier attribute : values.keySet())
				definitions.add((AttributeTypeIdentifier) attribute.getDefinitionIdentifier());
			return definitions.toArray(new AttributeTypeIdentifier[definitions.size()]);
		}

		public AttributeIdentifier[] getAttributeIdentifiers(State state)
		{
			List<AttributeIdentifier> found = new ArrayList<AttributeIdentifier>();
			for (AttributeIdentifier attribute : values.keySet()) {
				if (state == null || state == states.get(attribute))
					found.add(attribute);
			}
			return found.toArray(new AttributeIdentifier[found.size()]);
		}

		public ConstraintContainer getConstraintContainer()
		{
			return constraints;
		}

		public void setConstraintContainer(ConstraintContainer constraints)
		{
			this.constraints = constraints;
		}

		public void addContentChangedListener(ContentChangedListener listener)
		{
			getListeners().add(listener);
		}

		public void merge(TypeInstance other)
		{
			Set<AttributeTypeIdentifier> definitions = new LinkedHashSet<AttributeTypeIdentifier>();
			for (AttributeIdentifier attribute : other.getAttributeIdentifiers(null))
				definitions.add((AttributeTypeIdentifier) attribute.getDefinitionIdentifier());
			for (AttributeTypeIdentifier definition : definitions) {
				Object value = other.get(definition);
				Object own = get(definition);
				if (value == null ? own == null : value.equals(own) || (value instanceof Object[] && own instanceof Object[]
						&& java.util.Arrays.equals((Object[]) value, (Object[]) own)))
					continue;
				remove(definition);
				Object[] values = value instanceof Object[] ? (Object[]) value : new Object[] { value };
				for (int i = 0; i < values.length; i++)
					put(new InstanceBasedAttributeIdentifier(definition, identifier, "merge:" + i), values[i]);
			}
		}

		private List<ContentChangedListener> getListeners()
		{
			if (listeners == null)
				listeners = new ArrayList<ContentChangedListener>();
			return listeners;
		}

		public String toString()
		{
			return identifier + values.toString();
		}
	}
}
