package wt.facade.persistedcollection;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.ufid.Federatable;
import wt.util.WTPropertyVetoException;

abstract public class _PersistedCollectionProxy extends wt.fc.WTObject implements PersistedCollectable, Federatable, TypeManaged, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PersistedCollectionProxy.class.getName();

	public static final String IDENTITY_STRING = "identityString";
	public static final String PROXY_REFERENCE = "proxyReference";
	public static final String PRINCIPAL_REFERENCE = "principalReference";
	public static final String SERIALIZED_UFID = "serializedUfid";

	String identityString;
	ObjectReference proxyReference;
	WTPrincipalReference principalReference;
	String serializedUfid;

	public String getIdentityString() {
		return identityString;
	}

	protected void setIdentityString(String identityString) throws WTPropertyVetoException {
		this.identityString = identityString;
	}

	public ObjectReference getProxyReference() {
		return proxyReference;
	}

	protected void setProxyReference(ObjectReference proxyReference) throws WTPropertyVetoException {
		this.proxyReference = proxyReference;
	}

	public WTPrincipalReference getPrincipalReference() {
		return principalReference;
	}

	protected void setPrincipalReference(WTPrincipalReference principalReference) throws WTPropertyVetoException {
		this.principalReference = principalReference;
	}

	public String getSerializedUfid() {
		return serializedUfid;
	}

	protected void setSerializedUfid(String serializedUfid) throws WTPropertyVetoException {
		this.serializedUfid = serializedUfid;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -7818201452374409733L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(identityString);
		output.writeObject(principalReference);
		output.writeObject(proxyReference);
		output.writeObject(serializedUfid);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		identityString = (String) input.readObject();
		principalReference = (WTPrincipalReference) input.readObject();
		proxyReference = (ObjectReference) input.readObject();
		serializedUfid = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(IDENTITY_STRING, identityString);
		output.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
		output.writeObject(PROXY_REFERENCE, proxyReference, ObjectReference.class, true);
		output.setString(SERIALIZED_UFID, serializedUfid);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		identityString = input.getString(IDENTITY_STRING);
		principalReference = (WTPrincipalReference) input.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
		proxyReference = (ObjectReference) input.readObject(PROXY_REFERENCE, proxyReference, ObjectReference.class, true);
		serializedUfid = input.getString(SERIALIZED_UFID);
	}
}
