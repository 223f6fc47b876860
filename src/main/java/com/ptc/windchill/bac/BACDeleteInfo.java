package com.ptc.windchill.bac;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class BACDeleteInfo implements ObjectMappable, Serializable {

	static final long serialVersionUID = 1;

	public static final String CONTAINER_REFERENCE = "containerReference";
	public static final String OBJECT_IDENTITY = "objectIdentity";
	public static final String OBJ_INFO = "objInfo";

	private WTContainerRef containerReference;
	private WTMessage objectIdentity;
	private String objInfo;

	public static BACDeleteInfo newBacDeleteInfo(WTContainerRef containerReference, WTMessage objectIdentity, String objInfo)
			throws WTPropertyVetoException {
		BACDeleteInfo instance = new BACDeleteInfo();
		instance.containerReference = containerReference;
		instance.objectIdentity = objectIdentity;
		instance.objInfo = objInfo;
		return instance;
	}

	public WTMessage getObjectIdentity() {
		return objectIdentity;
	}

	public String getObjInfo() {
		return objInfo;
	}

	public String getConceptualClassname() {
		return BACDeleteInfo.class.getName();
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.setSmallObject(OBJECT_IDENTITY, objectIdentity);
		output.setString(OBJ_INFO, objInfo);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		objectIdentity = (WTMessage) input.getSmallObject(OBJECT_IDENTITY);
		objInfo = input.getString(OBJ_INFO);
	}
}
