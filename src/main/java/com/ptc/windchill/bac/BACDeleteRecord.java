package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class BACDeleteRecord extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = BACDeleteRecord.class.getName();

	public static final String BAC_DELETE_INFO = "bacDeleteInfo";

	private BACDeleteInfo bacDeleteInfo;

	public BACDeleteInfo getBacDeleteInfo() {
		return bacDeleteInfo;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(bacDeleteInfo);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		bacDeleteInfo = (BACDeleteInfo) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(BAC_DELETE_INFO, bacDeleteInfo, BACDeleteInfo.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		bacDeleteInfo = (BACDeleteInfo) input.readObject(BAC_DELETE_INFO, bacDeleteInfo, BACDeleteInfo.class, true);
	}
}
