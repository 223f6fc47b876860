package wt.eff;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.Serializable;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTPropertyVetoException;

/**
 * A string-based implementation of an {@link wt.eff.EffRange EffRange}. Useful for any arbitrary set of string values that are orderable.
 */
@SuppressWarnings("all")
public abstract class _StringEffRange implements wt.eff.EffRange, java.io.Externalizable {

    /**
     * Java serialization is pinned at 1; format compatibility is tracked by
     * EXTERNALIZATION_VERSION_UID, which writeExternal writes first.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.eff.effResource";
    static final String CLASSNAME = wt.eff.StringEffRange.class.getName();

    /**
     * The beginning value of this range.
     */
    public static final String START = "start";
    /**
     * Lazily loaded, shared by all instances; any value below 1 means "not loaded yet" and
     * triggers a lookup on the next validation.
     */
    static int START_UPPER_LIMIT = -1;

    String start;

    /**
     * string-based internal representation of the start value.
     *
     * @return start value
     */
    public Serializable getStart() {
        return start;
    }

    /**
     * string-based internal representation of the start value.
     *
     * @param start
     */
    public void setStart(Serializable start) throws wt.util.WTPropertyVetoException {
        // Validation runs before assignment, so a vetoed value leaves the current start unchanged.
        startValidate(start);
        this.start = (java.lang.String) start;

    }

    void startValidate(Serializable start) throws wt.util.WTPropertyVetoException {
        // Start is required: null, empty or whitespace-only values are vetoed. A non-String
        // argument fails here with ClassCastException.
        if (start == null || ((java.lang.String) start).trim().length() == 0)
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                                              new Object[] { new PropertyDisplayName(wt.eff.StringEffRange.class.getName(), "start") },
                                              new PropertyChangeEvent((Object) this, START, this.start, start));

        if (START_UPPER_LIMIT < 1) {
            try {
                // The limit comes from the "UpperLimit" value of the start property descriptor; if
                // introspection fails, 200 is used.
                START_UPPER_LIMIT = ((java.lang.Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(START).getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wte) {
                START_UPPER_LIMIT = 200;
            }
        }
        if (start != null && !PersistenceHelper.checkStoredLength(start.toString(), START_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              introspectionResource.UPPER_LIMIT,
                                              new Object[] {
                                                      new PropertyDisplayName(wt.eff.StringEffRange.class.getName(), "start"),
                                                      java.lang.String.valueOf(Math.min(START_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                                              },
                                              new PropertyChangeEvent((Object) this, START, this.start, start));
    }

    /**
     * Same lazy-load rule as START_UPPER_LIMIT; -1 means not loaded.
     */
    static int END_UPPER_LIMIT = -1;

    String end;

    /**
     * The ending value of this range.
     */
    public static final String END = "end";

    /**
     * The ending value of this range.
     *
     * @return end value
     */
    public Serializable getEnd() {
        return end;
    }

    /**
     * The ending value of this range.
     *
     * @param end
     */
    public void setEnd(Serializable end) throws wt.util.WTPropertyVetoException {
        // Unlike start, end may be null or blank; only its stored length is checked. A non-String
        // argument passes validation and fails at the cast below with ClassCastException, leaving
        // the field unchanged.
        endValidate(end);
        this.end = (java.lang.String) end;

    }

    void endValidate(Serializable end) throws wt.util.WTPropertyVetoException {
        if (END_UPPER_LIMIT < 1) {
            try {
                // The limit comes from the "UpperLimit" value of the end property descriptor; if
                // introspection fails, 200 is used.
                END_UPPER_LIMIT = ((java.lang.Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(END).getValue("UpperLimit")).intValue();
            } catch (WTIntrospectionException wte) {
                END_UPPER_LIMIT = 200;
            }
        }
        if (end != null && !PersistenceHelper.checkStoredLength(end.toString(), END_UPPER_LIMIT, true))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                                              introspectionResource.UPPER_LIMIT,
                                              new Object[] {
                                                      new PropertyDisplayName(wt.eff.StringEffRange.class.getName(), "end"),
                                                      java.lang.String.valueOf(Math.min(END_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                                              },
                                              new PropertyChangeEvent((Object) this, END, this.end, end));
    }

    public _StringEffRange() {
    }

    /**
     * Returns an text representation of this instance.
     *
     * @return text representation
     */
    public String toString() {
        // Returns the class name, not the range values.
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Externalizable compatibility method specific to WT; allows the object to package itself up properly for storage or communication.
     *
     * @param output the output stream to write into
     * @throws java.io.IOException standard Externalizable stipulation
     */
    public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
        // The stream layout is the version, then end, then start. readVersion_5033145462128187240L
        // reads in the same order, so these writes must not be reordered.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeObject(end);
        output.writeObject(start);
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
        // This cast requires the instance to be a StringEffRange; any other subclass fails here.
        readVersion((StringEffRange) this, input, version, false, false);
    }

    /**
     * PersistenceManager externalization-related method paired with the readVersion_ buffering method.
     */
    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
        // Column names "end" and "start" must match those read in
        // readExternal(PersistentRetrieveIfc).
        output.setString("end", end);
        output.setString("start", start);
    }

    /**
     * PersistenceManager externalization-related method paired with the readVersion_ buffering method.
     */
    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
        end = input.getString("end");
        start = input.getString("start");
    }

    boolean readVersion_5033145462128187240L(ObjectInput input, long version, boolean calledDuringEvolution)
            throws java.io.IOException, java.lang.ClassNotFoundException {

        // End comes before start, mirroring writeExternal.
        end = (java.lang.String) input.readObject();
        start = (java.lang.String) input.readObject();

        return true;
    }

    protected boolean readVersion(StringEffRange new_version, ObjectInput input, long version, boolean intraSerialization, boolean calledDuringEvolution)
            throws java.io.IOException, java.lang.ClassNotFoundException {
        java.io.Externalizable evolvedObject = null;
        // current version
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion_5033145462128187240L(input, version, calledDuringEvolution);

        if (version == EXTERNALIZATION_VERSION_UID)
            return ((StringEffRange) this).readVersion_5033145462128187240L(input, version, calledDuringEvolution);

        // indicate that base class could not read this version
        boolean legacyRecognized = readOldVersion(input, version, intraSerialization, calledDuringEvolution);
        if (input instanceof wt.pds.PDSObjectInput) {
            // Objects read from a PDS blob in an older format are flagged so they get stored again
            // in the current format.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return legacyRecognized;

    }

    boolean readOldVersion(ObjectInput input, long version, boolean intraSerialization, boolean calledDuringEvolution) throws IOException,
            ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Changing this value makes existing streams unreadable unless a matching branch is added to
     * readVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -5033145462128187240L;

}
