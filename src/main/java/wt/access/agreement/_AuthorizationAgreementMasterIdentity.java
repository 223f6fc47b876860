package wt.access.agreement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;

/**
 * Identification object carrying the name and number of an AuthorizationAgreementMaster plus its
 * container references. It is serialized only through the ObjectOutput stream form.
 */
public abstract  class _AuthorizationAgreementMasterIdentity extends IdentificationObject implements WTContainerNamespace,Externalizable {
     static final long serialVersionUID = 1L;
     static final String RESOURCE = "wt.access.agreement.agreementResource";
     static final String CLASSNAME = AuthorizationAgreementMasterIdentity.class.getName(  );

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
        // Unlike the name check on the master, this does not consult IdentityHelper.isChangeable.
        // Only blank values and length are checked.
        if ( v == null ||  v.trim().length() == 0 )
         throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.NULL_VALUE,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "name" ) },
                new PropertyChangeEvent( this, "name",
                this.name, v ) );

        // Lazily cached limit, with -1 meaning not loaded. It falls back to 160 only on
        // WTIntrospectionException.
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
        // The number is stored exactly as given, without the upper-casing the master applies.
        this.number = v;
    }

	/**
	 * Validate the value of number.
	 * @param v  value to set into number
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
    void numberValidate( String v ) throws wt.util.WTPropertyVetoException {
        // There is no blank check for number. Null and empty pass, and null also skips the length
        // check below.
        if ( !IdentityHelper.isChangeable( this ) )
        throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                new Object []{ new PropertyDisplayName( CLASSNAME,
                "number" ) },
                new PropertyChangeEvent( this, "number",
                this.number, v ) );

        // Lazily cached limit with a default of 32 when introspection fails.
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

	WTContainedIdentified containedIdentified;

	/**
	 * Get the value of containedIdentified.
	 * @return value of containedIdentified
	 */
        public WTContainedIdentified getContainedIdentified() {
            return containedIdentified;
        }

	/**
	 * Set the value of containedIdentified.
	 * @param v  value to set into containedIdentified
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
        public void setContainedIdentified(  WTContainedIdentified v ) throws wt.util.WTPropertyVetoException {
            // containedIdentifiedValidate has an empty body, so any value, including null, is
            // accepted.
            containedIdentifiedValidate( v );
            this.containedIdentified = v;
        }

	/**
	 * Validate the value of containedIdentified.
	 * @param v  value to set into containedIdentified
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
        void containedIdentifiedValidate(  WTContainedIdentified v ) throws wt.util.WTPropertyVetoException {
        }

	WTContainerRef containerReference;

	/**
	 * Get the value of containerReference.
	 * @return value of containerReference
	 */
        public WTContainerRef getContainerReference() {
            return containerReference;
        }

	/**
	 * Set the value of containerReference.
	 * @param v  value to set into containerReference
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
        public void setContainerReference(  WTContainerRef v ) throws wt.util.WTPropertyVetoException {
            // containerReferenceValidate has an empty body, so any reference, including null, is
            // accepted.
            containerReferenceValidate( v );
            this.containerReference = v;
        }

	/**
	 * Validate the value of containerReference.
	 * @param v  value to set into containerReference
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
        void containerReferenceValidate(  WTContainerRef v ) throws wt.util.WTPropertyVetoException {
        }

	WTContainerRef namespaceReference;

	/**
	 * Get the value of namespaceReference.
	 * @return value of namespaceReference
	 */
        public WTContainerRef getNamespaceReference() {
            return namespaceReference;
        }

	/**
	 * Set the value of namespaceReference.
	 * @param v  value to set into namespaceReference
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
        public void setNamespaceReference(  WTContainerRef v ) throws wt.util.WTPropertyVetoException {
            // namespaceReferenceValidate has an empty body, so any reference, including null, is
            // accepted.
            namespaceReferenceValidate( v );
            this.namespaceReference = v;
        }

	/**
	 * Validate the value of namespaceReference.
	 * @param v  value to set into namespaceReference
	 * @exception wt.util.WTPropertyVetoException Thrown when the vetoer vetos the change.
	 */
        void namespaceReferenceValidate(  WTContainerRef v ) throws wt.util.WTPropertyVetoException {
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

    //=======================
    // Methods from interface Externalizable

    public void writeExternal( ObjectOutput output ) throws IOException {
         // Stream layout: version, superclass state, name, namespaceReference, number, then
         // containedIdentified and containerReference for streams that are not PDS streams. This
         // order differs from the master's, and readVersion3487043030686095407L must follow it
         // exactly.
         output.writeLong( EXTERNALIZATION_VERSION_UID );
         super.writeExternal(output);
         output.writeObject( name );
         output.writeObject( namespaceReference );
         output.writeObject( number );


    // PDS streams omit the contained object and its container reference. The read side applies the
    // same test.
    if ( !(output instanceof  wt.pds.PDSObjectOutput ) ){
    
         output.writeObject( containedIdentified );
         output.writeObject( containerReference );
    
     
    
    }

    }
    protected void super_writeExternal_AuthorizationAgreementMasterIdentity(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long eVersion = input.readLong();
        readVersion( (AuthorizationAgreementMasterIdentity) this, input, eVersion, false, false );
    }
    protected void super_readExternal_AuthorizationAgreementMasterIdentity(ObjectInput input) throws IOException, ClassNotFoundException{
        super.readExternal(input);
    }

    //======================
    // Evolution methods for instance data

     public static final long EXTERNALIZATION_VERSION_UID = 3487043030686095407L;
     boolean readVersion3487043030686095407L( ObjectInput input, long eVersion, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        if ( !obufferEventsForSuperClass )
            super.readExternal( input );
        // The reads must stay in the order written: name, namespaceReference, number.
        name = (String)input.readObject();
        namespaceReference = (WTContainerRef)input.readObject();
        number = (String)input.readObject();

        // Must mirror the PDSObjectOutput test in writeExternal so the optional fields stay
        // aligned.
        if ( !(input instanceof wt.pds.PDSObjectInput) ) {
            containedIdentified = (WTContainedIdentified) input.readObject();
            containerReference = (WTContainerRef) input.readObject();
        }

        return true;
    }


    protected boolean readVersion( AuthorizationAgreementMasterIdentity thiz, ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        boolean readSuper;

        // Only the current version is read. All others reach readOldVersion, which throws.
        if ( eVersion == EXTERNALIZATION_VERSION_UID ) {
            readSuper = readVersion3487043030686095407L( input, eVersion, obufferEventsForSuperClass );

            return readSuper;
        }

        readSuper = readOldVersion( input, eVersion, passThru, obufferEventsForSuperClass );

        if ( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return readSuper;
    }
    protected boolean super_readVersion_AuthorizationAgreementMasterIdentity(_AuthorizationAgreementMasterIdentity thiz, ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException{
        return super.readVersion( thiz, input, eVersion, passThru, obufferEventsForSuperClass );
    }

    /**
     * Rejects every stream version other than EXTERNALIZATION_VERSION_UID with
     * InvalidClassException.
     */
    boolean readOldVersion( ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        throw new InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + eVersion +
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
