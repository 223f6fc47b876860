/*
 * Links a master object, in role A, to a ChangeActivity2 iteration, in role B, on top of
 * ForeignKeyLink, and adds no fields of its own. The typed iteration accessors cast to and forward
 * from the parent's role-B object. Both persistence paths only delegate to the parent, except that
 * Externalizable streams are prefixed with a version UID. readExternal checks that UID through
 * readVersion, and any other value reaches readOldVersion, which throws InvalidClassException.
 */
package wt.change2;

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

/**
 * Link between a ChangeActivity2Master and a ChangeActivity2 iteration.
 */

public abstract class _ChangeActivity2MasterIteration extends ForeignKeyLink implements Externalizable {

    /**
     * Standard Java serialization UID; the stream layout is versioned by
     * EXTERNALIZATION_VERSION_UID instead.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.change2.change2Resource";
    
    /**
     * ChangeActivity2MasterIteration classname.
     **/
    static final String CLASSNAME = ChangeActivity2MasterIteration.class.getName();

    /**
     * RoleA Constant
     **/
    public final static String MASTER_ROLE = "master";

    /**
     * RoleB Constant
     **/
    public final static String ITERATION_ROLE = "iteration";

    /**
     * get iteration
     *
     * @return ChangeActivity2
     **/
    public ChangeActivity2 getIteration() {
        // Casts whatever the parent holds as role B; an object of any other type causes a
        // ClassCastException here.
        return (ChangeActivity2) getRoleBObject();
    }

    /**
     * set iteration
     *
     * @param iteration --
     *
     * @exception WTPropertyVetoException
     **/
    protected void setIteration(ChangeActivity2 iteration) throws WTPropertyVetoException {
        // Protected, so code outside the package can change role B only through a subclass; the
        // assignment itself is done by setRoleBObject.
        setRoleBObject(iteration);
    }

    /**
     * get conceptualClassname
     *
     * @return String
     **/
    public String getConceptualClassname() {
        // Returns the concrete ChangeActivity2MasterIteration class name, so introspection
        // resolves the concrete class rather than this abstract parent.
        return CLASSNAME;
    }

    /**
     * get classInfo
     *
     * @return ClassInfo
     *
     * @exception WTIntrospectionException
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * get type
     * Provides type of the object for display purposes
     * This gets the classInfo and the returns the display name
     * from the ClassInfo.  If introspection fails it tails the
     * result from getConceptualClassName.
     *
     * @return a String corresponding to the display name of the object
     **/
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // When introspection fails, the class name tailed at '.' serves as the display type.
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        // The UID precedes the parent's data so the reader can pick the layout before reading
        // anything else; nothing follows the parent's fields.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }

    /**
     * Lets subclasses call ForeignKeyLink's writeExternal directly, without the UID prefix added
     * here.
     */
    protected void super_writeExternal_ChangeActivity2MasterIteration(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Both flags start as false, so the parent's fields are read inside the versioned reader.
        long externalizationVersion = input.readLong();
        readVersion((ChangeActivity2MasterIteration) this, input, externalizationVersion, false, false);
    }

    /**
     * Lets subclasses reach ForeignKeyLink's readExternal, skipping the version check.
     */
    protected void super_readExternal_ChangeActivity2MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    @Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        // There are no columns of its own; the datastore row holds only what ForeignKeyLink
        // writes.
        super.writeExternal(output);
    }

    @Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * The current layout is just the parent's fields, so this reads them unless they are already
     * read and then reports success.
     */
    boolean readVersion2454203546147727912L(ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead)
            throws IOException, ClassNotFoundException {
        if (!superAlreadyRead) {
            super.readExternal(input);
        }
        return true;
    }

    /**
     * Reads the fields for the given externalization version.
     */
    protected boolean readVersion(ChangeActivity2MasterIteration target, final ObjectInput input, final long externalizationVersion,
                                  final boolean superAlreadyRead, final boolean superSuperAlreadyRead)
            throws IOException, ClassNotFoundException {
        // The versioned reader gets superSuperAlreadyRead as its flag, which readExternal passes
        // as false.
        if (externalizationVersion == EXTERNALIZATION_VERSION_UID) {
            return readVersion2454203546147727912L(input, externalizationVersion, superSuperAlreadyRead);
        }
        // Any other UID reaches readOldVersion, which throws in this class, so the rewrite request
        // below runs only if an override returns.
        boolean result = readOldVersion(input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return result;
    }

    /**
     * Exposes ForeignKeyLink's readVersion to subclasses, bypassing this dispatch.
     */
    protected boolean super_readVersion_ChangeActivity2MasterIteration(_ChangeActivity2MasterIteration target, final ObjectInput input,
                                                                       final long externalizationVersion, final boolean superAlreadyRead,
                                                                       final boolean superSuperAlreadyRead)
            throws IOException, ClassNotFoundException {
        return super.readVersion(target, input, externalizationVersion, superAlreadyRead, superSuperAlreadyRead);
    }

    boolean readOldVersion(ObjectInput input, final long externalizationVersion, final boolean superAlreadyRead,
                           final boolean superSuperAlreadyRead) throws IOException, ClassNotFoundException {
        // The exception message reports the stream UID next to the local UID.
        throw new InvalidClassException(CLASSNAME,
                                        "Local class not compatible: stream classdesc externalizationVersionUID=" +
                                        externalizationVersion + " local class externalizationVersionUID=" +
                                        EXTERNALIZATION_VERSION_UID);
    }

    static final public long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
}
