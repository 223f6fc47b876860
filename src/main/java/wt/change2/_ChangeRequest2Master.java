/*
 * Holds the name, number, series and federation info of a change-request master, checks each value
 * before storing it, and moves those values through two channels: Java object streams and named
 * persistence-store columns. Each setter calls its validator first, so a vetoed value leaves the
 * field unchanged; the name and number validators also refuse edits when IdentityHelper reports
 * the identity unchangeable. Length limits are read once from introspection metadata into static
 * fields shared by every instance. Stream reads start with a version UID and dispatch through
 * readVersion, which must consume fields in exactly the order writeExternal wrote them.
 */
package wt.change2;

import java.io.Externalizable;
import wt.fc.fcResource;
import wt.introspection.introspectionResource;

public abstract class _ChangeRequest2Master extends wt.fc.WTObject implements wt.vc.Mastered, wt.ufid.Federatable, Externalizable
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
	 * Names the concrete ChangeRequest2Master subclass, not this base class, so introspection
	 * lookups, getType and the veto messages use the subclass's metadata.
	 */
	static final String CLASSNAME = ChangeRequest2Master.class.getName();

	/**
	 * The attribute name for the name field.
	 */
	public static final String NAME = "name";

    /**
     * Cached maximum stored length for name. -1 means not yet loaded, and any value below 1 makes
     * the next nameValidate look it up again; being static, one lookup serves all instances.
     */
    static int NAME_UPPER_LIMIT = -1;

    /**
	 * The attribute name for the number field.
	 */
	public static final String NUMBER = "number";

    static int NUMBER_UPPER_LIMIT = -1;

    /**
     * Same lazy cache for series, filled by seriesValidate; series has no public attribute-name
     * constant and is named by the literal "series" throughout.
     */
    static int SERIES_UPPER_LIMIT = -1;

	//
	// Fields
	//

	String name;

	public String getName()
	{
		return name;
	}

	/**
	 * Runs nameValidate before assigning, so a vetoed value throws WTPropertyVetoException and the
	 * previous name stays.
	 */
	public void setName( String value )
			throws wt.util.WTPropertyVetoException
	{
		nameValidate( value );
		this.name = value;
	}
	
	/**
	 * Checks run in a fixed order: unchangeable identity, then empty, then length, so an
	 * unchangeable object reports IDENTITY_NOT_CHANGEABLE even for a blank value. Each veto
	 * carries a PropertyChangeEvent holding the current and the proposed name.
	 */
	void nameValidate( String value )
			throws wt.util.WTPropertyVetoException
	{
		if ( ! wt.fc.IdentityHelper.isChangeable(this) )
		{
            throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
				fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, NAME ) }, new java.beans.PropertyChangeEvent( this, NAME, this.name, value ) );
		}
		// Whitespace-only text counts as empty: "   " trims to length 0 and is vetoed with
		// NULL_VALUE, while " a " passes and is stored untrimmed.
		if (value == null || value.trim().length() == 0)
		{
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
					fcResource.NULL_VALUE, new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, NAME)}, new java.beans.PropertyChangeEvent(this, NAME, this.name, value));
		}
		
		if ( value != null )
		{
			if ( NAME_UPPER_LIMIT < 1 )
			{
				try
				{
					// Reads UpperLimit from the name property descriptor; only a
					// WTIntrospectionException falls back to 256, and other failures propagate to
					// the caller.
					wt.introspection.ClassInfo ci = wt.introspection.WTIntrospector.getClassInfo( CLASSNAME );
					java.beans.PropertyDescriptor pd = ci.getPropertyDescriptor( NAME );
					NAME_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
				}
				catch (wt.introspection.WTIntrospectionException wtie)
				{
					NAME_UPPER_LIMIT = 256;
				}
			}
			// checkStoredLength decides whether the value fits NAME_UPPER_LIMIT. The limit shown
			// in the veto is the smaller of that limit and DB_MAX_SQL_STRING_SIZE /
			// DB_MAX_BYTES_PER_CHAR, e.g. a limit of 256 with a quotient of 1000 shows 256.
			if ( value != null && ( ! wt.fc.PersistenceHelper.checkStoredLength(value.toString(), NAME_UPPER_LIMIT, true) ) )
			{
                throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
					introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, NAME ), 
                                           String.valueOf( Math.min( NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR )) }, 
                                           new java.beans.PropertyChangeEvent( this, NAME, this.name, value ) );
			}
		}
	}
	
	String number;

	public String getNumber()
	{
		return number;
	}

	public void setNumber( String value )
			throws wt.util.WTPropertyVetoException
	{
		numberValidate( value );
		// Validation sees the raw string but the stored value is uppercased with the default
		// locale, e.g. "ecr-7" is length-checked as given and stored as "ECR-7".
		this.number = ( value != null ) ? value.toUpperCase() : null;
	}
	
	/**
	 * Mirrors nameValidate for number, with the same check order and a fallback limit of 32 when
	 * introspection fails.
	 */
	void numberValidate( String value )
			throws wt.util.WTPropertyVetoException
	{
		if ( ! wt.fc.IdentityHelper.isChangeable(this) )
		{
            throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", 
				fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, NUMBER ) }, new java.beans.PropertyChangeEvent( this, NUMBER, this.number, value ) );
        }
		if (value == null || value.trim().length() == 0)
		{
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
					fcResource.NULL_VALUE, new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, NUMBER)}, new java.beans.PropertyChangeEvent(this, NUMBER, this.number, value));
		}
		if ( value != null )
		{
			if ( NUMBER_UPPER_LIMIT < 1 )
			{
				try
				{
					wt.introspection.ClassInfo ci = wt.introspection.WTIntrospector.getClassInfo( CLASSNAME );
					java.beans.PropertyDescriptor pd = ci.getPropertyDescriptor( NUMBER );
					NUMBER_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
				}
				catch (wt.introspection.WTIntrospectionException wtie)
				{
					NUMBER_UPPER_LIMIT = 32;
				}
			}
			if ( value != null && ( ! wt.fc.PersistenceHelper.checkStoredLength(value.toString(), NUMBER_UPPER_LIMIT, true) ) )
			{
                throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
					introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, NUMBER ), 
                                           String.valueOf( Math.min( NUMBER_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR )) }, 
                                           new java.beans.PropertyChangeEvent( this, NUMBER, this.number, value ) );
			}
		}
	}
	
	String series;

	public String getSeries()
	{
		return series;
	}

	public void setSeries( String value )
			throws wt.util.WTPropertyVetoException
	{
		seriesValidate( value );
		this.series = value;
	}
	
	/**
	 * Series skips the changeability and empty checks, so null and blank values are accepted; only
	 * a non-null value is length-checked against SERIES_UPPER_LIMIT, which falls back to 200.
	 */
	void seriesValidate( String value )
			throws wt.util.WTPropertyVetoException
	{
		if ( SERIES_UPPER_LIMIT < 1 )
		{
			try
			{
				wt.introspection.ClassInfo ci = wt.introspection.WTIntrospector.getClassInfo( CLASSNAME );
				java.beans.PropertyDescriptor pd = ci.getPropertyDescriptor( "series" );
				SERIES_UPPER_LIMIT = ((Integer)pd.getValue("UpperLimit")).intValue();
			}
			catch (wt.introspection.WTIntrospectionException wtie)
			{
				SERIES_UPPER_LIMIT = 200;
			}
		}
		if ( value != null && ( ! wt.fc.PersistenceHelper.checkStoredLength(value.toString(), SERIES_UPPER_LIMIT, true) ) )
		{
            throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", 
				introspectionResource.UPPER_LIMIT, new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "series" ), 
                                           String.valueOf( Math.min( SERIES_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR )) }, 
                                           new java.beans.PropertyChangeEvent( this, "series", this.series, value ) );
        }
	}
	
	wt.ufid.FederatableInfo federatableInfo;

	public wt.ufid.FederatableInfo getFederatableInfo()
	{
		return federatableInfo;
	}

	public void setFederatableInfo( wt.ufid.FederatableInfo value )
			throws wt.util.WTPropertyVetoException
	{
		federatableInfoValidate( value );
		this.federatableInfo = value;
	}
	
	/**
	 * Vetoes only null; any non-null FederatableInfo is accepted with no further checks.
	 */
	void federatableInfoValidate( wt.ufid.FederatableInfo value )
			throws wt.util.WTPropertyVetoException
	{
		if ( value == null )
		{
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
					fcResource.NULL_VALUE, new Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo")}, new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, value));
		}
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
	
    /**
     * Prefers the introspected display name; if introspection throws, falls back to
     * WTStringUtilities.tail applied to the conceptual class name with '.'.
     */
    public String getType()
	{
		String type = null;
		try
		{
	  		type = getClassInfo().getDisplayName();
		}
		catch ( wt.introspection.WTIntrospectionException wie )
		{
			type = wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
		}
		return type;
	}
	
	//
	// Externalization
	//
	public static final long EXTERNALIZATION_VERSION_UID = 2917920637908416552L;

	/**
	 * Stream layout: version UID, superclass data, name, number, series, then federatableInfo
	 * unless the stream is a PDSObjectOutput. The UID must come first because readExternal reads
	 * it before anything else to choose a reader.
	 */
	public void writeExternal( java.io.ObjectOutput output )
			throws java.io.IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal( output );
		output.writeObject(this.name );
		output.writeObject(this.number );
		output.writeObject(this.series );
		// federatableInfo is not written to PDS output streams
		if ( ! ( output instanceof wt.pds.PDSObjectOutput ) ) 
		{		
			output.writeObject(this.federatableInfo );
		}
	}

	/**
	 * Gives subclasses direct access to the superclass writer, which writes neither this class's
	 * UID nor its fields.
	 */
	protected void super_writeExternal_ChangeRequest2Master( java.io.ObjectOutput output ) 
			throws java.io.IOException
	{
		super.writeExternal( output );
	}
	
	public void readExternal( java.io.ObjectInput input )
			throws java.io.IOException, ClassNotFoundException
	{
		long version = 0;
		version = input.readLong();
	    // Passes false for both evolving and passedSuperRead, so the current-version reader reads
	    // the superclass data itself.
	    readVersion( (ChangeRequest2Master) this, input, version, false, false );
	}

	protected void super_readExternal_ChangeRequest2Master( java.io.ObjectInput input )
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
		// Stores name, number and series as named string columns after the superclass columns;
		// federatableInfo gets no column here.
		super.writeExternal( output );
		output.setString(NAME, this.name);
		output.setString(NUMBER, this.number);
		output.setString("series", this.series);
	}

	public void readExternal( wt.pds.PersistentRetrieveIfc input )
			throws java.sql.SQLException, wt.pom.DatastoreException
	{
		// Assigns the stored strings directly, bypassing the validators, so values loaded here are
		// neither length-checked nor uppercased.
		super.readExternal( input );
		this.name = input.getString(NAME); 
		this.number = input.getString(NUMBER); 
		this.series = input.getString("series"); 
	}

	//
	// Externalization Version Compatibility Read Methods
	//

	boolean readVersion2917920637908416552L( java.io.ObjectInput input
		,long localExternalizationVersionUID
		,boolean superReadAlreadyCalled )
			throws java.io.IOException, ClassNotFoundException
	{
		// When a caller has already consumed the superclass data, skipping this read keeps the
		// stream aligned with the field reads that follow.
		if ( ! superReadAlreadyCalled )
		{
			super.readExternal( input );
		}
		this.name = (String) input.readObject();
		this.number = (String) input.readObject();
		this.series = (String) input.readObject();
		// federatableInfo is not present in PDS input streams
		if ( ! ( input instanceof wt.pds.PDSObjectInput ) ) 
		{
			this.federatableInfo = (wt.ufid.FederatableInfo) input.readObject();
		}
		return true;
	}

	/**
	 * Compares the UID read from the stream with EXTERNALIZATION_VERSION_UID; an exact match reads
	 * the current layout, and any other UID goes to readOldVersion.
	 */
	protected boolean readVersion( ChangeRequest2Master thisObject
		,java.io.ObjectInput input, long localExternalizationVersionUID 
		,boolean evolving
		,boolean passedSuperRead )
			throws java.io.IOException, ClassNotFoundException
	{
		boolean success = true;
		if ( localExternalizationVersionUID == EXTERNALIZATION_VERSION_UID )
		{
			success = readVersion2917920637908416552L( input, localExternalizationVersionUID, passedSuperRead );
		}
		else
		{
			success = readOldVersion( input, localExternalizationVersionUID, evolving, passedSuperRead );
			// An object read in an older format is scheduled to be rewritten
			if( input instanceof wt.pds.PDSObjectInput )
			{
		 		// Reached only if readOldVersion returns normally and the input is a
		 		// PDSObjectInput.
		 		wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return success;
	}

	protected boolean super_readVersion_ChangeRequest2Master( _ChangeRequest2Master thisObject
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
		// Every UID other than the current one is rejected with InvalidClassException naming both
		// UIDs, so this class reads no other stream layout.
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible: " +
			"stream classdesc externalizationVersionUID=" + localExternalizationVersionUID +
			" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
