/*
 * Carries no data of its own: stream externalization writes and checks only a version UID, and the
 * persistence read and write do nothing. toString and getConceptualClassname both return the
 * concrete ChangeRequest2TypeInfo class name, which also keys the introspection lookup in
 * getClassInfo.
 */
package wt.change2;

import java.io.Externalizable;

public abstract class _ChangeRequest2TypeInfo implements wt.fc.ObjectMappable, Externalizable
{
	//
	// Static members
	//
	static final long serialVersionUID = 1L;
	
	static final String RESOURCE = "wt.change2.change2Resource";
	
	static final String CLASSNAME = ChangeRequest2TypeInfo.class.getName();
	

	//
	// Accessors
	//
	public String toString()
	{
		return getConceptualClassname();
	}
	
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

    public wt.introspection.ClassInfo getClassInfo()
			throws wt.introspection.WTIntrospectionException
	{
		return (wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname()));
	}
	
	
	//
	// Externalization
	//
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public void writeExternal( java.io.ObjectOutput output )
			throws java.io.IOException
	{
		// The UID is the entire stream payload; readExternal consumes exactly this one long.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal( java.io.ObjectInput input )
			throws java.io.IOException, ClassNotFoundException
	{
		long version = 0;
		version = input.readLong();
	    readVersion( (ChangeRequest2TypeInfo) this, input, version, false, false );
	}

	//
	// Persistence Version
	//
	public void writeExternal( wt.pds.PersistentStoreIfc output )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
	}

	/**
	 * Restores nothing, matching the empty store method above, so no persistence columns belong to
	 * this class.
	 */
	public void readExternal( wt.pds.PersistentRetrieveIfc input )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
	}

	//
	// Externalization Version Compatibility Read Methods
	//

	boolean readVersion957977401221134810L( java.io.ObjectInput input
		,long localExternalizationVersionUID
		,boolean superReadAlreadyCalled )
			throws java.io.IOException, ClassNotFoundException
	{
		// A matching UID needs no further reads, since nothing beyond it was written.
		return true;
	}

	protected boolean readVersion( ChangeRequest2TypeInfo thisObject
		,java.io.ObjectInput input, long localExternalizationVersionUID 
		,boolean evolving
		,boolean passedSuperRead )
			throws java.io.IOException, ClassNotFoundException
	{
		boolean success = true;
		// Any UID other than the current one goes to readOldVersion, which throws
		// InvalidClassException in this class.
		if ( localExternalizationVersionUID == EXTERNALIZATION_VERSION_UID )
		{
			success = readVersion957977401221134810L( input, localExternalizationVersionUID, passedSuperRead );
		}
		else
		{
			success = readOldVersion( input, localExternalizationVersionUID, evolving, passedSuperRead );
			// An object read in an older format is scheduled to be rewritten
			if( input instanceof wt.pds.PDSObjectInput )
			{
		 		wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return success;
	}

	boolean readOldVersion( java.io.ObjectInput legacyInput
		,long localExternalizationVersionUID
		,boolean evolving
		,boolean superRead )
			throws java.io.IOException, ClassNotFoundException
	{
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
			"stream classdesc externalizationVersionUID=" + localExternalizationVersionUID +
			" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
