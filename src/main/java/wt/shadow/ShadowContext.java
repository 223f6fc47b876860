package wt.shadow;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

public class ShadowContext implements Persistable, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ShadowContext.class.getName();

	public static final String PERSIST_INFO = "thePersistInfo";
	public static final String NAME = "name";
	public static final String SHADOW_TARGET = "shadowTarget";
	public static final String CONTEXT_TYPE = "contextType";

	PersistInfo thePersistInfo = new PersistInfo();
	String name;
	long shadowTarget;
	String contextType;

	public ShadowContext() {
	}

	static ShadowContext newShadowContext(String name, ShadowTarget target, Enum contextType) {
		ShadowContext context = new ShadowContext();
		context.name = name;
		context.shadowTarget = (target == null) ? 0L : PersistenceHelper.getObjectIdentifier(target).getId();
		context.contextType = (contextType == null) ? null : contextType.getClass().getName() + "." + contextType.name();
		return context;
	}

	public PersistInfo getPersistInfo() {
		return thePersistInfo;
	}

	public void setPersistInfo(PersistInfo persistInfo) {
		thePersistInfo = persistInfo;
	}

	public String getIdentity() {
		return PersistenceHelper.isPersistent(this) ? PersistenceHelper.getObjectIdentifier(this).getStringValue() : CLASSNAME;
	}

	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException e) {
			return WTStringUtilities.tail(CLASSNAME, '.');
		}
	}

	public void checkAttributes() throws InvalidAttributeException {
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(CLASSNAME);
	}

	public boolean equals(Object other) {
		return PersistenceHelper.equals(this, other);
	}

	public int hashCode() {
		return PersistenceHelper.hashCode(this);
	}

	public String toString() {
		return name + " (" + getIdentity() + ")";
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(thePersistInfo);
		output.writeObject(name);
		output.writeLong(shadowTarget);
		output.writeObject(contextType);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		thePersistInfo = (PersistInfo) input.readObject();
		name = (String) input.readObject();
		shadowTarget = input.readLong();
		contextType = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		output.writeObject(PERSIST_INFO, thePersistInfo, PersistInfo.class, true);
		output.setString(NAME, name);
		output.setLong(SHADOW_TARGET, shadowTarget);
		output.setString(CONTEXT_TYPE, contextType);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		thePersistInfo = (PersistInfo) input.readObject(PERSIST_INFO, thePersistInfo, PersistInfo.class, true);
		name = input.getString(NAME);
		shadowTarget = input.getLong(SHADOW_TARGET);
		contextType = input.getString(CONTEXT_TYPE);
	}
}
