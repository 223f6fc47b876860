package wt.viewmarkup;

import wt.enterprise.Master;

/**
 * Association link.  This is an extension of ForeignKeyLink
 * class which means that the instances of this association
 * persistent object are non-versioned.
 */
public abstract class _LifeCycleManagedWtMarkUpMasterRoleB extends wt.fc.ForeignKeyLink
	implements java.io.Externalizable
{
    static final long serialVersionUID = 1;
    /**
     * Used for localization purposes.
     */
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

    /**
     * Fully qualified class name of this class.
     */
    static final String CLASSNAME = LifeCycleManagedWtMarkUpMasterRoleB.class.getName();

    public final static String LIFE_CYCLE_MANAGED_WT_MARK_UP_ROLE =
	"LifeCycleManagedWtMarkUp";

    public final static String MASTER_ROLE_BROLE = "masterRoleB";

    /** 
     * Returns the role A object associated with this object.
     *
     * @return LifeCycleManagedWtMarkUp roleAObject
     *
     */
    public LifeCycleManagedWtMarkUp getLifeCycleManagedWtMarkUp() {
        // Throws ClassCastException if the role A object is not a LifeCycleManagedWtMarkUp.
        return (LifeCycleManagedWtMarkUp) getRoleAObject();
    }

    /**
     * Sets the role A object associated with this object.
     *
     * @param roleAObject LifeCycleManagedWtMarkUp role A object
     * @exception wt.util.WTPropertyVetoException Veto exceptions thrown during
     *   property change notification.
     */
    public void setLifeCycleManagedWtMarkUp(LifeCycleManagedWtMarkUp roleAObject) throws
	wt.util.WTPropertyVetoException {
        setRoleAObject(roleAObject);
    }

    /** 
     * Returns the role B object associated with this object.
     *
     * @return Master roleBObject
     *
     */
    public Master getMasterRoleB() {
        return (Master) getRoleBObject();
    }

    /**
     * Sets the role B object associated with this object.
     *
     * @param roleBObject Master role B object
     * @exception wt.util.WTPropertyVetoException Veto exceptions thrown during
     *   property change notification.
     */
    public void setMasterRoleB(Master roleBObject) throws
	wt.util.WTPropertyVetoException {
        setRoleBObject(roleBObject);
    }

    /**
     * Returns the classname of this object.
     *
     * @return a classname specified in conceptual schema.
     */
    //Overridden Class Methods
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Returns a ClassInfo object containing introspection information about
     * this class.
     *
     * @return classinfo object containing introspection information.
     */
    public wt.introspection.ClassInfo getClassInfo() throws
	wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns a localized string representing the type of this object.
     *
     * @return resource property key for this classname.
     */
    public String getType() {
        try{
            return getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException e) {
            // If introspection fails, the simple class name is used instead. For example,
            // "wt.viewmarkup.LifeCycleManagedWtMarkUpMasterRoleB" becomes
            // "LifeCycleManagedWtMarkUpMasterRoleB".
            return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
        }
    }


    /**
     * Streams carrying any other value reach readOldVersion, which always throws. Changing this
     * constant makes all stored streams unreadable unless readOldVersion handles the old value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


    /**
     * This is a Java method of writing objects.
     *
     * @param output object output stream.
     */
    public void writeExternal(java.io.ObjectOutput output) throws
	java.io.IOException {
        // The version UID goes first, before any superclass state, because readExternal reads this
        // long before anything else to choose a reader. Changing the order breaks every stream
        // already written.
        output.writeLong (EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);

    }

    /**
     * Lets subclasses reach the superclass writer, bypassing the version-prefixed writeExternal in
     * this class.
     */
    protected void super_writeExternal_LifeCycleManagedWtMarkUpMasterRoleB(java.io.ObjectOutput output) throws
	java.io.IOException {
	super.writeExternal(output);
    }


    /**
     * This is a Java method of reading objects.
     *
     * @param input object input stream.
     */
    public void readExternal(java.io.ObjectInput input)
	throws java.io.IOException,
	java.lang.ClassNotFoundException{
        long version = input.readLong();
        // Passes thisVersion as false, so the matching reader below reads the superclass state
        // itself, just after the version long, mirroring writeExternal.
        readVersion ((LifeCycleManagedWtMarkUpMasterRoleB)this, input, version, false, false);
    }

    protected void super_readExternal_LifeCycleManagedWtMarkUpMasterRoleB(java.io.ObjectInput input)
	throws java.io.IOException,
	java.lang.ClassNotFoundException {
	super.readExternal(input);
    }

    /**
     * This is a WCF method of writing objects.
     *
     * @param persistent persistent store interface
     */
    public void writeExternal(wt.pds.PersistentStoreIfc persistent) throws
	java.sql.SQLException,
	wt.pom.DatastoreException {
        // This link has no fields of its own, so the stored form is exactly the superclass form.
        super.writeExternal(persistent);

      // no attributes mapped to fields in metadata
    }

    /**
     * This is a WCF method of reading objects.
     *
     * @param persistent persistent retrieve interface
     */
    public void readExternal(wt.pds.PersistentRetrieveIfc persistent) throws
	java.sql.SQLException,
	wt.pom.DatastoreException {
        super.readExternal(persistent);

    }

    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long version,
	boolean thisVersion)
	throws java.io.IOException,
	java.lang.ClassNotFoundException{
        // Superclass state is read only when thisVersion is false, which is always the case from
        // readExternal.
        if (!thisVersion)
            super.readExternal(input);

        return true;
    }
    
    protected boolean readVersion(LifeCycleManagedWtMarkUpMasterRoleB _thisObject, java.io.ObjectInput input,
	long version,
	boolean doSuper,
	boolean thisVersion)
	throws java.io.IOException,
	java.lang.ClassNotFoundException{

        boolean performedUpdate = false;

        // Only the current UID is read directly. Every other value goes to readOldVersion.
        if (version == EXTERNALIZATION_VERSION_UID) {
            performedUpdate = readVersion2454203546147727912L(input, version, thisVersion);
            return performedUpdate;
        }
        performedUpdate = readOldVersion(input, version, doSuper, thisVersion);
        // This is reached only if readOldVersion returns normally, which it never does as written.
        // Then a PDS stream asks for the evolved object to be rewritten.
        if (input instanceof wt.pds.PDSObjectInput)
	{
		wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	}
        return performedUpdate;
    }

    /**
     * Lets subclasses reach the superclass readVersion, skipping this class's UID check.
     */
    protected boolean super_readVersion_LifeCycleManagedWtMarkUpMasterRoleB(_LifeCycleManagedWtMarkUpMasterRoleB _thisObject,
	java.io.ObjectInput input,
	long version,
	boolean doSuper,
	boolean thisVersion)
	throws java.io.IOException,
	java.lang.ClassNotFoundException {
	return super.readVersion(_thisObject, input, version, doSuper,
		thisVersion);
    }

    /**
     * Called on readExternal() when an older version was serialized into the
     * stream.  Additional instructions for how to handle each older version
     * should be added to that method.
     */
    boolean readOldVersion(java.io.ObjectInput input, long version,
	boolean doSuper, boolean thisVersion) throws java.io.IOException,
	java.lang.ClassNotFoundException{
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" +
                " stream classdesc externalizationVersionUID=" + version +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
