/*
 * Holds a persistable build link between a parent WTPart assembly and a child WTPartMaster, along
 * with a BuildReference source, a uses-occurrence id and a CAD-synchronized enum state; the link
 * is typed as the concrete DeletedBuildReference subclass. Setters run a per-attribute validator
 * before assigning, so a vetoed value never replaces the stored one. The two part references are
 * required and type-checked. State moves through two channels: Java externalization, which writes
 * a version UID and then the fields in a fixed order that readVersion must replay, and a
 * persistent-store pair that writes and reads the same fields by named column.
 */
package wt.part.build;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.build.BuildReference;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract base whose readExternal casts this to DeletedBuildReference, so only instances of that
 * subclass or its descendants can be read back from a stream.
 */
public abstract class _DeletedBuildReference implements Persistable, Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.build.buildResource";

    /**
     * Names the subclass rather than this class, so toString, getConceptualClassname, getClassInfo
     * and the veto messages all report the concrete type.
     */
    static final String CLASSNAME = wt.part.build.DeletedBuildReference.class.getName();

    

    public static final String SOURCE_IDENTIFICATION = "sourceIdentification";
    BuildReference sourceIdentification;

    

    public BuildReference getSourceIdentification() {
        return sourceIdentification;
    }

    /**
     * sourceIdentificationValidate declares no checks, so any value, null included, is stored.
     */
    public void setSourceIdentification(BuildReference sourceIdentification) throws WTPropertyVetoException {

        sourceIdentificationValidate(sourceIdentification);

        this.sourceIdentification = sourceIdentification;
    }

     void sourceIdentificationValidate(BuildReference sourceIdentification) throws WTPropertyVetoException {
        
    }

    

    public static final String CAD_SYNCHRONIZED = "cadSynchronized";
    static int CAD_SYNCHRONIZED_UPPER_LIMIT = -1;

    /**
     * Starts at the enum's default, so a new object has a value before any setter or read runs.
     */
    DBRCADSynchronized cadSynchronized = DBRCADSynchronized.getDBRCADSynchronizedDefault();

    public DBRCADSynchronized getCadSynchronized() {
        return cadSynchronized;
    }

    /**
     * No validator runs here, so null can be stored; both writeExternal variants then write a null
     * string for it.
     */
    public void setCadSynchronized(DBRCADSynchronized cadSynchronized) {

        this.cadSynchronized = cadSynchronized;
    }

    

    public static final String USES_OCCURRENCE_IDENTIFIER = "usesOccurrenceIdentifier";
    long usesOccurrenceIdentifier;

    

    public long getUsesOccurrenceIdentifier() {
        return usesOccurrenceIdentifier;
    }

    /**
     * usesOccurrenceIdentifierValidate declares no checks, so every long, zero and negatives
     * included, is accepted.
     */
    public void setUsesOccurrenceIdentifier(long usesOccurrenceIdentifier) throws WTPropertyVetoException {

        usesOccurrenceIdentifierValidate(usesOccurrenceIdentifier);

        this.usesOccurrenceIdentifier = usesOccurrenceIdentifier;
    }

     void usesOccurrenceIdentifierValidate(long usesOccurrenceIdentifier) throws WTPropertyVetoException {
        
    }

    

    public static final String PARENT_ASSEMBLY = "parentAssembly";

    /**
     * Resolves through the stored reference, returning null when none is set and casting whatever
     * getObject yields to WTPart.
     */
    public wt.part.WTPart getParentAssembly() {
        return (parentAssemblyReference != null) ? (wt.part.WTPart) parentAssemblyReference.getObject() : null;
    }

    public static final String PARENT_ASSEMBLY_REFERENCE = "parentAssemblyReference";
    ObjectReference parentAssemblyReference;

    public ObjectReference getParentAssemblyReference() {
        return parentAssemblyReference;
    }

    /**
     * Wraps the part in a new ObjectReference. A null part becomes a null reference, which
     * parentAssemblyReferenceValidate rejects with a required-attribute veto, so this attribute
     * cannot be cleared.
     */
    public void setParentAssembly(wt.part.WTPart parentAssembly) throws WTPropertyVetoException, WTException {
        setParentAssemblyReference((parentAssembly == null) ? null : ObjectReference.newObjectReference((wt.fc.Persistable) parentAssembly));
    }

    public void setParentAssemblyReference(ObjectReference parentAssemblyReference) throws WTPropertyVetoException {

        parentAssemblyReferenceValidate(parentAssemblyReference);

        this.parentAssemblyReference = parentAssemblyReference;
    }

     void parentAssemblyReferenceValidate(ObjectReference parentAssemblyReference) throws WTPropertyVetoException {
        // A reference whose referenced class is null counts as missing, just like a null
        // reference. The event carries the current value as both old and new because the change is
        // refused.
        if (parentAssemblyReference == null || parentAssemblyReference.getReferencedClass() == null) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, PARENT_ASSEMBLY_REFERENCE) }, new PropertyChangeEvent(this, PARENT_ASSEMBLY_REFERENCE, this.parentAssemblyReference, this.parentAssemblyReference));
        }

        // Accepts WTPart or any subclass of it; for example, a reference whose class is
        // WTPartMaster fails here with WRONG_TYPE.
        if (parentAssemblyReference != null && parentAssemblyReference.getReferencedClass() != null && !(((wt.part.WTPart.class).isAssignableFrom(parentAssemblyReference.getReferencedClass())))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "parentAssemblyReference"), "ObjectReference" }, new PropertyChangeEvent(this, PARENT_ASSEMBLY_REFERENCE, this.parentAssemblyReference, this.parentAssemblyReference));
        }
    }

    

    public static final String CHILD_PART_MASTER = "childPartMaster";

    public wt.part.WTPartMaster getChildPartMaster() {
        return (childPartMasterReference != null) ? (wt.part.WTPartMaster) childPartMasterReference.getObject() : null;
    }

    public static final String CHILD_PART_MASTER_REFERENCE = "childPartMasterReference";
    ObjectReference childPartMasterReference;

    public ObjectReference getChildPartMasterReference() {
        return childPartMasterReference;
    }

    /**
     * Same wrapping as setParentAssembly, and likewise a null master ends in a required-attribute
     * veto.
     */
    public void setChildPartMaster(wt.part.WTPartMaster childPartMaster) throws WTPropertyVetoException, WTException {
        setChildPartMasterReference((childPartMaster == null) ? null : ObjectReference.newObjectReference((wt.fc.Persistable) childPartMaster));
    }

    public void setChildPartMasterReference(ObjectReference childPartMasterReference) throws WTPropertyVetoException {

        childPartMasterReferenceValidate(childPartMasterReference);

        this.childPartMasterReference = childPartMasterReference;
    }

     void childPartMasterReferenceValidate(ObjectReference childPartMasterReference) throws WTPropertyVetoException {
        if (childPartMasterReference == null || childPartMasterReference.getReferencedClass() == null) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, CHILD_PART_MASTER_REFERENCE) }, new PropertyChangeEvent(this, CHILD_PART_MASTER_REFERENCE, this.childPartMasterReference, this.childPartMasterReference));
        }

        // Only WTPartMaster and its subclasses pass; a reference to a WTPart is rejected with
        // WRONG_TYPE.
        if (childPartMasterReference != null && childPartMasterReference.getReferencedClass() != null && !(((wt.part.WTPartMaster.class).isAssignableFrom(childPartMasterReference.getReferencedClass())))) {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "childPartMasterReference"), "ObjectReference" }, new PropertyChangeEvent(this, CHILD_PART_MASTER_REFERENCE, this.childPartMasterReference, this.childPartMasterReference));
        }
    }

    /**
     * Each instance gets its own PersistInfo, and equals and hashCode hand this object to
     * PersistenceHelper, so the two methods stay consistent with each other.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    public PersistInfo getPersistInfo() {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo persistInfo) {
        this.thePersistInfo = persistInfo;
    }

    public String toString() {
        return getConceptualClassname();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Prefers the introspected display name. If introspection fails, it falls back to
     * WTStringUtilities.tail applied to the conceptual class name with '.', so getType never
     * throws WTIntrospectionException.
     */
    public String getType() {
        String type;
        try {
            type = getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wte) {
            type = WTStringUtilities.tail(getConceptualClassname(), '.');
        }
        return type;
    }

    public boolean equals(Object obj) {
        return PersistenceHelper.equals(this, obj);
    }

    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }

    /**
     * writeExternal(ObjectOutput) writes this first and readVersion compares against it. Changing
     * which fields are written, or their order, while keeping this value would make existing
     * streams misread.
     */
    public final static long EXTERNALIZATION_VERSION_UID = 2714344169559577164L;

    public void writeExternal(ObjectOutput output) throws IOException {

        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Writes the enum as its string value rather than as an object, and a null enum as null;
        // readVersion2714344169559577164L converts the string back.
        output.writeObject((cadSynchronized == null) ? null : cadSynchronized.getStringValue());
        output.writeObject(childPartMasterReference);
        output.writeObject(parentAssemblyReference);
        output.writeObject(sourceIdentification);

        output.writeObject(thePersistInfo);

        // The long comes last; readVersion2714344169559577164L reads it last too, after the five
        // objects.
        output.writeLong(usesOccurrenceIdentifier);

    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the UID before anything else so that readVersion can pick the matching field
        // layout.
        long vuid = input.readLong();

        readVersion((DeletedBuildReference) this, input, vuid, false, false);

    }

    public void writeExternal(wt.pds.PersistentStoreIfc input) throws java.sql.SQLException, DatastoreException {

        // The store path writes toString() while the stream path writes getStringValue(), and each
        // read path converts its own form back.
        input.setString(CAD_SYNCHRONIZED, (cadSynchronized == null) ? null : cadSynchronized.toString());

        input.writeObject(CHILD_PART_MASTER_REFERENCE, childPartMasterReference, ObjectReference.class, true);

        input.writeObject(PARENT_ASSEMBLY_REFERENCE, parentAssemblyReference, ObjectReference.class, true);

        input.writeObject(SOURCE_IDENTIFICATION, sourceIdentification, BuildReference.class, false);

        input.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);

        input.setLong(USES_OCCURRENCE_IDENTIFIER, usesOccurrenceIdentifier);

    }

    public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, DatastoreException {

        // A null column leaves cadSynchronized untouched, which for a fresh object is the enum
        // default.
        String e_name_cadSynchronized = input.getString(CAD_SYNCHRONIZED);
        if (e_name_cadSynchronized != null) {
            // Tries the class-constrained enum lookup first and falls back to
            // DBRCADSynchronized.toDBRCADSynchronized only when that lookup returns null.
            this.cadSynchronized = (DBRCADSynchronized) ClassInfo.getConstrainedEnum(getClass(), CAD_SYNCHRONIZED, e_name_cadSynchronized);
            if (this.cadSynchronized == null) {
                this.cadSynchronized = DBRCADSynchronized.toDBRCADSynchronized(e_name_cadSynchronized);
            }
        }

        childPartMasterReference = (ObjectReference) input.readObject(CHILD_PART_MASTER_REFERENCE, this.childPartMasterReference, ObjectReference.class, true);
        parentAssemblyReference = (ObjectReference) input.readObject(PARENT_ASSEMBLY_REFERENCE, this.parentAssemblyReference, ObjectReference.class, true);
        sourceIdentification = (BuildReference) input.readObject(SOURCE_IDENTIFICATION, this.sourceIdentification, BuildReference.class, false);
        thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", this.thePersistInfo, PersistInfo.class, true);
        usesOccurrenceIdentifier = input.getLong(USES_OCCURRENCE_IDENTIFIER);

    }

    /**
     * Reads fields in exactly the order writeExternal(ObjectOutput) wrote them: enum string, child
     * reference, parent reference, source, persist info, then the long. Assignments go straight to
     * the fields, skipping the validators, and the method always returns true.
     */
    boolean readVersion2714344169559577164L(ObjectInput input, long vuid, boolean passThrough) throws IOException, ClassNotFoundException {

        String e_cadSynchronized = (String) input.readObject();
        try {
            // When EnumeratedTypeUtil cannot resolve the string, it throws
            // WTInvalidParameterException, and the catch retries through
            // DBRCADSynchronized.toDBRCADSynchronized.
            cadSynchronized = (DBRCADSynchronized) EnumeratedTypeUtil.toEnumeratedType(e_cadSynchronized);
        } catch (WTInvalidParameterException e) {
            cadSynchronized = DBRCADSynchronized.toDBRCADSynchronized(e_cadSynchronized);
        }

        childPartMasterReference = (ObjectReference) input.readObject();

        parentAssemblyReference = (ObjectReference) input.readObject();

        sourceIdentification = (BuildReference) input.readObject();

        thePersistInfo = (PersistInfo) input.readObject();

        usesOccurrenceIdentifier = input.readLong();

        return true;
    }

    protected boolean readVersion(DeletedBuildReference thisObject, ObjectInput input, long vuid, boolean passThrough, boolean noclassarg) throws IOException, ClassNotFoundException {

        // A stream carrying the current UID goes straight to its reader; any other UID is passed
        // to readOldVersion.
        if (vuid == EXTERNALIZATION_VERSION_UID)
            return readVersion2714344169559577164L(input, vuid, noclassarg);

        boolean doRewrite = readOldVersion(input, vuid, passThrough, noclassarg);

        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }

        return doRewrite;
    }

    // No older stream versions can be read.
    boolean readOldVersion(ObjectInput input, long vuid, boolean passThrough, boolean noclassarg) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + vuid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    /**
     * Leaves every field at its initializer: default enum, fresh PersistInfo, null references and
     * source, and a zero occurrence id.
     */
    public _DeletedBuildReference() {

    }
}
