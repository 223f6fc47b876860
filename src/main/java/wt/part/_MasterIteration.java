package wt.part;

import wt.introspection.WTIntrospector;

/**
 * Link between a part master and a WTPart iteration. It adds no fields of its own.
 * Externalized data starts with EXTERNALIZATION_VERSION_UID, which selects the reader.
 */
public abstract class _MasterIteration extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
    /**
    * Role name for master.
    * @see wt.fc.ForeignKeyLink
    **/
    public static final String MASTER_ROLE = "master";
    /**
    * Role name for iteration (WTPart).
    * @see wt.fc.ForeignKeyLink
    **/
    public static final String ITERATION_ROLE = "iteration";

    public wt.part.WTPartMaster getMaster()
    {
        return (wt.part.WTPartMaster) getRoleAObject();
    }

    public wt.part.WTPart getIteration()
    {
        return (wt.part.WTPart) getRoleBObject();
    }

    /**
       Sets the iteration role object.
    **/
    protected void setIteration(wt.part.WTPart iteration)
        throws wt.util.WTPropertyVetoException
    {
        // The iteration is held as role B of the link.
        setRoleBObject(iteration);
    }

    public String getConceptualClassname(){
        return _MasterIteration.CLASSNAME;
    }

    public wt.introspection.ClassInfo getClassInfo()
        throws wt.introspection.WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(this.getConceptualClassname());
    }

    public String getType(){
        try {
            return getClassInfo().getDisplayName();
        } catch (wt.introspection.WTIntrospectionException ex) {
            // Falls back to the text after the last '.', e.g. "wt.part.MasterIteration" gives
            // "MasterIteration".
            return wt.util.WTStringUtilities.tail(this.getConceptualClassname(), '.');
        }
    }

    static final long serialVersionUID = 1;
    /**
     * Taken from the concrete MasterIteration class, so introspection and error text use that
     * name, not this abstract one.
     */
    static final String CLASSNAME = MasterIteration.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 6617295033840725117L;

    public void writeExternal(java.io.ObjectOutput output) 
        throws java.io.IOException
    {
        // Must be written before the superclass data, because readExternal reads this long first.
        // A layout change needs a new UID and a matching reader.
        output.writeLong(_MasterIteration.EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_writeExternal_MasterIteration(java.io.ObjectOutput output) 
        throws java.io.IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(java.io.ObjectInput input) 
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        // The cast means only MasterIteration instances can be read this way.
        this.readVersion((MasterIteration)this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_MasterIteration(java.io.ObjectInput input) 
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void writeExternal(wt.pds.PersistentStoreIfc store) 
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.writeExternal(store);
    }

    public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) 
        throws java.sql.SQLException, wt.pom.DatastoreException
    {
        super.readExternal(retrieve);
    }

    boolean readVersion6617295033840725117L(java.io.ObjectInput input, long readSerialVersionUID, boolean localOnly) 
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        if (!localOnly) {
            super.readExternal(input);
        }
        return true;
    }

    protected boolean readVersion(MasterIteration _masterIteration, java.io.ObjectInput input, long readSerialVersionUID, boolean localOnly, boolean all) 
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Matching UID: current format. The superclass data is read unless local-only.
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return this.readVersion6617295033840725117L(input, readSerialVersionUID, all);
        } 
        // Any other UID goes here, and this method always throws InvalidClassException naming both
        // UIDs.
        boolean complete = readOldVersion(input, readSerialVersionUID, localOnly, all);
        // Objects read from the persistent store in an older format request a rewrite of their
        // stored blob.
        if (input instanceof wt.pds.PDSObjectInput) {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return complete;
    }

    protected boolean super_readVersion_MasterIteration(_MasterIteration _masterIteration, java.io.ObjectInput input, long readSerialVersionUID, boolean localOnly, boolean all) 
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        return super.readVersion(_masterIteration, input, readSerialVersionUID, localOnly, all);
    }

    boolean readOldVersion(java.io.ObjectInput input, long readSerialVersionUID, boolean localOnly, boolean all) 
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" + 
                 " stream classdesc externalizationVersionUID=" + readSerialVersionUID + 
                 " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
