/*
 * Holds one input object id, an optional master id, the label name-to-value map to apply and how
 * many objects the row stands for. The single-object constructor sets the count to 1 and leaves
 * the master null; the other constructor takes both from the caller.
 */
package wt.access;

import java.util.Map;

import wt.fc.ObjectIdentifier;

/*
 * 
 * A row of input data: an object id with the security label values to apply to it.
 * 
 */
class SLUpdateRow {
	
	private ObjectIdentifier oid = null;
	private ObjectIdentifier masterOid = null;
	private boolean iteratedObject = false;
	/**
	 * Number of objects the row covers, used to size chunks; it can be reset to a master's version
	 * count.
	 */
	private int objectCount = 0;
	private Map<String, String> securityLabels = null;

	// A row for a single object.
	SLUpdateRow (ObjectIdentifier oid, boolean iteratedObject, Map<String, String> securityLabels) {
		this.oid = oid;
		setSecurityLabels(securityLabels);
		setIteratedObject(iteratedObject);
		setObjectCount(1);
	}

	// A row with a known master and object count.
	SLUpdateRow (ObjectIdentifier oid, ObjectIdentifier masterOid, Map<String, String> securityLabels, int objectCount) {
		this.oid = oid;
		setMasterOid(masterOid);
		setSecurityLabels(securityLabels);
		setObjectCount(objectCount);		
	}
	

	ObjectIdentifier getOid() { return oid; }
	ObjectIdentifier getMasterOid() { return masterOid; }
	void setMasterOid(ObjectIdentifier masterOid) { this.masterOid = masterOid; }
	boolean isIteratedObject() { return iteratedObject; }
	void setIteratedObject(boolean iteratedObject) { this.iteratedObject = iteratedObject; }
	Map<String, String> getSecurityLabels() { return securityLabels; }
	private void setSecurityLabels(Map<String, String> securityLabels) { this.securityLabels = securityLabels; }
	int getObjectCount() { return objectCount; }
	void setObjectCount(int objectCount) { this.objectCount = objectCount; }

	/**
	 * Copies each non-null label value of the given row into this row's map, overwriting any value
	 * under the same name. Example: {A=x, B=y} combined with {B=z, C=null} gives {A=x, B=z}.
	 */
	void combineLabelValues(SLUpdateRow updateRow) {
		for (String labelName : updateRow.getSecurityLabels().keySet()) {
			String labelValue = updateRow.getSecurityLabels().get(labelName);
			if (labelValue != null) securityLabels.put(labelName, labelValue);
		}
	}

}
