/*
 * Defines a foreign-key link whose role B is a ChangeRequest2, read back through getIteration; the
 * two role-name constants label its ends. It adds no fields, so stream and persistence
 * externalization only delegate to ForeignKeyLink, with a version UID written ahead of the stream
 * data so readExternal can reject a stream whose UID differs.
 */
package wt.change2;

import java.io.Externalizable;

public abstract class _ChangeRequest2MasterIteration extends wt.fc.ForeignKeyLink implements Externalizable
{
	//
	// Static members
	//
	static final long serialVersionUID = 1L;
	
	/**
	 * Resource bundle name of the change2 package.
	 */
	static final String RESOURCE = "wt.change2.change2Resource";
	
	/**
	 * Holds the concrete ChangeRequest2MasterIteration name, which keys the introspection lookup
	 * in getClassInfo and the fallback in getType.
	 */
	static final String CLASSNAME = ChangeRequest2MasterIteration.class.getName();
	public static final String MASTER_ROLE = "master";
	public static final String ITERATION_ROLE = "iteration";

	//
	// Roles
	//

    protected void setIteration( wt.change2.ChangeRequest2 value )
			throws wt.util.WTPropertyVetoException
	{
		// Protected, so only the package and subclasses can set the iteration end; the link keeps
		// it as its role B object.
		setRoleBObject( value );
	}


    public ChangeRequest2 getIteration()
    {
        // Casts role B to ChangeRequest2, so a role B object of any other type throws
        // ClassCastException here.
        return (ChangeRequest2) getRoleBObject();
    }

	//
	// Accessors
	//

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

    public wt.introspection.ClassInfo getClassInfo()
			throws wt.introspection.WTIntrospectionException
	{
		return (wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname()));
	}
	
    public String getType()
	{
		String type = null;
		try
		{
	  		type = getClassInfo().getDisplayName();
		}
		catch ( wt.introspection.WTIntrospectionException wie )
		{
			// Used only when introspection throws; WTStringUtilities.tail is applied to the class
			// name with '.'.
			type = wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
		}
		return type;
	}
	
	//
	// Externalization
	//
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public void writeExternal( java.io.ObjectOutput output )
			throws java.io.IOException
	{
		// The UID precedes the superclass data because readExternal reads it first to pick a
		// reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal( output );
	}

	protected void super_writeExternal_ChangeRequest2MasterIteration( java.io.ObjectOutput output ) 
			throws java.io.IOException
	{
		super.writeExternal( output );
	}
	
	public void readExternal( java.io.ObjectInput input )
			throws java.io.IOException, ClassNotFoundException
	{
		long version = 0;
		version = input.readLong();
	    // Both flags false, so the current-version reader also reads the superclass data.
	    readVersion( (ChangeRequest2MasterIteration) this, input, version, false, false );
	}

	protected void super_readExternal_ChangeRequest2MasterIteration( java.io.ObjectInput input )
			throws java.io.IOException, ClassNotFoundException
	{
		super.readExternal( input );
	}

	//
	// Persistence Version
	//
	public void writeExternal( wt.pds.PersistentStoreIfc output )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.writeExternal( output );
	}

	public void readExternal( wt.pds.PersistentRetrieveIfc input )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		super.readExternal( input );
	}

	//
	// Externalization Version Compatibility Read Methods
	//

	boolean readVersion2454203546147727912L( java.io.ObjectInput input
		,long localExternalizationVersionUID
		,boolean superReadAlreadyCalled )
			throws java.io.IOException, ClassNotFoundException
	{
		if ( ! superReadAlreadyCalled )
		{
			super.readExternal( input );
		}
		// Returns true after at most the superclass read, since this class has no fields of its
		// own to restore.
		return true;
	}

	protected boolean readVersion( ChangeRequest2MasterIteration thisObject
		,java.io.ObjectInput input, long localExternalizationVersionUID 
		,boolean evolving
		,boolean passedSuperRead )
			throws java.io.IOException, ClassNotFoundException
	{
		boolean success = true;
		// Only the exact current UID is read; any other goes to readOldVersion, which in this
		// class throws InvalidClassException.
		if ( localExternalizationVersionUID == EXTERNALIZATION_VERSION_UID )
		{
			success = readVersion2454203546147727912L( input, localExternalizationVersionUID, passedSuperRead );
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

	protected boolean super_readVersion_ChangeRequest2MasterIteration( _ChangeRequest2MasterIteration thisObject
		,java.io.ObjectInput input, long localExternalizationVersionUID 
		,boolean evolving
		,boolean passedSuperRead )
			throws java.io.IOException, ClassNotFoundException
	{
		return ( super.readVersion( thisObject, input, localExternalizationVersionUID, evolving, passedSuperRead ) );
	}
	
	boolean readOldVersion( java.io.ObjectInput legacyInput
		,long localExternalizationVersionUID
		,boolean evolving
		,boolean superRead )
			throws java.io.IOException, ClassNotFoundException
	{
		// Rejects every non-current UID, naming both the stream's UID and this class's UID in the
		// message.
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
			"stream classdesc externalizationVersionUID=" + localExternalizationVersionUID +
			" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
