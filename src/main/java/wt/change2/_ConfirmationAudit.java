/*
 * Records one audited change: the principal who made it, when, and the old and new values of an
 * enumerated type. The validators called by the setters accept every value, null included, so the
 * fields are plain holders. Values move through a Java object stream led by a version UID and
 * through named persistence columns; in both channels the enumerated values travel as their string
 * values and are rebuilt with EnumeratedTypeUtil on read, and a stream reader must consume fields
 * in the order writeExternal writes them.
 */
package wt.change2;

import java.io.Externalizable;

public abstract class _ConfirmationAudit implements wt.change2.ChangeAdminAudit, Externalizable
{
	//
	// Static members
	//
	static final long serialVersionUID = 1L;
	
	/**
	 * Resource bundle name of the change2 package.
	 */
	static final String RESOURCE = "wt.change2.change2Resource";
	
	static final String CLASSNAME = ConfirmationAudit.class.getName();
	

	/**
	 * Principal who made the change; it is persisted as a typed object under "user" rather than as
	 * a string column.
	 */
	wt.org.WTPrincipalReference user;

	public  wt.org.WTPrincipalReference getUser()
	{
		return user;
	}

	public  void setUser(wt.org.WTPrincipalReference value)
			throws wt.util.WTPropertyVetoException
	{
		userValidate( value );
		this.user = value;
	}
	
	/**
	 * Empty, so setUser accepts any value including null; the other three validators below are
	 * empty as well.
	 */
	void userValidate(wt.org.WTPrincipalReference value)
			throws wt.util.WTPropertyVetoException
	{
	}
	
	java.sql.Timestamp changeDate;

	public java.sql.Timestamp getChangeDate()
	{
		return changeDate;
	}

	public void setChangeDate(java.sql.Timestamp value)
			throws wt.util.WTPropertyVetoException
	{
		changeDateValidate( value );
		this.changeDate = value;
	}
	
	void changeDateValidate(java.sql.Timestamp value)
			throws wt.util.WTPropertyVetoException
	{
	}
	
	wt.fc.EnumeratedType oldValue;

	public wt.fc.EnumeratedType getOldValue()
	{
		return oldValue;
	}

	public void setOldValue( wt.fc.EnumeratedType value )
			throws wt.util.WTPropertyVetoException
	{
		oldValueValidate( value );
		this.oldValue = value;
	}
	
	/**
	 * No check, so any EnumeratedType or null is stored as given.
	 */
	void oldValueValidate( wt.fc.EnumeratedType value )
			throws wt.util.WTPropertyVetoException
	{
	}
	
	wt.fc.EnumeratedType newValue;

	public wt.fc.EnumeratedType getNewValue()
	{
		return newValue;
	}

	public void setNewValue( wt.fc.EnumeratedType value )
			throws wt.util.WTPropertyVetoException
	{
		newValueValidate( value );
		this.newValue = value;
	}
	
	void newValueValidate( wt.fc.EnumeratedType value )
			throws wt.util.WTPropertyVetoException
	{
	}
	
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
	public static final long EXTERNALIZATION_VERSION_UID = -6286248319226478829L;

	public void writeExternal( java.io.ObjectOutput output )
			throws java.io.IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// Stream order is changeDate, newValue, oldValue, user, which differs from declaration
		// order; the current-version reader must read in exactly this order.
		output.writeObject(this.changeDate );
		// Persist EnumeratedType instances as Strings
		output.writeObject(( this.newValue == null ) ? null : this.newValue.getStringValue()); 
		// A null field is written as a null object rather than skipped, which keeps the four-slot
		// layout the reader expects.
		output.writeObject(( this.oldValue == null ) ? null : this.oldValue.getStringValue()); 
		output.writeObject(this.user );
	}

	public void readExternal( java.io.ObjectInput input )
			throws java.io.IOException, ClassNotFoundException
	{
		long version = 0;
		version = input.readLong();
	    // Dispatches on the leading UID; there is no superclass stream data to read, since this
	    // class extends Object directly.
	    readVersion( (ConfirmationAudit) this, input, version, false, false );
	}

	//
	// Persistence Version
	//
	public void writeExternal( wt.pds.PersistentStoreIfc output )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// Columns mirror the stream: a timestamp, two strings for the enumerated values, and the
		// principal reference written as a typed object.
		output.setTimestamp("changeDate", this.changeDate);
		output.setString("newValue", ( this.newValue == null ) ? null : this.newValue.getStringValue());
		output.setString("oldValue", ( this.oldValue == null ) ? null : this.oldValue.getStringValue());
		output.writeObject("user", this.user, wt.org.WTPrincipalReference.class, false);
	}

	public void readExternal( wt.pds.PersistentRetrieveIfc input )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		this.changeDate = input.getTimestamp("changeDate"); 
		// Rebuilds each enumerated value from its stored string with
		// EnumeratedTypeUtil.toEnumeratedType, the inverse of getStringValue used when storing.
		this.newValue = wt.fc.EnumeratedTypeUtil.toEnumeratedType( input.getString("newValue")); 
		this.oldValue = wt.fc.EnumeratedTypeUtil.toEnumeratedType( input.getString("oldValue")); 
		this.user = (wt.org.WTPrincipalReference) input.readObject("user", this.user, wt.org.WTPrincipalReference.class, false);
	}

	//
	// Externalization Version Compatibility Read Methods
	//

	boolean readVersion_6286248319226478829L( java.io.ObjectInput input
		,long localExternalizationVersionUID
		,boolean superReadAlreadyCalled )
			throws java.io.IOException, ClassNotFoundException
	{
		// No superclass read even when superReadAlreadyCalled is false, because this class extends
		// Object directly.
		this.changeDate = (java.sql.Timestamp) input.readObject();
		// Persisted EnumeratedType instances as Strings
		this.newValue = wt.fc.EnumeratedTypeUtil.toEnumeratedType( (String) input.readObject() );
		// Persisted EnumeratedType instances as Strings
		this.oldValue = wt.fc.EnumeratedTypeUtil.toEnumeratedType( (String) input.readObject() );
		this.user = (wt.org.WTPrincipalReference) input.readObject();
		return true;
	}

	protected boolean readVersion( ConfirmationAudit thisObject
		,java.io.ObjectInput input, long localExternalizationVersionUID 
		,boolean evolving
		,boolean passedSuperRead )
			throws java.io.IOException, ClassNotFoundException
	{
		boolean success = true;
		// Only the current UID is accepted; any other goes to readOldVersion, which throws
		// InvalidClassException in this class.
		if ( localExternalizationVersionUID == EXTERNALIZATION_VERSION_UID )
		{
			success = readVersion_6286248319226478829L( input, localExternalizationVersionUID, passedSuperRead );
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
		// The message names both the stream's UID and this class's UID.
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
			"stream classdesc externalizationVersionUID=" + localExternalizationVersionUID +
			" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
