package wt.shadow;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class ShadowBaseline extends WTObject implements ShadowObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ShadowBaseline.class.getName();

	public static final String OBJECT_REF = "ObjectRef";
	public static final String SHADOW_CLASS = "ShadowClass";
	public static final String UPDATE_COUNT = "UpdateCount";
	public static final String CHECKSUM = "Checksum";
	public static final String SHADOW_CONTEXT = "ShadowContext";
	public static final String SHADOW_TARGET = "ShadowTarget";
	public static final String OBJECT_ROLE = "ObjectRole";

	long objectRef;
	long shadowClass;
	long updateCount;
	long checksum;
	long shadowContext;
	long shadowTarget;
	int objectRole;

	public static ShadowBaseline newShadowBaseline(Long shadowClassId, long objectRef, long updateCount, long shadowContextId,
			long shadowTargetId, ShadowObjectRole role, long checksum) throws WTException {
		ShadowBaseline baseline = new ShadowBaseline();
		baseline.initialize();
		baseline.shadowClass = shadowClassId.longValue();
		baseline.objectRef = objectRef;
		baseline.updateCount = updateCount;
		baseline.shadowContext = shadowContextId;
		baseline.shadowTarget = shadowTargetId;
		baseline.objectRole = role.getVal();
		baseline.checksum = checksum;
		return baseline;
	}

	public long getObjectRef() {
		return objectRef;
	}

	public long getShadowClass() {
		return shadowClass;
	}

	public long getUpdateCount() {
		return updateCount;
	}

	public long getChecksum() {
		return checksum;
	}

	public String getClassType() {
		try {
			return DeltaHelper.getShadowClassIdToNameMap().get(Long.valueOf(shadowClass));
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	public long getID() {
		return objectRef;
	}

	public Long getCheckSum() {
		return Long.valueOf(checksum);
	}

	public long getPrimaryKey() {
		return PersistenceHelper.getObjectIdentifier(this).getId();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeLong(objectRef);
		output.writeLong(shadowClass);
		output.writeLong(updateCount);
		output.writeLong(checksum);
		output.writeLong(shadowContext);
		output.writeLong(shadowTarget);
		output.writeInt(objectRole);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		objectRef = input.readLong();
		shadowClass = input.readLong();
		updateCount = input.readLong();
		checksum = input.readLong();
		shadowContext = input.readLong();
		shadowTarget = input.readLong();
		objectRole = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(OBJECT_REF, objectRef);
		output.setLong(SHADOW_CLASS, shadowClass);
		output.setLong(UPDATE_COUNT, updateCount);
		output.setLong(CHECKSUM, checksum);
		output.setLong(SHADOW_CONTEXT, shadowContext);
		output.setLong(SHADOW_TARGET, shadowTarget);
		output.setInt(OBJECT_ROLE, objectRole);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		objectRef = input.getLong(OBJECT_REF);
		shadowClass = input.getLong(SHADOW_CLASS);
		updateCount = input.getLong(UPDATE_COUNT);
		checksum = input.getLong(CHECKSUM);
		shadowContext = input.getLong(SHADOW_CONTEXT);
		shadowTarget = input.getLong(SHADOW_TARGET);
		objectRole = input.getInt(OBJECT_ROLE);
	}
}
