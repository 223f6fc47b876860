/*
 * Type-information object for change issues that carries no state of its own. Stream
 * externalization writes and reads only a version long, and reading throws InvalidClassException
 * when that long differs from EXTERNALIZATION_VERSION_UID. Both database read and write are empty,
 * and toString returns the conceptual class name.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _WTChangeIssueTypeInfo implements ObjectMappable, Externalizable
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.change2.change2Resource";
    static final String CLASSNAME = WTChangeIssueTypeInfo.class.getName();
    /**
     * The only value this class puts into a stream; it carries no other data.
     */
    public final static long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
        public String toString()
	{
		// toString returns the class name and no per-instance data, so two instances print the
		// same.
		return getConceptualClassname();
	}

	


	public String getConceptualClassname(){
            return CLASSNAME;
        }

        public ClassInfo getClassInfo() throws WTIntrospectionException {
            return WTIntrospector.getClassInfo(getConceptualClassname());
        }

	public void writeExternal(ObjectOutput output) throws IOException 
	{
		// Writes just the version; with no fields there is nothing else to store.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		// Reads the version and checks it; for the current version nothing more is read.
		readVersion((WTChangeIssueTypeInfo)this,input, version,false,false);
	}





	/**
	 * No persistent attributes, so nothing is written to the datastore, and the matching read
	 * below does nothing either.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {

	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws SQLException, DatastoreException {

	}
	


	
	boolean readVersion957977401221134810L(ObjectInput input, long version,boolean passThru) throws IOException, ClassNotFoundException 
	{
		// Current version: nothing follows the version long, so it returns true without reading
		// further.
		return true;
	}
	
	protected boolean readVersion(WTChangeIssueTypeInfo thisObj, ObjectInput input, long version,boolean passThru, boolean skipUpdate) throws IOException, ClassNotFoundException 
	{
		boolean updateNeeded = false;
		if(version==EXTERNALIZATION_VERSION_UID)
		{
			// skipUpdate is forwarded but has no effect, because the current-version reader
			// ignores its arguments.
			return readVersion957977401221134810L(input,version,skipUpdate);
		}
		else
		{
			updateNeeded = readOldVersion(input,  version, passThru,skipUpdate);
		}
		if(input instanceof wt.pds.PDSObjectInput)
		{
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return updateNeeded;
	}
	

	
	boolean readOldVersion(ObjectInput input, long version,boolean passThru, boolean skipUpdate) throws IOException, ClassNotFoundException 
	{

		// Reports both the stream and local versions when they differ; the object cannot be read.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    
	}

}
