package wt.csm.query;

import wt.fc.ObjectIdentifier;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.lite.AbstractLiteObject;
import wt.util.WTPropertyVetoException;

public class QueryResultsIBAHolder extends AbstractLiteObject implements IBAHolder {

	static final long serialVersionUID = 1;

	private AttributeContainer attributeContainer;
	private int updateCount;

	public QueryResultsIBAHolder(ObjectIdentifier objectID, int updateCount, AttributeContainer attributeContainer) {
		super(objectID);
		this.updateCount = updateCount;
		this.attributeContainer = attributeContainer;
	}

	public AttributeContainer getAttributeContainer() {
		return attributeContainer;
	}

	public void setAttributeContainer(AttributeContainer attributeContainer) {
		this.attributeContainer = attributeContainer;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) throws WTPropertyVetoException {
		this.updateCount = updateCount;
	}
}
