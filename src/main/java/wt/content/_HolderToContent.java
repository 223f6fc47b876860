package wt.content;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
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
*
* The _HolderToContent object represents a relationship between a
* ContentHolder and a ContentItem.
**/
public abstract class _HolderToContent extends ObjectToObjectLink implements Externalizable{	
	static final long serialVersionUID = 1;
	/**
	*	Resource table
	**/
	static final String RESOURCE = "wt.content.contentResource";

	/**
	*	Class name ( Used by getConceptualClassname
	**/
	static final String CLASSNAME = HolderToContent.class.getName();

	public static final String	CONTENT_HOLDER_ROLE = "theContentHolder";
	public static final String	CONTENT_ITEM_ROLE = "theContentItem";
	/**
	 * Uniquely identifies the serialized form of this object.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2538346186404157511L;


	/**
	 * The content holder is stored as role A of the link.
	 */
	public ContentHolder getContentHolder()
	{
		return (ContentHolder)getRoleAObject();

	}
	public void setContentHolder(ContentHolder roleA) throws WTPropertyVetoException
	 {
		setRoleAObject(roleA);
	}
	/**
	 * The content item is stored as role B of the link.
	 */
	public ContentItem getContentItem()
	{
		return (ContentItem)getRoleBObject();

	}
	public void setContentItem(ContentItem roleB) throws WTPropertyVetoException
	 {
		setRoleBObject(roleB);
	}


	//============================================================

	/**
	*	Returns the Class name for this class
	*
	**/
	public String getConceptualClassname() 	
	{
		return CLASSNAME;
	}

	/**
	*	Returns the ClassInfo object for this class.
	*
	**/
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}

	/**
	*	Returns the display name for this class
	*
	**/
	public String getType()
	{	
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch(WTIntrospectionException wtie) {}		

		//Return the tail of the Class Name as default
		return WTStringUtilities.tail( getConceptualClassname(), '.');
	}

	//============================================================
	//
	// Externalization support
	//
	//============================================================	

	/**
	 * Supports externalization. It should not be called directly.
	 */
	public void writeExternal( ObjectOutput output ) throws IOException
	{
		// The version must be written before the superclass data, because readExternal reads it
		// first to choose the layout.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal(output);
	}
	
	/**
	 * Supports externalization. It should not be called directly.
	 */
	protected void super_writeExternal_HolderToContent( ObjectOutput output )
	throws IOException
	{
		super.writeExternal( output );
	}
	
	/**
	 * Supports externalization. It should not be called directly.
	 */
	public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion( (HolderToContent) this, input, version, false, false );
	} 	
	/**
	 * Supports externalization. It should not be called directly.
	 */
	protected void super_readExternal_HolderToContent( ObjectInput input )
	throws IOException, ClassNotFoundException
	{
		super.readExternal( input );
	}

	/**
	     * Writes this link to the persistent store. It should not be called directly.
	     */
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
	{
		super.writeExternal(store);
	}

	/**
	     * Reads this link from the persistent store. It should not be called directly.
	     */
	public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException
	{
		super.readExternal(store);
	}

	/**
	 * Supports externalization. It should not be called directly.
	 */
	boolean readVersion2538346186404157511L( ObjectInput input, long original_version, boolean skip_super )
	throws IOException, ClassNotFoundException
	{
		// When skip_super is true, the caller has already read or will read the superclass fields
		// itself.
		if( !skip_super )
		{
			super.readExternal( input );
		}
		return true;
	}
	/**
	 * Supports externalization. It should not be called directly.
	 */
	protected boolean readVersion( HolderToContent this_object, ObjectInput input, long version, boolean force, boolean skip_super )
	throws IOException, ClassNotFoundException
	{
		boolean has_evolved = false;
		// A matching version reads the current layout. Any other version is passed to
		// readOldVersion.
		if( version == EXTERNALIZATION_VERSION_UID )
		{
			has_evolved = readVersion2538346186404157511L( input, version, skip_super );
		} else
		if( version == EXTERNALIZATION_VERSION_UID )
		{
			has_evolved = ((HolderToContent) this).readVersion2538346186404157511L( input, version, skip_super );
		} else
		{
			has_evolved = readOldVersion( input, version, force, skip_super );
			if( input instanceof PDSObjectInput )
			{
				// Only reached if readOldVersion returns. It asks for an evolved object read from
				// the persistent store to be rewritten in the current layout.
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return has_evolved;
	} 	
	/**
	* Supports externalization. It should not be called directly.
	*/
	protected boolean super_readVersion_HolderToContent( _HolderToContent this_object, ObjectInput input, long version, boolean force, boolean skip_super )
	throws IOException, ClassNotFoundException
	{
		return super.readVersion( this_object, input, version, force, skip_super );
	}

	/**
	 * Reads serial versions of this Externalizable class which have been superseded. It should not be called directly.
	 */
	boolean readOldVersion( ObjectInput input, long version, boolean force, boolean skip_super )
	throws IOException, ClassNotFoundException
	{

	// No superseded versions are supported, so every unknown version fails here.
	throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );

	}

}
