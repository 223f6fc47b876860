package wt.eff.form;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.eff.EffContext;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

/**
 *
 * A corresponding UnitEffForm object can be retrieved from a EffContext object, and visa versa.
 */
@SuppressWarnings("all")
public abstract class _EffContextUnitEffForm extends wt.fc.ForeignKeyLink implements java.io.Externalizable {

    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.eff.form.formResource";
    static final String CLASSNAME = wt.eff.form.EffContextUnitEffForm.class.getName();

    public static final String EFF_CONTEXT_ROLE = "effContext";

    public static final String EFF_ROLE = "eff";


    /**
     * Role A always holds the EffContext; this cast fails if it holds any other type.
     */
    public EffContext getEffContext() {
        return (EffContext) getRoleAObject();
    }

    public void setEffContext(EffContext newEffContext) throws wt.util.WTPropertyVetoException {
        setRoleAObject(newEffContext);
    }

    /**
     * Role B always holds the UnitEffForm; this cast fails if it holds any other type.
     */
    public UnitEffForm getEff() {
        return (UnitEffForm) getRoleBObject();
    }

    public void setEff(UnitEffForm newEff) throws wt.util.WTPropertyVetoException {
        setRoleBObject(newEff);
    }

    public _EffContextUnitEffForm() {
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Method returns cached ClassInfo object for this class. This object is an instance of ClassInfo and provides access to the classes property data.
     */
    public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns the display name of this link class, or the unqualified class name if introspection fails.
     */
    public String getType() {
        try {
            ClassInfo ci = getClassInfo();
            return ci.getDisplayName();
        } catch (WTIntrospectionException wte) {
            // Example: "wt.eff.form.EffContextUnitEffForm" yields "EffContextUnitEffForm".
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Externalizable compatibility method specific to WT; allows the object to package itself up properly for storage or communication.
     *
     * @param output the output stream to write into
     * @throws java.io.IOException standard Externalizable stipulation
     */
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // The version prefix comes before the inherited link state; readExternal reads it first,
        // so this order must be kept.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);

    }

    /**
     * Writes only the inherited link state, without this class's version prefix.
     */
    protected void super_writeExternal_EffContextUnitEffForm(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    /**
     * Externalizable compatibility method specific to WT; allows the object to package itself up properly for storage or communication.
     *
     * @param input the input stream to read from
     * @throws java.io.IOException standard Externalizable stipulation
     */
    public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long version;
        version = input.readLong();
        readVersion((EffContextUnitEffForm) this, input, version, false, false);
    }

    /**
     * Reads only the inherited link state, with no version prefix expected.
     */
    protected void super_readExternal_EffContextUnitEffForm(ObjectInput input) throws IOException,
            ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * PersistenceManager externalization-related method paired with the readVersion_ buffering method.
     */
    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        // This class adds no columns of its own; everything is stored by ForeignKeyLink.
        super.writeExternal(output);

    }

    /**
     * PersistenceManager externalization-related method paired with the readVersion_ buffering method.
     */
    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(input);

    }

    boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean calledDuringEvolution)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        // During evolution the inherited link state is not read here.
        if (!calledDuringEvolution)
            super.readExternal(input);

        return true;
    }

    protected boolean readVersion(EffContextUnitEffForm new_version, ObjectInput input, long version, boolean intraSerialization, boolean calledDuringEvolution)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        java.io.Externalizable evolvedObject = null;
        // current version
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion2454203546147727912L(input, version, calledDuringEvolution);

        // indicate that base class could not read this version
        boolean legacyRecognized = readOldVersion(input, version, intraSerialization, calledDuringEvolution);
        if (input instanceof wt.pds.PDSObjectInput) {
            // Objects read from a PDS blob in an older format are flagged so they get stored again
            // in the current format.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return legacyRecognized;

    }

    /**
     * Gives subclasses access to ForeignKeyLink's version dispatch, which this class overrides.
     */
    protected boolean super_readVersion_EffContextUnitEffForm(_EffContextUnitEffForm new_version, ObjectInput input, long version,
            boolean intraSerialization, boolean calledDuringEvolution) throws IOException, ClassNotFoundException {
        return super.readVersion(new_version, input, version, intraSerialization, calledDuringEvolution);
    }

    boolean readOldVersion(ObjectInput input, long version, boolean intraSerialization, boolean calledDuringEvolution) throws IOException,
            ClassNotFoundException {
        // No older format is recognised; any version other than the current one is rejected.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

}
