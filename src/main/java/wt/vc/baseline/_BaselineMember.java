package wt.vc.baseline;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _BaselineMember extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.vc.baseline.baselineResource";
	static final String CLASSNAME = BaselineMember.class.getName();

	public static final String BASELINE_ROLE = "theBaseline";
	public static final String BASELINEABLE_ROLE = "theBaselineable";
	public static final String THE_BASELINEABLE = BASELINEABLE_ROLE;

	public Baseline getBaseline() {
		return (Baseline) getRoleAObject();
	}

	public void setBaseline(Baseline baseline) throws WTPropertyVetoException {
		setRoleAObject(baseline);
	}

	public Baselineable getBaselineable() {
		return (Baselineable) getRoleBObject();
	}

	public void setBaselineable(Baselineable baselineable) throws WTPropertyVetoException {
		setRoleBObject(baselineable);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 4203398217457470651L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}
}
