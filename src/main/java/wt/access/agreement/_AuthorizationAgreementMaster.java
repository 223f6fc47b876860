package wt.access.agreement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.UniquelyIdentified;
import wt.fc.fcResource;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

/**
 * Master holding the identity fields name and number, the container reference and the attribute
 * container. Name, number and container changes are vetoed once IdentityHelper reports the
 * identity as not changeable.
 */
public abstract  class _AuthorizationAgreementMaster extends Master implements Mastered,IBAHolder,UniquelyIdentified,WTContainedIdentified,Externalizable {
     static final long serialVersionUID = 1L;
     static final String RESOURCE = "wt.access.agreement.agreementResource";
     static final String CLASSNAME = AuthorizationAgreementMaster.class.getName(  );

   /**
     * Identifier property that names the master.
     */

    public final static String NAME = "name";
  /**
     * Upper limit of name. This value is obtained from introspection.
     **/


    static int NAME_UPPER_LIMIT = -1;

    /**
     * Name
     */
    String name;


	/**
	 * Get the value of name.
	 * @return value of name
	 */
    public String getName() {
      return name;
    }

	/**
	 * Set the value of name.
	 * @param v  value to set into name
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
    public void setName( String v ) throws wt.util.WTPropertyVetoException {
        nameValidate( v );
        this.name = v;
    }

	/**
	 * Validate the value of name.
	 * @param v  value to set into name
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
    void nameValidate( String v ) throws wt.util.WTPropertyVetoException {
        // The changeability check runs before the content checks. Once identity is frozen, any new
        // value is vetoed, even the current one.
        if ( !IdentityHelper.isChangeable( this ) )
        throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "name" ) },
                new PropertyChangeEvent( this, "name",
                this.name, v ) );

        // Rejects null, empty and whitespace-only values, for example "  ".
        if ( v == null ||  v.trim().length() == 0 )
         throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "name" ) },
                new PropertyChangeEvent( this, "name",
                this.name, v ) );

        // The limit is loaded from introspection on first use and cached in a static field, with
        // -1 meaning not yet loaded. Only WTIntrospectionException falls back to the default of
        // 160. Other failures in this lookup propagate to the caller.
        if ( NAME_UPPER_LIMIT < 1 ) {
            try {
                ClassInfo ci = WTIntrospector.getClassInfo( CLASSNAME );
                PropertyDescriptor pd =
                ci.getPropertyDescriptor( "name" );
                NAME_UPPER_LIMIT = ( ( Integer )
                pd.getValue( "UpperLimit" ) ).intValue();
            } catch ( WTIntrospectionException wtie ) {
                // set default if introspection fails
                NAME_UPPER_LIMIT = 160;
            }
        }

        // The length is checked by PersistenceHelper.checkStoredLength. The message reports the
        // smaller of the limit and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. For example, if
        // those constants were 4000 and 4, the reported maximum would be min(160, 1000) = 160.
        if (  v != null &&  !PersistenceHelper.checkStoredLength( v.toString(), ( int ) NAME_UPPER_LIMIT, true ) )
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "name" ), String.valueOf(  (int)  Math.min (NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                 },
                new PropertyChangeEvent( this, "name",
                this.name, v ) );

    }
    public final static String NUMBER = "number";
  /**
     * Upper limit of number. This value is obtained from introspection.
     **/


    static int NUMBER_UPPER_LIMIT = -1;

    /**
     * Number
     */
    String number;


	/**
	 * Get the value of number.
	 * @return value of number
	 */
    public String getNumber() {
      return number;
    }

	/**
	 * Set the value of number.
	 * @param v  value to set into number
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
    public void setNumber( String v ) throws wt.util.WTPropertyVetoException {
        numberValidate( v );
        // The stored number is upper-cased with the default locale, so "ab-12" is kept as "AB-12".
        // Validation ran on the text before conversion.
        this.number = (v != null ? v.toUpperCase() :null);
    }

	/**
	 * Validate the value of number.
	 * @param v  value to set into number
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
    void numberValidate( String v ) throws wt.util.WTPropertyVetoException {
        if ( !IdentityHelper.isChangeable( this ) )
        throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "number" ) },
                new PropertyChangeEvent( this, "number",
                this.number, v ) );

        if ( v == null ||  v.trim().length() == 0 )
         throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "number" ) },
                new PropertyChangeEvent( this, "number",
                this.number, v ) );

        // Same lazy caching as the name limit, with a default of 32 when introspection fails.
        if ( NUMBER_UPPER_LIMIT < 1 ) {
            try {
                ClassInfo ci = WTIntrospector.getClassInfo( CLASSNAME );
                PropertyDescriptor pd =
                ci.getPropertyDescriptor( "number" );
                NUMBER_UPPER_LIMIT = ( ( Integer )
                pd.getValue( "UpperLimit" ) ).intValue();
            } catch ( WTIntrospectionException wtie ) {
                // set default if introspection fails
                NUMBER_UPPER_LIMIT = 32;
            }
        }

        if (  v != null &&  !PersistenceHelper.checkStoredLength( v.toString(), ( int ) NUMBER_UPPER_LIMIT, true ) )
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "number" ), String.valueOf(  (int)  Math.min (NUMBER_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                 },
                new PropertyChangeEvent( this, "number",
                this.number, v ) );

    }

        /**
         * The attribute container is not validated. It is not written to database columns and is
         * written only to streams that are not PDS streams.
         */
        AttributeContainer theAttributeContainer;

	/**
	 * Get the value of the attributeContainer role.
	 * @return value of the role.
	 */
	public AttributeContainer getAttributeContainer()
	{
		return theAttributeContainer;
	}
	/**
	 * Set the value of the attributeContainer role.
	 * @param v  value to set into the role
	 */
	public void setAttributeContainer( AttributeContainer v )
	{
		this.theAttributeContainer =  v;
    	}


	WTContainerRef containerReference;

	/**
	 * Get the container for the contained object.
	 * @return the container for the contained object
	 */
     public WTContainer getContainer( ) {
         // Returns null when no reference is set. The result is cast to WTContainer.
         return ( containerReference != null ? ( WTContainer )
	   containerReference.getObject() : null );
     }

    /**
     * Returns the container reference of the contained object.
     *
     * @return the container reference of this object or null
     */
	public WTContainerRef getContainerReference()
	{
		return containerReference;
	}

	/**
	 * Sets the WTContainer that contains the WTContainedIdentified.
	 */
	public void setContainer( WTContainer containerValue ) throws WTPropertyVetoException, WTException {
		// A null container becomes a null reference, which containerReferenceValidate rejects.
		// This method therefore cannot clear the container.
		setContainerReference( containerValue == null ? null : WTContainerRef.newWTContainerRef(containerValue) );
	}

     /**
      * Set the container of the object.
      * <p>
      * @param v  value to set into containerReference
      * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
      */
	public void setContainerReference( WTContainerRef v ) throws wt.util.WTPropertyVetoException
	{
		containerReferenceValidate( v );
		this.containerReference =  v;
	}
    /**
     * Validate the value of containerReference.
     * @param v  value to set into containerReference
     * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
     */
	void containerReferenceValidate( WTContainerRef v ) throws wt.util.WTPropertyVetoException
	{
		// Both vetoes pass the current reference as the old and the new value of the event, not
		// the proposed one.
		if ( !IdentityHelper.isChangeable( this ) )
			throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
				new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
				new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference) );

		// A reference is required and must name a referenced class.
		if ( v == null ||  v.getReferencedClass()== null )
			throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
				new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
				new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference) );

		// The referenced class must be WTContainer or a subtype of it.
		if ( v != null &&  v.getReferencedClass() != null && !WTContainer.class.isAssignableFrom(v.getReferencedClass()))
			throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
				new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"),  "WTContainerRef"},
				new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference) );

	}

	 /**
     * Get the name of the container of this object.
     *
     * @return the container name, or null if there is no container reference
     */
    public String getContainerName( )
    {
        // Returns null when there is no container reference. It also returns null if getName
        // itself throws NullPointerException.
        try
        {
            return getContainerReference().getName();
        }
        catch ( NullPointerException e )
        {
            return null;
        }
    }

 

    /**
     * The type of the logical persistent class that this object represents.
     *
     * @return logical type for this object as a fully qualified class name.
     **/
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The ClassInfo descriptor that contains meta-data about this
     * WTProperty skeleton-managed class.
     *
     * @return a reference to this object's ClassInfo descriptor.
     *
     * @throws WTIntrospectionException if ClassInfo cannot be located
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo( getConceptualClassname() );
    }

    /**
     * Returns a non-null display name for the logical type of this object.
     * The returned display name is from the ClassInfo of the object
     * (as returned from getClassInfo).  If this value is not obtainable,
     * then the unqualified conceptual class name is returned.
     *
     * @return display name (non-null) for the logical type of this object
     **/

    public String getType()
    {
         try {
                return getClassInfo().getDisplayName();
         }
         catch ( WTIntrospectionException e )
         {
             return WTStringUtilities.tail( getConceptualClassname(), '.' );
         }
    }

    //=======================
    // Methods from interface Externalizable

    public void writeExternal( ObjectOutput output ) throws IOException {
         // Stream layout: version, superclass state, containerReference, name, number, then the
         // attribute container for streams that are not PDS streams.
         // readVersion7180253210844495308L reads in this exact order. Any change here must be
         // mirrored there along with a new EXTERNALIZATION_VERSION_UID.
         output.writeLong( EXTERNALIZATION_VERSION_UID );
         super.writeExternal(output);
         output.writeObject( containerReference );
         output.writeObject( name );
         output.writeObject( number );


    // PDS streams omit the attribute container. The matching read applies the same test, so both
    // sides must agree on it.
    if ( !(output instanceof  wt.pds.PDSObjectOutput ) ){
    
         output.writeObject( theAttributeContainer );
    
     
    
    }

    }
    protected void super_writeExternal_AuthorizationAgreementMaster(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long eVersion = input.readLong();
        readVersion( (AuthorizationAgreementMaster) this, input, eVersion, false, false );
    }
    protected void super_readExternal_AuthorizationAgreementMaster(ObjectInput input) throws IOException, ClassNotFoundException{
        super.readExternal(input);
    }

    public void writeExternal( PersistentStoreIfc output ) throws SQLException, DatastoreException {

         super.writeExternal(output);
         // The database form stores containerReference, name and number only. The attribute
         // container is not part of the row.
         output.writeObject( "containerReference", containerReference, WTContainerRef.class, true );
         output.setString( "name", name );
         output.setString( "number", number );
     
    }

    public void readExternal( PersistentRetrieveIfc input ) throws SQLException, DatastoreException {
         super.readExternal(input);
         // The current reference is passed as the existing value for the read.
         containerReference = (WTContainerRef) input.readObject( "containerReference",  containerReference, WTContainerRef.class, true   );
         name = input.getString( "name" );
         // Values read from the database are taken as stored. No validation or upper-casing runs
         // on read.
         number = input.getString( "number" );
     
    }

     //======================
    // Evolution methods for instance data

     public static final long EXTERNALIZATION_VERSION_UID = 7180253210844495308L;
     boolean readVersion7180253210844495308L( ObjectInput input, long eVersion, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        if ( !obufferEventsForSuperClass )
            super.readExternal( input );
        containerReference = (WTContainerRef)input.readObject();
        name = (String)input.readObject();
        number = (String)input.readObject();

        // Must mirror the PDSObjectOutput test in writeExternal, or every following read on the
        // stream is misaligned.
        if ( !(input instanceof wt.pds.PDSObjectInput) ) {
            theAttributeContainer = (AttributeContainer) input.readObject();
        }

        return true;
    }


    protected boolean readVersion( AuthorizationAgreementMaster thiz, ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        boolean readSuper;

        // Only an exact version match is read. Any other value reaches readOldVersion, which
        // throws InvalidClassException.
        if ( eVersion == EXTERNALIZATION_VERSION_UID ) {
            readSuper = readVersion7180253210844495308L( input, eVersion, obufferEventsForSuperClass );

            return readSuper;
        }

        readSuper = readOldVersion( input, eVersion, passThru, obufferEventsForSuperClass );

        if ( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return readSuper;
    }
    protected boolean super_readVersion_AuthorizationAgreementMaster(_AuthorizationAgreementMaster thiz, ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException{
        return super.readVersion( thiz, input, eVersion, passThru, obufferEventsForSuperClass );
    }

    /**
     * Rejects every stream version other than EXTERNALIZATION_VERSION_UID.
     */
    boolean readOldVersion( ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        throw new InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + eVersion +
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
