package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class BACPackageMember extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = BACPackageMember.class.getName();

	public static final String PACKAGE_REFERENCE = "packageReference";
	public static final String MEMBER_REFERENCE = "memberReference";

	private ObjectReference packageReference;
	private ObjectReference memberReference;

	public static BACPackageMember newBACPackageMember(ObjectReference packageReference, ObjectReference memberReference) throws WTException {
		BACPackageMember instance = new BACPackageMember();
		instance.initialize();
		instance.packageReference = packageReference;
		instance.memberReference = memberReference;
		return instance;
	}

	public ObjectReference getPackageReference() {
		return packageReference;
	}

	public ObjectReference getMemberReference() {
		return memberReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(packageReference);
		output.writeObject(memberReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		packageReference = (ObjectReference) input.readObject();
		memberReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(PACKAGE_REFERENCE, packageReference, ObjectReference.class, true);
		output.writeObject(MEMBER_REFERENCE, memberReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		packageReference = (ObjectReference) input.readObject(PACKAGE_REFERENCE, packageReference, ObjectReference.class, true);
		memberReference = (ObjectReference) input.readObject(MEMBER_REFERENCE, memberReference, ObjectReference.class, true);
	}
}
