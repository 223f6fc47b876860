/*
 * Base class for a foreign-key link that joins a ModelItemMaster (role A) to a ModelItem (role B),
 * with typed role accessors, an introspection-based type name and versioned externalization.
 * writeExternal(ObjectOutput) writes EXTERNALIZATION_VERSION_UID before the inherited state.
 * readExternal reads that long first and passes it to readVersion. A matching id reads the
 * inherited state, and any other id goes to readOldVersion, which in this class throws
 * InvalidClassException. readExternal casts this to MasterIteration, so it only works on instances
 * of that class.
 */
package wt.epm.modelitems;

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

public abstract class _MasterIteration
    extends ForeignKeyLink
    implements Externalizable
{
    /**
     * Java serialization id, separate from EXTERNALIZATION_VERSION_UID, which this class writes
     * and checks itself.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    
    /**
     * Built from MasterIteration rather than this base class, so getConceptualClassname,
     * introspection and the incompatibility message all name MasterIteration.
     */
    static final String CLASSNAME = MasterIteration.class.getName();    
    
    /**
     * Role names for side A (the master returned by getMaster) and side B (the iteration returned
     * by getIteration).
     */
    public static final String MASTER_ROLE = "master";
    
    public static final String ITERATION_ROLE = "iteration";
    
    public ModelItemMaster getMaster()
    {
        return (ModelItemMaster)getRoleAObject();
    }
    
    /**
     * Only the master side has a setter here, and it is protected, so the role is set from
     * subclasses or the same package.
     */
    protected void setMaster(ModelItemMaster aDesignMaster)
                       throws WTPropertyVetoException
    {
        setRoleAObject(aDesignMaster);
    }
    
    public ModelItem getIteration()
    {
        return (ModelItem)getRoleBObject();
    }
    
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
                     throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    
    /**
     * Uses the introspected display name. If introspection fails, the exception is swallowed and
     * the text after the last '.' of CLASSNAME is returned.
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch (WTIntrospectionException introspectionException)
        {                        
        }
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
    
    public void writeExternal(ObjectOutput output)
                       throws IOException
    {
        // The stamp must come before the inherited fields, because readExternal consumes exactly
        // one long before anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);        
    }

    /**
     * Writes only the inherited state, without the version stamp.
     */
    protected void super_writeExternal_MasterIteration(ObjectOutput output)
                       throws IOException
    {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
                      throws IOException, ClassNotFoundException
    {
        long readSerialVersionUID = input.readLong();
        readVersion((MasterIteration)this, input, readSerialVersionUID, false, false);       
    }

    protected void super_readExternal_MasterIteration(ObjectInput input)
                      throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }

    
    /**
     * Database persistence delegates straight to the superclass and carries no version stamp; the
     * stamp applies only to object streams.
     */
    public void writeExternal(PersistentStoreIfc output)
                       throws SQLException, DatastoreException
    {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input)
                      throws SQLException, DatastoreException
    {
        super.readExternal(input);
    }

    /**
     * Reader for the current format. When isCopy is true, the inherited state is not read at all,
     * and true is still returned.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, long readSerialVersionUID, boolean isCopy)
                    throws IOException, ClassNotFoundException
    {
        if(!isCopy)
            super.readExternal(input);          
        return true;
    }

    protected boolean readVersion(MasterIteration instance, ObjectInput input, long readSerialVersionUID, boolean readLocally, boolean isCopy)
                       throws IOException, ClassNotFoundException
    {
        int evolvedByteLength = 1;
        // An exact id match is the only path that reads data here; every other id falls through to
        // readOldVersion.
        if(readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, readSerialVersionUID, isCopy);
        // readOldVersion in this class always throws, so the lines below run only if an override
        // in this package returns normally.
        boolean needRewrite = readOldVersion(input, readSerialVersionUID, readLocally, isCopy);
        if(input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return needRewrite;
    }

    protected boolean super_readVersion_MasterIteration(_MasterIteration self, ObjectInput input, long readSerialVersionUID, boolean readLocally, boolean isCopy)
                       throws IOException, ClassNotFoundException
    {
        return super.readVersion(self, input, readSerialVersionUID, readLocally, isCopy);
    }

    boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean readLocally, boolean isCopy)
                    throws IOException, ClassNotFoundException
    {
        // The message carries both the stream's id and the local id, so a mismatch shows which
        // format was received.
        throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(readSerialVersionUID).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
    }
}
