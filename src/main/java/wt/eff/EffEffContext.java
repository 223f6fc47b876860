/*
 * Models a foreign-key link whose role A is an Eff and whose role B is an EffContext, with typed
 * accessors over the generic role getters and setters. newEffEffContext builds a link and hands
 * both ends to initialize. Stream externalization writes EXTERNALIZATION_VERSION_UID before the
 * superclass data and reads it back to choose a reader: the current UID reads the superclass data,
 * the old format UID reads nothing, and other UIDs go to the superclass reader followed by a
 * nested UID check. Reads and writes through the persistent store delegate entirely to the
 * superclass, and equality and hashing are defined by PersistenceHelper.
 */
package wt.eff;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.fc.PersistenceHelper;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EffEffContext extends ForeignKeyLink 
        implements Externalizable 
    {
    private static final String RESOURCE = "wt.eff.effResource";
    private static final String CLASSNAME = EffEffContext.class.getName();

    /**
     * Role names for the Eff end (role A) and the EffContext end (role B).
     */
    public static final String EFF_ROLE = "eff";
    public static final String EFF_CONTEXT_ROLE = "effContext";
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
    protected static final long OLD_FORMAT_VERSION_UID = 7396608240327154439L;

    public EffEffContext() {
    }

    public void writeExternal(ObjectOutput output) throws IOException {
	long version = EXTERNALIZATION_VERSION_UID;
	output.writeLong(version);
	super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException  {
	long version = input.readLong();
	readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(EffEffContext obj, ObjectInput input, long externalizationVersionUID, boolean nested, boolean localVersionOnly)
                             throws IOException, ClassNotFoundException
    {
	if(externalizationVersionUID == EXTERNALIZATION_VERSION_UID) 
	{
	    return readVersion2454203546147727912L(input, externalizationVersionUID, localVersionOnly);
	}

	boolean success = readOldVersion(input, externalizationVersionUID, nested, localVersionOnly);

	// Any non-current version read from a PDS input asks for the stored object to be rewritten in
	// the current format.
	if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	
	return(success);
    }

    @SuppressWarnings("unchecked")
	private boolean readOldVersion(ObjectInput input, long externalizationVersionUID, boolean nested, boolean localVersionOnly)
                             throws IOException, ClassNotFoundException
    {
	boolean success = false;

       // The old format needs no further reads for this class.
       if (externalizationVersionUID == OLD_FORMAT_VERSION_UID) {
           success = true;
        }
        else if (localVersionOnly) {
            throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" 
                          + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        else {
            // Unknown UIDs go to the superclass. After a successful top-level read, except for the
            // one UID tested below, the next long is read and checked with localVersionOnly set,
            // which passes the current or old UID without reading and throws for any other.
            success = super.readVersion(this, input, externalizationVersionUID, false, false);
            if (success && !nested) {
                if (externalizationVersionUID != 2538346186404157511L) {
                    externalizationVersionUID = input.readLong();
                    readVersion(this, input, externalizationVersionUID, false, true);
                }
            }
        }

        return success;
    }

    public void writeExternal(PersistentStoreIfc pstore) throws SQLException, DatastoreException {
	super.writeExternal(pstore);
    }

    public void readExternal(PersistentRetrieveIfc pstore) throws SQLException, DatastoreException {
	super.readExternal(pstore);
    }

    public Eff getEff() {
        // The cast assumes role A holds an Eff; an object of another type raises
        // ClassCastException.
        return (Eff) getRoleAObject();
    }

    public void setEff(Eff eff) throws WTPropertyVetoException {
        setRoleAObject(eff);
    }

    public EffContext getEffContext() {
        return (EffContext) getRoleBObject();
    }

    public void setEffContext(EffContext effContext) throws WTPropertyVetoException {
        setRoleBObject(effContext);
    }

    public String getConceptualClassname() {
	return CLASSNAME;
    }

    public static EffEffContext newEffEffContext(Eff eff, EffContext effContext) throws WTException
    {
	EffEffContext link = new EffEffContext();
	link.initialize(eff,effContext);
	return link;
    }

    //Private helper methods for readVersion

    private boolean readVersion2454203546147727912L(ObjectInput input, long externalizationVersionUID, boolean localVersionOnly)
                             throws IOException, ClassNotFoundException
    {
	boolean success = true;

	// Skipped during the nested version check so that no data is consumed.
	if(!localVersionOnly) 
	{
	    super.readExternal(input);
	}
	return(success);
    }

    public boolean equals(Object other) {
        // Equality and hashing both go through PersistenceHelper, so the two stay consistent with
        // each other.
        return PersistenceHelper.equals(this, other);
    }

    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }



}
