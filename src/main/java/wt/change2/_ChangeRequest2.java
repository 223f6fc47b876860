/*
 * Holds the per-version attributes of a change request (text fields, timestamps, four enumerated
 * categories, an audit object, container, folder, type and content state) on top of
 * VersionableChangeItem, and routes number and name to the ChangeRequest2Master. Each setter runs
 * its validator before assigning. String validators load a length limit from WTIntrospector once
 * into a static cache, fall back to a fixed limit, and throw WTPropertyVetoException on a
 * violation. State travels two ways: writeExternal/readExternal over object streams, prefixed by
 * EXTERNALIZATION_VERSION_UID and read back through readVersion, and a PersistentStoreIfc pair
 * that maps fields to named columns. Each pair must keep its write and read order identical.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.fcResource;
import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.SubFolderReference;
import wt.folder.history.Movable;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTStringUtilities;
import wt.vc.baseline.Baselineable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.notebook.IteratedSubjectOfNotebook;

/**
 * Abstract base whose fields and accessors serve the concrete ChangeRequest2, which is the type
 * the casts in readVersion and the introspection lookups through CLASSNAME refer to.
 */
public abstract class _ChangeRequest2 extends VersionableChangeItem
        implements ChangeRequestIfc, WTContained, ElectronicallySignable, ContentHolder, Baselineable, IteratedSubjectOfForum, IteratedSubjectOfNotebook, IteratedFoldered, Movable, Typed, ChangeRequest2TypeInterface, Externalizable {
    /**
     * Standard Java serialization id. The field layout is versioned separately by
     * EXTERNALIZATION_VERSION_UID, which writeExternal puts at the head of every stream.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.change2.change2Resource";
    /**
     * Names the concrete ChangeRequest2 class, not this abstract one. Introspection lookups, veto
     * messages and getConceptualClassname all use it, so subclasses share one set of property
     * descriptors.
     */
    static final String CLASSNAME = ChangeRequest2.class.getName();

    /** description of the field on this change request        **/
    public static final String DESCRIPTION = "description";

    /**
     * Persisted under the DESCRIPTION column. When set through setDescription, a non-null value
     * must be at least one character long and within the cached upper limit.
     */
    String description;

    public String getDescription() {
        return description;
    }

    /**
     * The validator runs before the assignment, so a vetoed value leaves the previous description
     * in place.
     */
    public void setDescription(String value) throws wt.util.WTPropertyVetoException {
        descriptionValidate(value);
        this.description = value;
    }

    /**
     * Checks, in order: a null value passes untouched, an over-long value gets an UPPER_LIMIT
     * veto, and an empty string gets a LOWER_LIMIT veto.
     */
    void descriptionValidate(String newValue) throws wt.util.WTPropertyVetoException {
        // A limit below 1 means it has not been loaded yet. The first call reads "UpperLimit" from
        // the property descriptor and stores it in the static field, so later calls on any
        // instance skip the lookup.
        if (DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                DESCRIPTION_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                                CLASSNAME).getPropertyDescriptor(
                                DESCRIPTION).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exc) {
                // Introspection failed, so a fixed 4000 is cached. Because 4000 is at least 1, the
                // lookup is not retried for the rest of the class's lifetime.
                DESCRIPTION_UPPER_LIMIT = 4000;
            }
        }
        // Null is accepted here and in the lower-limit check below, so description can be cleared
        // to null without a veto.
        if (newValue != null) {
            // PersistenceHelper decides whether the text fits the stored column for this limit. A
            // false result is turned into a veto that carries the old and new value in a
            // PropertyChangeEvent.
            if (!wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                    DESCRIPTION_UPPER_LIMIT, true)) {
                // The limit shown to the user is the smaller of the cached limit and
                // DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR. With a cached 4000 the message
                // says 4000 unless that quotient is smaller, in which case it reports the
                // quotient.
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        DESCRIPTION),
                                String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this,
                                DESCRIPTION, this.description, newValue));

            }
        }
        // Minimum length check. "" has length 0 and is vetoed with a minimum of "1", while " " has
        // length 1 and passes.
        if (newValue != null) {
            if (newValue.toString().length() < 1) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.LOWER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        DESCRIPTION), String.valueOf(1)},
                        new java.beans.PropertyChangeEvent(this,
                                DESCRIPTION, this.description, newValue));
            }
        }
    }

    /**
     * Shared by all instances. -1 is the sentinel for "not loaded"; descriptionValidate replaces
     * it on first use.
     */
    static int DESCRIPTION_UPPER_LIMIT = -1;

    /** businessDecisionSummary of the field on this change request            **/
    public static final String BUSINESS_DECISION_SUMMARY = "businessDecisionSummary";

    /**
     * Unlike description, this field has no lower-limit check, so the empty string is accepted.
     * Only null and the upper limit are considered.
     */
    String businessDecisionSummary;

    public String getBusinessDecisionSummary() {
        return businessDecisionSummary;
    }

    public void setBusinessDecisionSummary(String value) throws wt.util.WTPropertyVetoException {
        businessDecisionSummaryValidate(value);
        this.businessDecisionSummary = value;
    }

    void businessDecisionSummaryValidate(String newValue) throws wt.util.WTPropertyVetoException {
        // Same lazy load as the other string limits. The first validation fills the static cache
        // for every instance.
        if (BUSINESS_DECISION_SUMMARY_UPPER_LIMIT < 1) {
            try {
                BUSINESS_DECISION_SUMMARY_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                                CLASSNAME).getPropertyDescriptor(
                                BUSINESS_DECISION_SUMMARY).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exc) {
                // Fallback when the property descriptor cannot be found. It is smaller than the
                // 4000 used for the longer text fields.
                BUSINESS_DECISION_SUMMARY_UPPER_LIMIT = 200;
            }
        }
        if (newValue != null) {
            if (!wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                    BUSINESS_DECISION_SUMMARY_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        BUSINESS_DECISION_SUMMARY),
                                String.valueOf(Math.min(BUSINESS_DECISION_SUMMARY_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this,
                                BUSINESS_DECISION_SUMMARY, this.businessDecisionSummary,
                                newValue));

            }
        }
    }

    /**
     * -1 until businessDecisionSummaryValidate loads the limit.
     */
    static int BUSINESS_DECISION_SUMMARY_UPPER_LIMIT = -1;

    /** cycleTime of the field on this change request         **/
    public static final String CYCLE_TIME = "cycleTime";

    /**
     * Written to the store with setTimestamp under CYCLE_TIME, and carried as a Timestamp object
     * on streams.
     */
    java.sql.Timestamp cycleTime;

    public java.sql.Timestamp getCycleTime() {
        return cycleTime;
    }

    public void setCycleTime(java.sql.Timestamp value) throws wt.util.WTPropertyVetoException {
        cycleTimeValidate(value);
        this.cycleTime = value;
    }

    /**
     * Accepts every value, including null, so setCycleTime never vetoes.
     */
    void cycleTimeValidate(java.sql.Timestamp newValue) throws wt.util.WTPropertyVetoException {
    }

    /** resolutionDate of the field on this change request         **/
    public static final String RESOLUTION_DATE = "resolutionDate";

    /**
     * Stored and streamed the same way as cycleTime. Its validator below also accepts any value.
     */
    java.sql.Timestamp resolutionDate;

    public java.sql.Timestamp getResolutionDate() {
        return resolutionDate;
    }

    public void setResolutionDate(java.sql.Timestamp value) throws wt.util.WTPropertyVetoException {
        resolutionDateValidate(value);
        this.resolutionDate = value;
    }

    void resolutionDateValidate(java.sql.Timestamp newValue) throws wt.util.WTPropertyVetoException {
    }

    /** recurringCostEst of the field on this change request         **/
    public static final String RECURRING_COST_EST = "recurringCostEst";

    /**
     * Held as free text rather than a number. Any string within the limit is accepted, including
     * "".
     */
    String recurringCostEst;

    public String getRecurringCostEst() {
        return recurringCostEst;
    }

    public void setRecurringCostEst(String value) throws wt.util.WTPropertyVetoException {
        recurringCostEstValidate(value);
        this.recurringCostEst = value;
    }

    void recurringCostEstValidate(String newValue) throws wt.util.WTPropertyVetoException {
        // Loaded once per class like the other limits; a descriptor value below 1 would cause a
        // reload on every call.
        if (RECURRING_COST_EST_UPPER_LIMIT < 1) {
            try {
                RECURRING_COST_EST_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                                CLASSNAME).getPropertyDescriptor(
                                RECURRING_COST_EST).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exc) {
                // Fixed fallback of 200 when introspection throws.
                RECURRING_COST_EST_UPPER_LIMIT = 200;
            }
        }
        if (newValue != null) {
            if (!wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                    RECURRING_COST_EST_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        RECURRING_COST_EST),
                                String.valueOf(Math.min(RECURRING_COST_EST_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this,
                                RECURRING_COST_EST, this.recurringCostEst,
                                newValue));

            }
        }
    }

    /**
     * Cache for recurringCostEst, starting at the -1 sentinel.
     */
    static int RECURRING_COST_EST_UPPER_LIMIT = -1;

    /** nonRecurringCostEst of the field on this change request         **/
    public static final String NON_RECURRING_COST_EST = "nonRecurringCostEst";

    /**
     * Validated exactly like recurringCostEst: null and "" pass, and only the upper limit can
     * veto.
     */
    String nonRecurringCostEst;

    public String getNonRecurringCostEst() {
        return nonRecurringCostEst;
    }

    public void setNonRecurringCostEst(String value) throws wt.util.WTPropertyVetoException {
        nonRecurringCostEstValidate(value);
        this.nonRecurringCostEst = value;
    }

    void nonRecurringCostEstValidate(String newValue) throws wt.util.WTPropertyVetoException {
        if (NON_RECURRING_COST_EST_UPPER_LIMIT < 1) {
            try {
                NON_RECURRING_COST_EST_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                                CLASSNAME).getPropertyDescriptor(
                                NON_RECURRING_COST_EST).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exc) {
                // Same 200 fallback as the other short text fields.
                NON_RECURRING_COST_EST_UPPER_LIMIT = 200;
            }
        }
        if (newValue != null) {
            if (!wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                    NON_RECURRING_COST_EST_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        NON_RECURRING_COST_EST),
                                String.valueOf(Math.min(NON_RECURRING_COST_EST_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this,
                                NON_RECURRING_COST_EST, this.nonRecurringCostEst,
                                newValue));

            }
        }
    }

    /**
     * Cache for nonRecurringCostEst, starting at the -1 sentinel.
     */
    static int NON_RECURRING_COST_EST_UPPER_LIMIT = -1;

    /** proposedSolution of the field on this change request        **/
    public static final String PROPOSED_SOLUTION = "proposedSolution";

    /**
     * Like description, a non-null value must be non-empty and within the upper limit, with a 4000
     * fallback.
     */
    String proposedSolution;

    public String getProposedSolution() {
        return proposedSolution;
    }

    public void setProposedSolution(String value) throws wt.util.WTPropertyVetoException {
        proposedSolutionValidate(value);
        this.proposedSolution = value;
    }

    void proposedSolutionValidate(String newValue) throws wt.util.WTPropertyVetoException {
        if (PROPOSED_SOLUTION_UPPER_LIMIT < 1) {
            try {
                PROPOSED_SOLUTION_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                                CLASSNAME).getPropertyDescriptor(
                                PROPOSED_SOLUTION).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exc) {
                PROPOSED_SOLUTION_UPPER_LIMIT = 4000;
            }
        }
        if (newValue != null) {
            if (!wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                    PROPOSED_SOLUTION_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        PROPOSED_SOLUTION),
                                String.valueOf(Math.min(PROPOSED_SOLUTION_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this,
                                PROPOSED_SOLUTION, this.proposedSolution, newValue));

            }
        }
        // Rejects "" with a LOWER_LIMIT veto. Null skips this check.
        if (newValue != null) {
            if (newValue.toString().length() < 1) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.LOWER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        PROPOSED_SOLUTION), String.valueOf(1)},
                        new java.beans.PropertyChangeEvent(this,
                                PROPOSED_SOLUTION, this.proposedSolution, newValue));
            }
        }
    }

    /**
     * Cache for proposedSolution, starting at the -1 sentinel.
     */
    static int PROPOSED_SOLUTION_UPPER_LIMIT = -1;

    /** requestPriority of the field on this change request **/
    public static final String REQUEST_PRIORITY = "theRequestPriority";

    /**
     * Persisted as its string form and rebuilt from that string when read. A null priority writes
     * null and, on a store read, leaves the field untouched.
     */
    RequestPriority theRequestPriority;

    public RequestPriority getRequestPriority() {
        return theRequestPriority;
    }

    public void setRequestPriority(RequestPriority value) throws wt.util.WTPropertyVetoException {
        theRequestPriorityValidate(value);
        this.theRequestPriority = value;
    }

    /**
     * No checks, so any priority or null is accepted.
     */
    void theRequestPriorityValidate(RequestPriority newValue) throws wt.util.WTPropertyVetoException {
    }

    /** category of the field on this change request **/
    public static final String CATEGORY = "theCategory";

    /**
     * Stored and restored like theRequestPriority, under the CATEGORY column "theCategory".
     */
    Category theCategory;

    public Category getCategory() {
        return theCategory;
    }

    public void setCategory(Category value) throws wt.util.WTPropertyVetoException {
        theCategoryValidate(value);
        this.theCategory = value;
    }

    void theCategoryValidate(Category newValue) throws wt.util.WTPropertyVetoException {
    }

    /** complexity of the field on this change request **/
    public static final String COMPLEXITY = "theComplexity";

    /**
     * Stored and restored like theRequestPriority, under the COMPLEXITY column "theComplexity".
     */
    Complexity theComplexity;

    public Complexity getComplexity() {
        return theComplexity;
    }

    public void setComplexity(Complexity value) throws wt.util.WTPropertyVetoException {
        theComplexityValidate(value);
        this.theComplexity = value;
    }

    void theComplexityValidate(Complexity newValue) throws wt.util.WTPropertyVetoException {
    }

    /** businessDecisionCategory of the field on this change request **/
    public static final String BUSINESS_DECISION_CATEGORY = "theBusinessDecisionCategory";

    /**
     * Stored and restored like theRequestPriority, under "theBusinessDecisionCategory".
     */
    BusinessDecisionCategory theBusinessDecisionCategory;

    public BusinessDecisionCategory getBusinessDecisionCategory() {
        return theBusinessDecisionCategory;
    }

    public void setBusinessDecisionCategory(BusinessDecisionCategory value) throws wt.util.WTPropertyVetoException {
        theBusinessDecisionCategoryValidate(value);
        this.theBusinessDecisionCategory = value;
    }

    void theBusinessDecisionCategoryValidate(BusinessDecisionCategory newValue) throws wt.util.WTPropertyVetoException {
    }

    /** businessDecisionAudit of the field on this change request        **/
    public static final String BUSINESS_DECISION_AUDIT = "theBusinessDecisionAudit";

    /**
     * Unlike the enumerated fields, this is written and read as a whole object, on streams and
     * through store.writeObject.
     */
    BusinessDecisionAudit theBusinessDecisionAudit;

    public BusinessDecisionAudit getBusinessDecisionAudit() {
        return theBusinessDecisionAudit;
    }

    public void setBusinessDecisionAudit(BusinessDecisionAudit value) throws wt.util.WTPropertyVetoException {
        theBusinessDecisionAuditValidate(value);
        this.theBusinessDecisionAudit = value;
    }

    void theBusinessDecisionAuditValidate(BusinessDecisionAudit newValue) throws wt.util.WTPropertyVetoException {
    }

    /** reviewDescription of the field on this change request        **/
    public static final String REVIEW_DESCRIPTION = "reviewDescription";

    /**
     * Same rules as description: the non-null value must be non-empty and within the limit, with a
     * 4000 fallback.
     */
    String reviewDescription;

    public String getReviewDescription() {
        return reviewDescription;
    }

    public void setReviewDescription(String value) throws wt.util.WTPropertyVetoException {
        reviewDescriptionValidate(value);
        this.reviewDescription = value;
    }

    void reviewDescriptionValidate(String newValue) throws wt.util.WTPropertyVetoException {
        if (REVIEW_DESCRIPTION_UPPER_LIMIT < 1) {
            try {
                REVIEW_DESCRIPTION_UPPER_LIMIT =
                        ((Integer) wt.introspection.WTIntrospector.getClassInfo(
                                CLASSNAME).getPropertyDescriptor(
                                REVIEW_DESCRIPTION).getValue("UpperLimit")).intValue();
            } catch (wt.introspection.WTIntrospectionException exc) {
                REVIEW_DESCRIPTION_UPPER_LIMIT = 4000;
            }
        }
        if (newValue != null) {
            if (!wt.fc.PersistenceHelper.checkStoredLength(newValue.toString(),
                    REVIEW_DESCRIPTION_UPPER_LIMIT, true)) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        REVIEW_DESCRIPTION),
                                String.valueOf(Math.min(REVIEW_DESCRIPTION_UPPER_LIMIT,
                                        wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE
                                                / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
                        new java.beans.PropertyChangeEvent(this,
                                REVIEW_DESCRIPTION, this.reviewDescription, newValue));

            }
        }
        // "" is vetoed here, which separates reviewDescription from the short cost and summary
        // fields.
        if (newValue != null) {
            if (newValue.toString().length() < 1) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.LOWER_LIMIT,
                        new java.lang.Object[]{
                                new wt.introspection.PropertyDisplayName(CLASSNAME,
                                        REVIEW_DESCRIPTION), String.valueOf(1)},
                        new java.beans.PropertyChangeEvent(this,
                                REVIEW_DESCRIPTION, this.reviewDescription,
                                newValue));
            }
        }
    }

    /**
     * Cache for reviewDescription, starting at the -1 sentinel.
     */
    static int REVIEW_DESCRIPTION_UPPER_LIMIT = -1;


    /** derived property number of this change request, held by its master **/
    public static final String NUMBER = "master>number";

    /**
     * Reads the number from the master, which must be a ChangeRequest2Master.
     */
    public String getNumber() {
        try {
            return ((ChangeRequest2Master) this.getMaster())
                    .getNumber();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Has no null guard: with no master the NullPointerException reaches the caller, and any veto
     * comes from the master's own setter.
     */
    public void setNumber(String number)
            throws wt.util.WTPropertyVetoException {
        ((ChangeRequest2Master) this.getMaster())
                .setNumber(number);
    }

    /** derived property name of this change request, held by its master **/
    public static final String NAME = "master>name";

    /**
     * Same derivation and null handling as getNumber, read through the master's name.
     */
    @Override
    public String getName() {
        try {
            return ((ChangeRequest2Master) this.getMaster())
                    .getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Writes through to the master with no null guard, so it fails when no master is set.
     */
    public void setName(String name) throws wt.util.WTPropertyVetoException {
        ((ChangeRequest2Master) this.getMaster()).setName(name);
    }


    /**
     * A null containerReference, or a null name on it, yields null through the caught
     * NullPointerException.
     */
    @Override
    public String getContainerName() {
        try {
            return getContainerReference().getName();
        } catch (NullPointerException _nx) {
        }
        return null;
    }


    @Override
    public WTContainer getContainer() {
        // Resolves the stored reference to the container object. With no reference the result is
        // null instead of an exception.
        return containerReference == null ? null : (WTContainer) containerReference.getObject();
    }


    @Override
    public void setContainer(WTContainer container)
            throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // Wraps the container in a new WTContainerRef. A null container becomes a null reference,
        // which containerReferenceValidate rejects with a REQUIRED_ATTRIBUTE veto.
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    // ---------------------------------------------------------------------- WTContained interface implementation

    /**
     * The reference to the wt.inf.container.WTContainer that this object is
     * associated with
     **/
    WTContainerRef containerReference;

    @Override
    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    @Override
    public void setContainerReference(WTContainerRef value) throws wt.util.WTPropertyVetoException {
        // A veto from the validator leaves the existing reference unchanged.
        containerReferenceValidate(value);
        this.containerReference = value;
    }

    /**
     * Three outcomes: a reference naming a WTContainer subclass is accepted, one naming any other
     * class gets WRONG_TYPE, and a null reference or one with no referenced class gets
     * REQUIRED_ATTRIBUTE.
     */
    void containerReferenceValidate(WTContainerRef newValue) throws wt.util.WTPropertyVetoException {
        if (newValue != null && newValue.getReferencedClass() != null) {
            if (newValue != null && newValue.getReferencedClass() != null && !(WTContainer.class.isAssignableFrom(newValue.getReferencedClass()))) {
                throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new java.lang.Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"}, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, newValue));
            }
            // Returns early so that valid references never reach the REQUIRED_ATTRIBUTE throw
            // below.
            return;
        }
        // Reached for null input, and also for a reference whose getReferencedClass() is null.
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new java.lang.Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference")}, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, newValue));
    }

    /** content items associated with this change request; not persisted in the database **/
    Vector contentVector;

    /**
     * The content vector is written only to non-PDS streams and never through PersistentStoreIfc,
     * so it does not survive a database round trip.
     */
    @Override
    public Vector getContentVector() {
        return contentVector;
    }

    @Override
    public void setContentVector(Vector contentVector) throws wt.util.WTPropertyVetoException {
        contentVectorValidate(contentVector);
        this.contentVector = contentVector;
    }

    /**
     * No checks, so any vector or null is accepted.
     */
    void contentVectorValidate(Vector newValue) throws wt.util.WTPropertyVetoException {
    }

    /** flag indicating if there is any content on this object */
    boolean hasContents;

    /**
     * Like contentVector, hasContents is carried only on non-PDS streams.
     */
    @Override
    public boolean isHasContents() {
        return hasContents;
    }

    @Override
    public void setHasContents(boolean hasContents) throws wt.util.WTPropertyVetoException {
        hasContentsValidate(hasContents);
        this.hasContents = hasContents;
    }

    void hasContentsValidate(boolean newValue) throws wt.util.WTPropertyVetoException {
    }

    /** content operation for http content handling */
    HttpContentOperation operation;

    /**
     * Carried only on non-PDS streams and not stored in columns.
     */
    @Override
    public HttpContentOperation getOperation() {
        return operation;
    }

    @Override
    public void setOperation(HttpContentOperation operation) throws wt.util.WTPropertyVetoException {
        operationValidate(operation);
        this.operation = operation;
    }

    void operationValidate(HttpContentOperation newValue) throws wt.util.WTPropertyVetoException {
    }

    /** vector used for http content handling */
    Vector httpVector;

    /**
     * Carried only on non-PDS streams and not stored in columns.
     */
    @Override
    public Vector getHttpVector() {
        return httpVector;
    }

    @Override
    public void setHttpVector(Vector httpVector) throws wt.util.WTPropertyVetoException {
        httpVectorValidate(httpVector);
        this.httpVector = httpVector;
    }

    void httpVectorValidate(Vector newValue) throws wt.util.WTPropertyVetoException {
    }

    // ---------------------------------------------------------------------- IteratedFoldered interface implementation
    /**
     * The FolderingInfo object that describes this object's cabinet and
     * parent folder.
     **/
    FolderingInfo folderingInfo;

    @Override
    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    @Override
    public void setFolderingInfo(FolderingInfo folderingInfo) {
        // Assigns directly with no validator, so null is allowed and no veto is possible.
        this.folderingInfo = folderingInfo;
    }

    /**
     * Walks folderingInfo, then cabinet, then name. A null anywhere along that chain yields null.
     */
    @Override
    public String getCabinetName() {
        try {
            return getFolderingInfo().getCabinet().getName();
        } catch (NullPointerException _nx) {
        }
        return null;
    }

    /**
     * Null when folderingInfo or the cabinet is absent.
     */
    @Override
    public CabinetReference getCabinet() {
        try {
            return getFolderingInfo().getCabinet();
        } catch (NullPointerException _nx) {
        }
        return null;
    }


    /**
     * Null when folderingInfo is absent.
     */
    @Override
    public SubFolderReference getParentFolder() {
        try {
            return getFolderingInfo().getParentFolder();
        } catch (NullPointerException _nx) {
        }
        return null;
    }


    /**
     * Stored and streamed as an object. Through the setter it can never become null.
     */
    TypeDefinitionReference typeDefinitionReference;

    @Override
    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }


    @Override
    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws wt.util.WTPropertyVetoException {
        typeDefinitionReferenceValidate(typeDefinitionReference);
        this.typeDefinitionReference = typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate(TypeDefinitionReference newValue) throws wt.util.WTPropertyVetoException {
        // Null is rejected with fcResource.NULL_VALUE rather than the introspection resource used
        // by the other validators.
        if (newValue == null) {
            throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new java.lang.Object[]{new wt.introspection.PropertyDisplayName(CLASSNAME, "typeDefinitionReference")}, new java.beans.PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, newValue));
        }
    }

    /**
     * The AttributeContainer object that describes this object's attribute values.
     **/
    AttributeContainer theAttributeContainer;

    @Override
    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    /**
     * Assigns directly with no validation. The container is carried only on non-PDS streams.
     */
    @Override
    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }

    /**
     * Starts as a fresh object, so a new instance never returns null here until a setter or a read
     * replaces it.
     */
    ChangeRequest2TypeInfo typeInfoChangeRequest2 = new ChangeRequest2TypeInfo();


    @Override
    public ChangeRequest2TypeInfo getTypeInfoChangeRequest2() {
        return typeInfoChangeRequest2;
    }

    @Override
    public void setTypeInfoChangeRequest2(ChangeRequest2TypeInfo typeInfoChangeRequest2) {
        // Assigns directly with no validation, so null can be set here even though the field
        // starts non-null.
        this.typeInfoChangeRequest2 = typeInfoChangeRequest2;
    }

    /**
     * Returns ChangeRequest2's name for every subclass, so getClassInfo and getType resolve to the
     * same descriptor.
     */
    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * @return class information for the conceptual class name of this object
     * @throws WTIntrospectionException if class information for the conceptual class name
     *                                  cannot be found
     **/
    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Any WTIntrospectionException reaches the caller. getType catches it.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /** Gets the type of this object. Calls the getClassInfo() method to
     * obtain class information.
     * @return The display name of this class, or the part of the classname
     * after the last dot if no display name was found
     */
    @Override
    public String getType() {
        // Prefers the localized display name from introspection.
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException wie) {
            // On failure, takes the text after the last '.' of CLASSNAME. For example,
            // "wt.change2.ChangeRequest2" gives "ChangeRequest2".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Written first by writeExternal and matched by readVersion to pick the reader for the current
     * field layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 2410392013412268448L;

    /**
     * Layout: the version UID, then the superclass state, then this class's fields in alphabetical
     * order of field name. readVersion2410392013412268448L reads them in exactly this order, so
     * adding or reordering a write without changing the reader breaks every later read.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Must come before super.writeExternal, because readExternal consumes this long before any
        // superclass data.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        // Field order matters from here on: each writeObject pairs with one cast readObject at the
        // same position in the reader.
        output.writeObject(businessDecisionSummary);
        output.writeObject(containerReference);
        output.writeObject(cycleTime);
        output.writeObject(description);
        output.writeObject(folderingInfo);
        output.writeObject(nonRecurringCostEst);
        output.writeObject(proposedSolution);
        output.writeObject(recurringCostEst);
        output.writeObject(resolutionDate);
        output.writeObject(reviewDescription);
        output.writeObject(theBusinessDecisionAudit);
        // The enumerated fields travel as their string values, with null for an unset field, and
        // are converted back to types on read.
        output.writeObject((theBusinessDecisionCategory == null ? null : theBusinessDecisionCategory.getStringValue()));
        output.writeObject((theCategory == null ? null : theCategory.getStringValue()));
        output.writeObject((theComplexity == null ? null : theComplexity.getStringValue()));
        output.writeObject((theRequestPriority == null ? null : theRequestPriority.getStringValue()));
        output.writeObject(typeDefinitionReference);
        output.writeObject(typeInfoChangeRequest2);
        // Content, HTTP and attribute-container state are written only to non-PDS streams. The
        // reader makes the same instanceof test so that the two sides stay aligned.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(contentVector);
            output.writeBoolean(hasContents);
            output.writeObject(httpVector);
            output.writeObject(operation);
            output.writeObject(theAttributeContainer);
        }
    }

    /**
     * Gives subclasses a way to reach VersionableChangeItem's writeExternal even when they
     * override this class's writeExternal.
     */
    protected void super_writeExternal_ChangeRequest2(ObjectOutput output)
            throws IOException {
        super.writeExternal(output);
    }

    /**
     * Reads the UID that writeExternal wrote first and hands it to readVersion, which chooses the
     * matching field reader.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readEUID = input.readLong();
        // Passes extern as false, so the selected version reader calls super.readExternal itself
        // before reading this class's fields.
        readVersion((ChangeRequest2)this, input, readEUID, false, false);
    }

    /**
     * Counterpart of super_writeExternal_ChangeRequest2 for reading superclass state from a
     * subclass override.
     */
    protected void super_readExternal_ChangeRequest2(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Column-based persistence. Each field is stored under its property-name constant, and the
     * values that sit only on streams are not stored here.
     */
    @Override
    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        // Superclass columns go first, matching super.readExternal at the start of the store
        // reader.
        super.writeExternal(store);
        store.setString(BUSINESS_DECISION_SUMMARY, businessDecisionSummary);
        // Reference-type fields go through writeObject with their declared class, while strings
        // and timestamps map to typed setters.
        store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        store.setTimestamp(CYCLE_TIME, cycleTime);
        store.setString(DESCRIPTION, description);
        store.writeObject("folderingInfo", folderingInfo, FolderingInfo.class, true);
        store.setString(NON_RECURRING_COST_EST, nonRecurringCostEst);
        store.setString(PROPOSED_SOLUTION, proposedSolution);
        store.setString(RECURRING_COST_EST, recurringCostEst);
        store.setTimestamp(RESOLUTION_DATE, resolutionDate);
        store.setString(REVIEW_DESCRIPTION, reviewDescription);
        store.writeObject(BUSINESS_DECISION_AUDIT, theBusinessDecisionAudit, BusinessDecisionAudit.class, false);
        // In the store the enumerated fields are saved with toString(), whereas streams use
        // getStringValue().
        store.setString(BUSINESS_DECISION_CATEGORY, (theBusinessDecisionCategory == null ? null : theBusinessDecisionCategory.toString()));
        store.setString(CATEGORY, (theCategory == null ? null : theCategory.toString()));
        store.setString(COMPLEXITY, (theComplexity == null ? null : theComplexity.toString()));
        store.setString(REQUEST_PRIORITY, (theRequestPriority == null ? null : theRequestPriority.toString()));
        store.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        store.writeObject("typeInfoChangeRequest2", typeInfoChangeRequest2, ChangeRequest2TypeInfo.class, true);
    }

    /**
     * Mirrors writeExternal(PersistentStoreIfc) column by column. The key constants are shared, so
     * renaming one changes the column on both sides.
     */
    @Override
    public void readExternal(PersistentRetrieveIfc store) throws SQLException, DatastoreException {
        // Superclass state is restored before this class's columns, in the same order the store
        // writer used.
        super.readExternal(store);
        businessDecisionSummary = store.getString(BUSINESS_DECISION_SUMMARY);
        containerReference = (WTContainerRef)store.readObject("containerReference", containerReference, WTContainerRef.class, true);
        cycleTime = store.getTimestamp(CYCLE_TIME);
        description = store.getString(DESCRIPTION);
        folderingInfo = (FolderingInfo)store.readObject("folderingInfo", folderingInfo, FolderingInfo.class, true);
        nonRecurringCostEst = store.getString(NON_RECURRING_COST_EST);
        proposedSolution = store.getString(PROPOSED_SOLUTION);
        recurringCostEst = store.getString(RECURRING_COST_EST);
        resolutionDate = store.getTimestamp(RESOLUTION_DATE);
        reviewDescription = store.getString(REVIEW_DESCRIPTION);
        theBusinessDecisionAudit = (BusinessDecisionAudit)store.readObject(BUSINESS_DECISION_AUDIT, theBusinessDecisionAudit, BusinessDecisionAudit.class, false);
        { String businessDecisionCategoryName = store.getString(BUSINESS_DECISION_CATEGORY);
            // A null column leaves the field as it was, null on a fresh instance, instead of
            // resetting it.
            if (businessDecisionCategoryName != null) {
                // The first lookup goes through ClassInfo's constrained enum for this runtime
                // class and property.
                theBusinessDecisionCategory = (BusinessDecisionCategory)ClassInfo.getConstrainedEnum(this.getClass(), BUSINESS_DECISION_CATEGORY, businessDecisionCategoryName);
                // When that lookup yields null, the value is built from the stored string by the
                // type's own factory.
                if (theBusinessDecisionCategory == null) theBusinessDecisionCategory = BusinessDecisionCategory.toBusinessDecisionCategory(businessDecisionCategoryName);
            }
        }
        { String categoryName = store.getString(CATEGORY);
            // Same two-step decoding as the business decision category.
            if (categoryName != null) {
                theCategory = (Category)ClassInfo.getConstrainedEnum(this.getClass(), CATEGORY, categoryName);
                if (theCategory == null) theCategory = Category.toCategory(categoryName);
            }
        }
        { String complexityName = store.getString(COMPLEXITY);
            // Same two-step decoding as the business decision category.
            if (complexityName != null) {
                theComplexity = (Complexity)ClassInfo.getConstrainedEnum(this.getClass(), COMPLEXITY, complexityName);
                if (theComplexity == null) theComplexity = Complexity.toComplexity(complexityName);
            }
        }
        { String requestPriorityName = store.getString(REQUEST_PRIORITY);
            // Same two-step decoding, keyed by "theRequestPriority".
            if (requestPriorityName != null) {
                theRequestPriority = (RequestPriority)ClassInfo.getConstrainedEnum(this.getClass(), REQUEST_PRIORITY, requestPriorityName);
                if (theRequestPriority == null) theRequestPriority = RequestPriority.toRequestPriority(requestPriorityName);
            }
        }
        // Read after the enumerated columns, matching the store writer, which writes it after
        // them.
        typeDefinitionReference = (TypeDefinitionReference)store.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        typeInfoChangeRequest2 = (ChangeRequest2TypeInfo)store.readObject("typeInfoChangeRequest2", typeInfoChangeRequest2, ChangeRequest2TypeInfo.class, true);
    }

    /**
     * Reader for the layout written under EXTERNALIZATION_VERSION_UID. It consumes the superclass
     * state and then each field in writeExternal's order, and returns true.
     */
    boolean readVersion2410392013412268448L(ObjectInput input, long readEUID, boolean performedReadExternal)
            throws IOException, ClassNotFoundException {
        // When the caller has already restored the superclass state, this is skipped so the stream
        // position stays aligned with this class's first field.
        if (!performedReadExternal)
            super.readExternal(input);
        // Each cast must match the type written at the same position; a mismatch throws
        // ClassCastException.
        businessDecisionSummary = (String)input.readObject();
        containerReference = (WTContainerRef)input.readObject();
        cycleTime = (java.sql.Timestamp)input.readObject();
        description = (String)input.readObject();
        folderingInfo = (FolderingInfo)input.readObject();
        nonRecurringCostEst = (String)input.readObject();
        proposedSolution = (String)input.readObject();
        recurringCostEst = (String)input.readObject();
        resolutionDate = (java.sql.Timestamp)input.readObject();
        reviewDescription = (String)input.readObject();
        theBusinessDecisionAudit = (BusinessDecisionAudit)input.readObject();
        { String businessDecisionCategoryName = (String)input.readObject();
            try {
                // The string written by getStringValue is converted back to an enumerated type by
                // EnumeratedTypeUtil.
                theBusinessDecisionCategory = (BusinessDecisionCategory)EnumeratedTypeUtil.toEnumeratedType(businessDecisionCategoryName);
            } catch (wt.util.WTInvalidParameterException invalidParam) {
                // Fallback when EnumeratedTypeUtil rejects the string: the type's own factory
                // decodes it.
                theBusinessDecisionCategory = BusinessDecisionCategory.toBusinessDecisionCategory(businessDecisionCategoryName);
            }
        }
        { String categoryName = (String)input.readObject();
            try {
                theCategory = (Category)EnumeratedTypeUtil.toEnumeratedType(categoryName);
            } catch (wt.util.WTInvalidParameterException invalidParam) {
                theCategory = Category.toCategory(categoryName);
            }
        }
        { String complexityName = (String)input.readObject();
            try {
                theComplexity = (Complexity)EnumeratedTypeUtil.toEnumeratedType(complexityName);
            } catch (wt.util.WTInvalidParameterException invalidParam) {
                theComplexity = Complexity.toComplexity(complexityName);
            }
        }
        { String requestPriorityName = (String)input.readObject();
            try {
                theRequestPriority = (RequestPriority)EnumeratedTypeUtil.toEnumeratedType(requestPriorityName);
            } catch (wt.util.WTInvalidParameterException invalidParam) {
                theRequestPriority = RequestPriority.toRequestPriority(requestPriorityName);
            }
        }
        typeDefinitionReference = (TypeDefinitionReference)input.readObject();
        typeInfoChangeRequest2 = (ChangeRequest2TypeInfo)input.readObject();
        // Must match writeExternal's instanceof PDSObjectOutput test. On PDS input these five
        // fields keep their current values.
        if (!(input instanceof PDSObjectInput)) {
            contentVector = (Vector)input.readObject();
            hasContents = input.readBoolean();
            httpVector = (Vector)input.readObject();
            operation = (HttpContentOperation)input.readObject();
            theAttributeContainer = (AttributeContainer)input.readObject();
        }
        // Always true for this layout, which is passed back as readVersion's result.
        return true;
    }

    /**
     * Dispatches on the UID read from the stream. The current UID is read here, two other known
     * UIDs go to readers on ChangeRequest2, and any other UID goes to readOldVersion. The extern
     * flag is forwarded as the performedReadExternal argument of the chosen reader.
     */
    protected boolean readVersion(ChangeRequest2 classInstance, ObjectInput input, long readEUID, boolean performedReadExternal, boolean extern)
            throws IOException, ClassNotFoundException {
        // The common path for data written by this class's writeExternal.
        if (readEUID == EXTERNALIZATION_VERSION_UID)
            return readVersion2410392013412268448L(input, readEUID, extern);
        // Known layouts other than the current one are handled by ChangeRequest2, hence the cast
        // of this.
        if (readEUID == -7094230623235765122L)
            return ((ChangeRequest2)this).readVersion_7094230623235765122L(input, readEUID, extern);
        if (readEUID == 3065161632826701561L)
            return ((ChangeRequest2)this).readVersion3065161632826701561L(input, readEUID, extern);
        // Reached only for an unrecognized UID. readOldVersion as defined in this class throws
        // InvalidClassException.
        boolean doRewrite = readOldVersion(input, readEUID, performedReadExternal, extern);
        // If readOldVersion returns for blobbed PDS data, a rewrite is requested so the object is
        // stored again in the current layout.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return doRewrite;
    }

    /**
     * Lets subclasses call VersionableChangeItem's readVersion directly, bypassing this class's
     * dispatch.
     */
    protected boolean super_readVersion_ChangeRequest2(_ChangeRequest2 classInstance, ObjectInput input, long readEUID, boolean performedReadExternal, boolean extern)
            throws IOException, ClassNotFoundException {
        return super.readVersion(classInstance, input, readEUID, performedReadExternal, extern);
    }

    /**
     * Final step of the dispatch: in this class every unknown UID is fatal.
     */
    @Override
    boolean readOldVersion(ObjectInput input, long readEUID, boolean performedReadExternal, boolean extern)
            throws IOException, ClassNotFoundException {
        // The message carries both UIDs, for example stream 123 against local 2410392013412268448,
        // to show which layout the data was written with.
        String errMessage = "Local class not compatible: stream classdesc externalizationVersionUID=" + readEUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
        throw new InvalidClassException(CLASSNAME, errMessage);
    }
}
