package wt.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NavigationFilter extends NavigationFilter2 implements IBAHolder {

	static final long serialVersionUID = 1;

	public static final String FILTER_TEMPLATE_REFERENCE = "filterTemplateReference";

	private ObjectReference filterTemplateReference;

	private transient AttributeContainer theAttributeContainer;

	public static NavigationFilter newNavigationFilter() throws WTException {
		NavigationFilter filter = new NavigationFilter();
		filter.initialize();
		return filter;
	}

	public ObjectReference getFilterTemplateReference() {
		return filterTemplateReference;
	}

	public void setFilterTemplateReference(ObjectReference filterTemplateReference) throws WTPropertyVetoException {
		this.filterTemplateReference = filterTemplateReference;
	}

	public FilterTemplate getFilterTemplate() {
		return filterTemplateReference == null ? null : (FilterTemplate) filterTemplateReference.getObject();
	}

	public void setFilterTemplate(FilterTemplate filterTemplate) throws WTPropertyVetoException, WTException {
		setFilterTemplateReference(filterTemplate == null ? null : ObjectReference.newObjectReference(filterTemplate));
	}

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer attributeContainer) {
		theAttributeContainer = attributeContainer;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(filterTemplateReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		filterTemplateReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(FILTER_TEMPLATE_REFERENCE, filterTemplateReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		filterTemplateReference = (ObjectReference) input.readObject(FILTER_TEMPLATE_REFERENCE, filterTemplateReference,
				ObjectReference.class, true);
	}
}
