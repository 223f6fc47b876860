package wt.folder.history;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.folder.Foldered;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Association link with a Foldered object in role A and a LocationChangeRecord in role B. Its
 * externalized form is a long version UID followed by the ForeignKeyLink fields.
 */
abstract public class _ObjectTheLocationChangeRecord extends ForeignKeyLink implements Externalizable
{
	


	static final long serialVersionUID = 1 ;

	/**
	 * The resource for this class.
	 */
	final static String RESOURCE = "wt.folder.history.historyResource";

	/**
	 * The conceptual classname for this class.
	 */
	final static String CLASSNAME = ObjectTheLocationChangeRecord.class.getName() ;

	/**
	 * The string representation of the role object.
	 */
	public final static String OBJECT_ROLE = "object" ;

	/**
	 * The string representation of the role theLocationChangeRecord.
	 */
	public final static String LOCATION_CHANGE_RECORD_ROLE = "theLocationChangeRecord" ;

	/**
	 * UID for serialization
	 */
	public final static long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	public Foldered getObject ()
	{
		return (Foldered)getRoleAObject() ;
	}

	public void setObject (Foldered theObject) throws WTPropertyVetoException
	{
		setRoleAObject(theObject);
	}

	public wt.folder.history.LocationChangeRecord getLocationChangeRecord ()
	{
		return (wt.folder.history.LocationChangeRecord)getRoleBObject() ;
	}

	public void setLocationChangeRecord (wt.folder.history.LocationChangeRecord theLocationChangeRecord) throws WTPropertyVetoException
	{
		setRoleBObject(theLocationChangeRecord);
	}

	public String getConceptualClassname() { return CLASSNAME; }

	public ClassInfo getClassInfo ()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType() {
		try
		{
			return( getClassInfo().getDisplayName() );
		}
		catch (WTIntrospectionException e)
		{
			// If introspection fails, the type is the last dot-separated segment of the class
			// name, e.g. "a.b.ObjectTheLocationChangeRecord" gives
			// "ObjectTheLocationChangeRecord".
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}


	//------------------------------------------------------------
	// Externalizable methods
	//------------------------------------------------------------

	/**
	 * Writes the externalization version followed by the superclass fields.
	 *
	 * @param output output stream
	 * @exception java.io.IOException report a problem writing to the stream
	 **/
	public void writeExternal(ObjectOutput output)
		throws IOException
	{
		// The UID must come first because readExternal reads it to choose the field layout.
		// Changing EXTERNALIZATION_VERSION_UID sends existing streams to readOldVersion.
		output.writeLong(EXTERNALIZATION_VERSION_UID) ;
		super.writeExternal(output);
	}

	/**
	 * Lets subclasses reach the ForeignKeyLink implementation directly, past any override in this
	 * class.
	 */
	protected void super_writeExternal_ObjectTheLocationChangeRecord(ObjectOutput output)
		throws IOException
	{
		super.writeExternal(output);
	}


	/**
	 * Reads the externalization version and then the fields of that version.
	 *
	 * @param input input stream
	 * @exception java.io.IOException
	 * @exception java.lang.ClassNotFoundException
	 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		// A top-level read starts with forceSuper and oldVersion both false.
		readVersion((ObjectTheLocationChangeRecord)this, input, version, false, false);
	}

	protected void super_readExternal_ObjectTheLocationChangeRecord(ObjectInput input)
		throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	/**
	 * Writes the persistable fields to the datastore.
	 *
	 * @param output output store
	 *
	 * @exception java.sql.SQLException An error occurred while writing the objects
	 * @exception wt.pom.DatastoreException a persistence service error occurred
	 **/

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal( output );
	}

	/**
	 * Reads the persistable fields from the datastore.
	 *
	 * @param input Input source.
	 * @exception java.sql.SQLException a JDBC error occurred
	 * @exception wt.pom.DatastoreException a persistence service error occurred
	 */
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal( input);
	}

	
	/**
	 * When forceSuper is true, the superclass fields are treated as already consumed and are not
	 * read again. This class adds no fields of its own to read.
	 */
	boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean forceSuper)
			throws IOException, ClassNotFoundException
		{
		if (!forceSuper) 
			{
				super.readExternal( input);
			}
			
			
		return true ;
	} // End readVersion2454203546147727912L()
	

	protected boolean readVersion(ObjectTheLocationChangeRecord any, ObjectInput input, long version, boolean forceSuper, boolean oldVersion)
			throws IOException, ClassNotFoundException
	{
		if (version == EXTERNALIZATION_VERSION_UID)
		{
			// oldVersion is passed on as forceSuper, so a chained read of an older version does
			// not read the superclass fields a second time.
			return readVersion2454203546147727912L(input, version, oldVersion) ;
		}
		else
		{
			// Any other UID goes to readOldVersion. In this class that always throws, so
			// subclasses override it to accept legacy layouts.
			boolean returnValue = readOldVersion(input, version, forceSuper, oldVersion) ;	
			if (input instanceof PDSObjectInput)
			{ 
				// This is only reached when readOldVersion returns. A blob read from the datastore
				// in an old layout is then flagged to be written back in the current format.
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject(); // Always rewrite this
			} 
			return returnValue ; 		
		}
	}

	/**
	 * Gives subclasses direct access to the superclass version dispatch.
	 */
	protected boolean super_readVersion_ObjectTheLocationChangeRecord(_ObjectTheLocationChangeRecord any, ObjectInput input, long version, boolean forceSuper, boolean oldVersion)
			throws IOException, ClassNotFoundException
	{
		return super.readVersion(any, input, version, forceSuper, oldVersion);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean forceSuper, boolean oldVersion)
			throws IOException, ClassNotFoundException
	{
		// Always fails, and the message reports both the stream UID and the local UID.
		throw new InvalidClassException(CLASSNAME,
												"Local class not compatible:" +
												" stream classdesc externalizationVersionUID=" + version +
												" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	} // End readOldVersion()


}
