package wt.access.agreement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Link whose role A is an AuthorizationAgreement and whose role B is an AgreementAuthorizedProxy.
 * The typed getters cast the stored role objects, so a role object of any other type fails with
 * ClassCastException when read back.
 */
public abstract  class _AgreementAuthorizedProxyLink extends AgreementItemLink implements Externalizable {
     static final long serialVersionUID = 1L;
     static final String RESOURCE = "wt.access.agreement.agreementResource";
     static final String CLASSNAME = AgreementAuthorizedProxyLink.class.getName(  );


	/**
	 * Get the value of roleAObject.
	 * @return value of roleAObject
	 */
    public AuthorizationAgreement getAgreement() {
        // Throws ClassCastException if role A holds an object that is not an
        // AuthorizationAgreement.
        return (AuthorizationAgreement)getRoleAObject();
    }

	/**
	 * Set the value of roleAObject.
	 * @param v  value to set into roleAObject
	 */
    public void setAgreement(AuthorizationAgreement v) throws wt.util.WTPropertyVetoException {
        setRoleAObject(v);
    }

	/**
	 * Get the value of roleBObject.
	 * @return value of roleBObject
	 */
    public AgreementAuthorizedProxy getAgreementItem() {
        // Throws ClassCastException if role B holds an object that is not an
        // AgreementAuthorizedProxy.
        return (AgreementAuthorizedProxy)getRoleBObject();
    }

	/**
	 * Set the value of roleBObject.
	 * @param v  value to set into roleBObject
	 */
    public void setAgreementItem(AgreementAuthorizedProxy v) throws wt.util.WTPropertyVetoException {
        setRoleBObject(v);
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
         // The version is written before the superclass state because readExternal reads this long
         // first to choose a reader. Changing this order breaks every stream written before the
         // change.
         output.writeLong( EXTERNALIZATION_VERSION_UID );
         super.writeExternal(output);
    }
    protected void super_writeExternal_AgreementAuthorizedProxyLink(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException {
        long eVersion = input.readLong();
        // Passes false for both flags, so the superclass state is always read inline from the same
        // stream.
        readVersion( (AgreementAuthorizedProxyLink) this, input, eVersion, false, false );
    }
    protected void super_readExternal_AgreementAuthorizedProxyLink(ObjectInput input) throws IOException, ClassNotFoundException{
        super.readExternal(input);
    }

    /**
     * The database form writes no version and no columns of its own. All persisted state belongs
     * to the superclass.
     */
    public void writeExternal( PersistentStoreIfc output ) throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal( PersistentRetrieveIfc input ) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

     //======================
    // Evolution methods for instance data

     public static final long EXTERNALIZATION_VERSION_UID = 7458092487375344323L;
     /**
      * This class adds no fields, so only superclass state follows the version. When
      * obufferEventsForSuperClass is true, the superclass read is skipped here and left to the
      * caller.
      */
     boolean readVersion7458092487375344323L( ObjectInput input, long eVersion, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        if ( !obufferEventsForSuperClass )
            super.readExternal( input );

        return true;
    }


    protected boolean readVersion( AgreementAuthorizedProxyLink thiz, ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        boolean readSuper;

        // Only an exact match is accepted. Every other value goes to readOldVersion, which throws,
        // so the rewrite request below is reached only if a subclass overrides readOldVersion.
        if ( eVersion == EXTERNALIZATION_VERSION_UID ) {
            readSuper = readVersion7458092487375344323L( input, eVersion, obufferEventsForSuperClass );

            return readSuper;
        }

        readSuper = readOldVersion( input, eVersion, passThru, obufferEventsForSuperClass );

        if ( input instanceof PDSObjectInput )
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

        return readSuper;
    }
    protected boolean super_readVersion_AgreementAuthorizedProxyLink(_AgreementAuthorizedProxyLink thiz, ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException{
        return super.readVersion( thiz, input, eVersion, passThru, obufferEventsForSuperClass );
    }

    /**
     * Rejects any stream version other than EXTERNALIZATION_VERSION_UID with
     * InvalidClassException. The message reports both the stream value and the local value.
     */
    boolean readOldVersion( ObjectInput input, long eVersion, boolean passThru, boolean obufferEventsForSuperClass ) throws IOException, ClassNotFoundException {
        throw new InvalidClassException( CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID=" + eVersion +
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }
}
