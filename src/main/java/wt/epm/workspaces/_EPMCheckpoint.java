package wt.epm.workspaces;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.Mastered;

abstract public class _EPMCheckpoint extends WTObject implements wt.vc.baseline.Baseline, wt.vc.Iterated, java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	static final String CLASSNAME = EPMCheckpoint.class.getName();

	ObjectReference masterReference;
	IterationInfo iterationInfo;

	public Mastered getMaster() {
		return masterReference == null ? null : (Mastered) masterReference.getObject();
	}

	public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
		setMasterReference(master == null ? null : ObjectReference.newObjectReference(master));
	}

	public ObjectReference getMasterReference() {
		return masterReference;
	}

	public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException {
		this.masterReference = masterReference;
	}

	public IterationInfo getIterationInfo() {
		return iterationInfo;
	}

	public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException {
		this.iterationInfo = iterationInfo;
	}

	public long getBranchIdentifier() {
		return iterationInfo == null ? 0L : iterationInfo.getBranchId();
	}

	public boolean isLatestIteration() {
		return iterationInfo != null && iterationInfo.isLatest();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 7416297390524135283L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(iterationInfo);
		output.writeObject(masterReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		iterationInfo = (IterationInfo) input.readObject();
		masterReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
		output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
		masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
	}
}
