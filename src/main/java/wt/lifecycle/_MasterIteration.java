package wt.lifecycle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract
class _MasterIteration extends ForeignKeyLink implements Externalizable 

{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.lifecycle.lifecycleResource";

    static final String CLASSNAME = MasterIteration.class.getName();

    /** Sets the master role
    **/
    public void setMaster(LifeCycleTemplateMaster aM)  throws WTPropertyVetoException
    {
        // The master is role A of the link and the iteration is role B. getMaster casts role A
        // back, so only a LifeCycleTemplateMaster should be set there.
        setRoleAObject(aM);
    }

    /** Gets the master
    **/
    public LifeCycleTemplateMaster getMaster()
    {
        return (LifeCycleTemplateMaster) getRoleAObject();
    }
    public static final String MASTER_ROLE = "master";

    /** Sets the iteration
    **/
    protected void setIteration( LifeCycleTemplate anI )  throws WTPropertyVetoException
    {
        // This is protected, so only subclasses and this package can set the iteration role.
        setRoleBObject(  anI );
    }

    public static final String ITERATION_ROLE = "iteration";


    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo (getConceptualClassname());
    }

    /**
     * Returns the type displayName of this object -- suitable for
     * presentation to the end-user.  It may also be more human
     * readable as it eliminates any package name information.
    **/
    public String getType()
    {
        String typeName;
        try
        {
            ClassInfo classInfo = getClassInfo();
            typeName = classInfo.getDisplayName();
        }
        catch (WTIntrospectionException wie)
        {
            // When introspection fails, the last dot-separated segment of the class name is used
            // instead. For example, "wt.lifecycle.MasterIteration" gives "MasterIteration".
            typeName = WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return typeName;
    }


    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

    protected void super_writeExternal_MasterIteration (ObjectOutput output) throws IOException
    {
        super.writeExternal(output);
    }

    public void writeExternal(java.io.ObjectOutput output) throws IOException
    {
        // Only the version and the superclass state are written, for every kind of output. This
        // class adds no fields of its own to the stream.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    protected void super_readExternal_MasterIteration (ObjectInput input) throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException
    {
        long version = input.readLong();

        readVersion((MasterIteration) this, input, version, false, false);
    }


    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
    {
        super.writeExternal(store);
    }

    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException
    {
        super.readExternal(retrieve);
    }

    /**
     * Reads the current version.
     * Called by readVersion().
    **/
    boolean readVersion2454203546147727912L (ObjectInput input, long version, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        // Nothing is read after the superclass state because writeExternal writes nothing after
        // it. Adding a field means changing both methods and the version UID.
        if (!excludeSuperClass)
        {
            super.readExternal(input);
        }

        return true;
    }

    protected boolean readVersion (MasterIteration mySelf, ObjectInput input, long version, boolean lookAheadResult, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        if (version == EXTERNALIZATION_VERSION_UID)
        {
            return readVersion2454203546147727912L(input, version, excludeSuperClass);
        }

        // Versions other than the current one go to readOldVersion, which throws here unless a
        // subclass overrides it. A successful old read from a blob requests a rewrite in the
        // current layout.
        boolean result = readOldVersion(input, version, lookAheadResult, excludeSuperClass);
        if (input instanceof PDSObjectInput)
        {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    protected boolean super_readVersion_MasterIteration (_MasterIteration mySelf, ObjectInput input, long version, boolean lookAheadResult, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        return super.readVersion(mySelf, input, version, lookAheadResult, excludeSuperClass);
    }

    /**
     * Overriden (and appropriately reversioned) by a subclass whenever
     * the subclass's version changes (as it does, for example,
     * whenever a field is added to, removed from, or has its type
     * changed in the class.)  Only needs to read versions older than
     * the current version as the current version is always read by
     * readVersion().
     *
     * Subclasses that override readOldVersion should also override
     * readVersion to invoke themselves for versions unique to that
     * subclass.
    **/
    boolean readOldVersion (ObjectInput input, long version, boolean lookAheadResult, boolean excludeSuperClass) throws IOException, ClassNotFoundException
    {
        // Both the stream version and the local version are included so a mismatch can be traced.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
                                        " stream classdesc externalizationVersionUID=" + version +
                                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
