/*
 * A link whose role A is an EPMCheckpointMaster and whose role B is an EPMCheckpoint iteration;
 * storing the roles is left to ForeignKeyLink. The master may be set publicly, but the iteration
 * only by subclasses or code in this package. Stream serialization writes a version number ahead
 * of the parent's data, and reading accepts only that number. Any other number goes to
 * readOldVersion, which throws. The datastore read and write only delegate to the parent.
 */
package wt.epm.workspaces;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

abstract public class _MasterIteration extends wt.fc.ForeignKeyLink implements java.io.Externalizable {
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	/**
	 * Names the concrete MasterIteration class, so introspection and getType describe that class
	 * rather than this abstract one.
	 */
	static final String CLASSNAME = wt.epm.workspaces.MasterIteration.class.getName();
	public static final String MASTER_ROLE = "master";
	public static final String ITERATION_ROLE = "iteration";
	
	public EPMCheckpointMaster getMaster()
	{
		// Role A is cast to EPMCheckpointMaster; a different object stored in role A makes this
		// throw ClassCastException.
		return (EPMCheckpointMaster)getRoleAObject();
	}
	
	public void setMaster(EPMCheckpointMaster master)
	throws WTPropertyVetoException
	{
		setRoleAObject(master);
	}
	
	public EPMCheckpoint getIteration() {
		// Role B is cast to EPMCheckpoint in the same way.
		return (EPMCheckpoint)getRoleBObject();
	}
	
	protected void setIteration(EPMCheckpoint iteration)
	throws WTPropertyVetoException
	{
		setRoleBObject(iteration);
	}
	
	public String getConceptualClassname() {
		return CLASSNAME;
	}
	
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	
	/**
	 * If introspection fails, the part after the last dot is used, giving "MasterIteration".
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
	
	
	/**
	 * Written ahead of the parent's data and compared on reading; a stream carrying any other
	 * value is rejected.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
	
	
	public void writeExternal(java.io.ObjectOutput output)
	throws java.io.IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		
		super.writeExternal(output);
	}
	
	
	/**
	 * Gives a subclass that overrides writeExternal a way to write ForeignKeyLink's stream form
	 * without the version number.
	 */
	protected void super_writeExternal_MasterIteration(java.io.ObjectOutput output)
	throws java.io.IOException {
		super.writeExternal(output);
	}
	
	
	public void readExternal(java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		// Read first, because writeExternal writes it before the parent's data.
		long readSerialVersionUID = input.readLong();
		
		// Both flags are false here, so the matching reader also reads the parent's data from the
		// stream.
		readVersion((MasterIteration) this, input, readSerialVersionUID, false, false);
	}
	
	protected void super_readExternal_MasterIteration(java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		super.readExternal(input);
	}
	
	
	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc output)
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
		super.writeExternal(output);
		
		
	}
	
	
	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc input)
	throws java.sql.SQLException, wt.pom.DatastoreException {
		
		super.readExternal(input);
		
		
	}
	
	boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readSerialVersionUID, boolean superDone) 
	throws java.io.IOException, java.lang.ClassNotFoundException {
		
		// When superDone is set, the version has been read but the parent's data is not.
		if (!superDone)
		{
			
			super.readExternal(input);
			
		}
		
		// Always returns true once the parent's data, if needed, has been read.
		return true;
	}
	
	protected boolean readVersion(MasterIteration _this, java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean superDone)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// Only an exact match with the local version is read normally.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion2454203546147727912L(input, readSerialVersionUID, superDone);
		} else {
			
			
			boolean oldVersion = readOldVersion(input, readSerialVersionUID, hasVersion, superDone);
			
			// Reached only if readOldVersion is overridden to return; a read through
			// PDSObjectInput then flags the stored blob for rewriting.
			if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return oldVersion;
		}
	}
	
	/**
	 * Lets a subclass call the parent's version dispatch directly, bypassing the version check in
	 * this class.
	 */
	protected boolean super_readVersion_MasterIteration(_MasterIteration _this, java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean superDone)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(_this, input, readSerialVersionUID, hasVersion, superDone);
	}
	
	boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean hasVersion, boolean superDone)
	throws java.io.IOException, java.lang.ClassNotFoundException {
		// The message includes the stream's version and the local version, so a mismatch can be
		// traced.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + readSerialVersionUID + " " + "local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
	
}
