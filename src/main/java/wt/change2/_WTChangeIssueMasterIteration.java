/*
 * Links a change-issue master to one WTChangeIssue iteration and adds no fields beyond what
 * ForeignKeyLink holds. The iteration is kept as the link's role B object and is read and written
 * through the inherited role accessors. Externalization in both forms only wraps the superclass
 * state, and in stream form a version long comes first; readExternal checks that long and rejects
 * any value other than EXTERNALIZATION_VERSION_UID.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WTChangeIssueMasterIteration extends wt.fc.ForeignKeyLink implements Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.change2.change2Resource";
    static final String CLASSNAME = WTChangeIssueMasterIteration.class.getName();
    /**
     * Role names for the two ends of the link; the iteration end maps to role B through
     * getIteration and setIteration.
     */
    public static final String MASTER_ROLE = "master";
    public static final String ITERATION_ROLE = "iteration";
    /**
     * Written before the superclass state and checked on read; a different stream value ends in
     * InvalidClassException.
     */
    public final static long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
        public WTChangeIssue getIteration()
	{
		// Casts the role B object, so a role B object that is not a WTChangeIssue causes a
		// ClassCastException here.
		return (WTChangeIssue)getRoleBObject();
	}

	

	protected void setIteration( WTChangeIssue _iteration ) throws wt.util.WTPropertyVetoException 
	{
		// Protected, so only this class hierarchy or the package can replace the iteration; any
		// veto from setRoleBObject propagates.
		setRoleBObject(_iteration);
	}


	


	public String getConceptualClassname(){
            return CLASSNAME;
        }

        public ClassInfo getClassInfo() throws WTIntrospectionException {
            return WTIntrospector.getClassInfo(getConceptualClassname());
        }

        public String getType() {
            try {
                return getClassInfo().getDisplayName();
            } catch (WTIntrospectionException e) {
                // When introspection fails, the type falls back to WTStringUtilities.tail on the
                // conceptual class name with '.' as the separator.
                return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
            }
        }
	public void writeExternal(ObjectOutput output) throws IOException 
	{
		// The version precedes the superclass state, and readExternal reads them in that same
		// order.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	protected void super_writeExternal_WTChangeIssueMasterIteration(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		// passThru and skipUpdate are false, so for the current version the superclass state is
		// then read from the stream.
		readVersion((WTChangeIssueMasterIteration)this,input, version,false,false);
	}

	protected void super_readExternal_WTChangeIssueMasterIteration(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}





	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}
	

	
	boolean readVersion2454203546147727912L(ObjectInput input, long version,boolean passThru) throws IOException, ClassNotFoundException 
	{
		// With passThru true the superclass state is not read here and is left to the caller; no
		// fields of this class follow it in the stream.
		if(!passThru)
		{
			super.readExternal(input);
		}
		return true;
	}
	
	protected boolean readVersion(WTChangeIssueMasterIteration thisObj, ObjectInput input, long version,boolean passThru, boolean skipUpdate) throws IOException, ClassNotFoundException 
	{
		boolean updateNeeded = false;
		if(version==EXTERNALIZATION_VERSION_UID)
		{
			return readVersion2454203546147727912L(input,version,skipUpdate);
		}
		else
		{
			// An unknown version goes to readOldVersion, which always throws
			// InvalidClassException.
			updateNeeded = readOldVersion(input,  version, passThru,skipUpdate);
		}
		if(input instanceof wt.pds.PDSObjectInput)
		{
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return updateNeeded;
	}
	
    protected boolean super_readVersion_WTChangeIssueMasterIteration(_WTChangeIssueMasterIteration thisObj,ObjectInput input,  long version , boolean passThru ,boolean saveEvolvableBlob)  throws java.io.IOException, ClassNotFoundException 
	{
		return super.readVersion(thisObj,input,  version , passThru,saveEvolvableBlob);
	}
		
		
    boolean readOldVersion(ObjectInput input, long version,boolean passThru, boolean skipUpdate) throws IOException, ClassNotFoundException 
	{

		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    
	}

}
