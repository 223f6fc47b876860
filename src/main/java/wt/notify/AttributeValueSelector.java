package wt.notify;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;

import wt.admin.Selector;
import wt.fc.WTStringMap;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTStringUtilities;

public class AttributeValueSelector extends Selector {

	private static final long serialVersionUID = 1L;
	private static final String CLASSNAME = AttributeValueSelector.class.getName();

	public static final String ATTRIBUTE_VALUES = "attributeValues";

	private WTStringMap attributeValues;

	public static AttributeValueSelector newAttributeValueSelector() throws WTException {
		return new AttributeValueSelector();
	}

	public void setAttributeValue(String name, String value) {
		if (attributeValues == null)
			attributeValues = new WTStringMap();
		attributeValues.put(name, value);
	}

	public String getAttributeValue(String name) {
		return attributeValues == null ? null : attributeValues.get(name);
	}

	public WTStringMap getAttributeValues() {
		return attributeValues;
	}

	public boolean checkAttributeValues(Notifiable notifiable) throws WTException {
		if (attributeValues == null || attributeValues.isEmpty())
			return true;
		for (Map.Entry<String, String> entry : attributeValues.entrySet()) {
			Object value;
			try {
				Method getter = notifiable.getClass().getMethod(WTStringUtilities.getterName(entry.getKey()), (Class[]) null);
				value = getter.invoke(notifiable, (Object[]) null);
			} catch (NoSuchMethodException e) {
				return false;
			} catch (Exception e) {
				throw new WTException(e);
			}
			if (entry.getValue() == null ? value != null : value == null || !entry.getValue().equals(value.toString()))
				return false;
		}
		return true;
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setSmallObject(ATTRIBUTE_VALUES, attributeValues);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		attributeValues = (WTStringMap) input.getSmallObject(ATTRIBUTE_VALUES);
	}

	@Override
	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		WTStringMap others = other instanceof AttributeValueSelector ? ((AttributeValueSelector) other).attributeValues : null;
		boolean mine = attributeValues == null || attributeValues.isEmpty();
		boolean theirs = others == null || others.isEmpty();
		return mine ? theirs : attributeValues.equals(others);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + (attributeValues == null || attributeValues.isEmpty() ? 0 : attributeValues.hashCode());
	}

	@Override
	public String toString() {
		return super.toString() + (attributeValues == null ? "" : attributeValues.toString());
	}
}
