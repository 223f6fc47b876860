/*
 * Holds the attributes that belong to one version of a part and forwards master-level attributes
 * to the WTPartMaster returned by getMaster; those are number, name, default unit, the flags,
 * organization, generic type and authoring language. String attributes are checked against a
 * length limit, read lazily from introspection metadata, before they are stored, and several
 * references refuse null, so a vetoed set leaves the field unchanged. State leaves and returns by
 * two routes. One is an object stream that starts with a version number and is read back through
 * readVersion, which dispatches on that number. The other is a set of named datastore columns
 * through PersistentStoreIfc and PersistentRetrieveIfc. The object stream also carries seven
 * content, effectivity, federation and attribute fields, but only when the stream is not a PDS
 * stream.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.access.IdentityAccessControlled;
import wt.analytics.AnalyticsManageable;
import wt.annotation.AnnotationTarget;
import wt.associativity.Associative;
import wt.build.BuildTarget;
import wt.configuration.ConfigurationManageable;
import wt.configuration.ConfiguredVersion;
import wt.configuration.TraceCode;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.effectivity.EffectivityManageable;
import wt.enterprise.RevisionControlled;
import wt.epm.interfaces.WorkspaceTrackable;
import wt.esi.EnterpriseDatable;
import wt.esi.Releasable;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.archive.ArchiveablePrimary;
import wt.fc.fcResource;
import wt.fc.importer.ImportTrackable;
import wt.federation.RepositoryInteroperable;
import wt.filter.NavigationCriteriaOwner;
import wt.folder.history.Movable;
import wt.generic.GenericType;
import wt.generic.Genericizable;
import wt.generic.OVTemplate;
import wt.generic.Variant;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.note.NoteHolder;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOwner;
import wt.occurrence.UsesOccurrenceContext;
import wt.option.IndependentExpressionAssignable;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTPrincipalReference;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.representation.Representable;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.translate.IteratedTranslatable;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersionInfo;
import wt.vc.baseline.Baselineable;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.viewmarkup.Viewable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.requirement.RequirementsManageable;

/**
 * readExternal and readVersion cast this to WTPart, so instances are expected to be WTPart objects
 * at run time. CLASSNAME also names WTPart rather than this class, so introspection lookups and
 * veto messages describe WTPart. The accessors below implement the state required by the long
 * interface list.
 */
public abstract class _WTPart extends RevisionControlled
    implements IteratedTranslatable, PartVersion, ContentHolder, EffectivityManageable, ViewManageable,
        Baselineable, BuildTarget, IBAHolder, IteratedSubjectOfForum,
        RequirementsManageable, Federatable, Representable,
        Typed, ElectronicallySignable, UsesOccurrenceContext, AnnotationTarget,
        ConfigurationManageable, WTContained, Viewable, OrganizationOwnedVersion,
        Releasable, WorkspaceTrackable, PathOccurrenceContext,
        PathOwner, ConfiguredVersion, Genericizable, ImportTrackable, IdentityAccessControlled, OVTemplate,
        Variant, ArchiveablePrimary, NoteHolder, wt.option.ChoiceMappable,
        Interoperable, RepositoryInteroperable, PersistedCollectable,
        AnalyticsManageable, Movable, wt.vc.OneOffVersioned,
        WTPartTypeInterface, NavigationCriteriaOwner, Associative, EnterpriseDatable, IndependentExpressionAssignable, wt.change2.Changeable2, Externalizable
{
    /**
     * Stays at 1 because the class writes its own layout through Externalizable; stream
     * compatibility is decided by EXTERNALIZATION_VERSION_UID, which writeExternal puts first and
     * readVersion compares.
     */
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";
    /**
     * Used as the key for every WTIntrospector lookup and PropertyDisplayName in this class, and
     * as the conceptual class name returned by getConceptualClassname.
     */
    static final String CLASSNAME = WTPart.class.getName();
    /**
     * Property-name constants hold the same strings that the validators pass to introspection and
     * to PropertyChangeEvent, so the two must stay equal; for example, JOB_AUTHORIZATION_NUMBER
     * equals the "jobAuthorizationNumber" used below.
     */
    public static final String JOB_AUTHORIZATION_NUMBER = "jobAuthorizationNumber";
    /**
     * -1 marks the limit as not yet loaded. The field is static, so the first validation on any
     * part fills it and every later part reuses the value.
     */
    static int JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT = -1;
    /**
     * Null is allowed. The field travels in both the object stream and the datastore column of the
     * same name.
     */
    String jobAuthorizationNumber;
    public static final String CONTRACT_NUMBER = "contractNumber";

    public String getJobAuthorizationNumber() {
        return jobAuthorizationNumber;
    }

    /**
     * Validation runs before the assignment, so a WTPropertyVetoException leaves the old value in
     * place.
     */
    public void setJobAuthorizationNumber(String jobAuthorizationNumber)
            throws wt.util.WTPropertyVetoException {
        jobAuthorizationNumberValidate(jobAuthorizationNumber);
        this.jobAuthorizationNumber = jobAuthorizationNumber;
    }

    /**
     * Only WTIntrospectionException switches to the fallback. A descriptor whose UpperLimit value
     * is null or not an Integer surfaces as a runtime exception from the cast-and-unbox chain.
     */
    void jobAuthorizationNumberValidate(String jobAuthorizationNumber)
            throws wt.util.WTPropertyVetoException {

        // The upper limit is looked up once from the introspection metadata
        if (JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT < 1) {
            // Any stored limit below 1 counts as not loaded, so a looked-up value of 0 would cause
            // the lookup to repeat on every call.
            try {
                JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT =
                    ((Integer) ((WTIntrospector.
                            getClassInfo(CLASSNAME)).
                            getPropertyDescriptor("jobAuthorizationNumber").
                            getValue("UpperLimit"))).intValue();
            } catch (WTIntrospectionException err) {
                // The fallback is written into the shared field, so later calls skip introspection
                // and go on using 32.
                JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT = 32;
            }
        }
        // Null skips the length test entirely, which is how the attribute can be cleared.
        if (jobAuthorizationNumber != null) {
            // The stored-length test from PersistenceHelper decides acceptance. Every string
            // attribute in this class passes true as the third argument.
            if (!PersistenceHelper.checkStoredLength(jobAuthorizationNumber.toString(),
                    JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT, true)) {
                // The limit in the message is the smaller of the attribute limit and the number of
                // characters that fit in the largest SQL string. With the fallback 32 and a
                // quotient above 32, the message shows 32. The event carries the current field as
                // the old value and the rejected string as the new one.
                throw new WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.UPPER_LIMIT,
                        new Object[] {
                                new PropertyDisplayName(CLASSNAME,
                                        "jobAuthorizationNumber"),
                                String.valueOf(Math.min(
                                        JOB_AUTHORIZATION_NUMBER_UPPER_LIMIT,
                                        PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                        PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                        },
                        new PropertyChangeEvent(
                                this,
                                "jobAuthorizationNumber",
                                this.jobAuthorizationNumber,
                                jobAuthorizationNumber));
            }
        }
    }
    /**
     * Lazily filled, shared cache for contractNumber, with the same -1 sentinel and the same
     * fallback of 32 as the job authorization limit.
     */
    static int CONTRACT_NUMBER_UPPER_LIMIT = -1;
    String contractNumber;
    public static final String PHASE = "phase";

    public String getContractNumber() {
        return contractNumber;
    }

    /**
     * Validates first and assigns only when no veto is thrown.
     */
    public void setContractNumber(String contractNumber)
            throws wt.util.WTPropertyVetoException {
        contractNumberValidate(contractNumber);
        this.contractNumber = contractNumber;
    }

    /**
     * Same sequence as jobAuthorizationNumberValidate. The limit is loaded once, null is accepted,
     * then the stored-length test runs and an UPPER_LIMIT veto names contractNumber.
     */
    void contractNumberValidate(String contractNumber)
            throws wt.util.WTPropertyVetoException {

        if (CONTRACT_NUMBER_UPPER_LIMIT < 1) {
            try {
                CONTRACT_NUMBER_UPPER_LIMIT =
                    ((Integer) ((WTIntrospector.
                            getClassInfo(CLASSNAME)).
                            getPropertyDescriptor("contractNumber").
                            getValue("UpperLimit"))).intValue();
            } catch (WTIntrospectionException err) {
                CONTRACT_NUMBER_UPPER_LIMIT = 32;
            }
        }
        if (contractNumber != null) {
            if (!PersistenceHelper.checkStoredLength(contractNumber.toString(),
                    CONTRACT_NUMBER_UPPER_LIMIT, true)) {
                throw new WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.UPPER_LIMIT,
                        new Object[] {
                                new PropertyDisplayName(CLASSNAME,
                                        "contractNumber"),
                                String.valueOf(Math.min(
                                        CONTRACT_NUMBER_UPPER_LIMIT,
                                        PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                        PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                        },
                        new PropertyChangeEvent(
                                this,
                                "contractNumber",
                                this.contractNumber,
                                contractNumber));
            }
        }
    }
    /**
     * Shared lazy cache for the phase limit, with -1 meaning not loaded.
     */
    static int PHASE_UPPER_LIMIT = -1;
    String phase;
    public static final String PART_TYPE = "partType";

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase)
            throws wt.util.WTPropertyVetoException {
        // A too-long phase is vetoed here and the field keeps its previous value.
        phaseValidate(phase);
        this.phase = phase;
    }

    /**
     * Same pattern as the other string validators, applied to phase with a fallback of 32.
     */
    void phaseValidate(String phase)
            throws wt.util.WTPropertyVetoException {

        if (PHASE_UPPER_LIMIT < 1) {
            try {
                PHASE_UPPER_LIMIT =
                    ((Integer) ((WTIntrospector.
                            getClassInfo(CLASSNAME)).
                            getPropertyDescriptor("phase").
                            getValue("UpperLimit"))).intValue();
            } catch (WTIntrospectionException err) {
                PHASE_UPPER_LIMIT = 32;
            }
        }
        if (phase != null) {
            if (!PersistenceHelper.checkStoredLength(phase.toString(),
                    PHASE_UPPER_LIMIT, true)) {
                throw new WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.UPPER_LIMIT,
                        new Object[] {
                                new PropertyDisplayName(CLASSNAME,
                                        "phase"),
                                String.valueOf(Math.min(
                                        PHASE_UPPER_LIMIT,
                                        PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                        PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                        },
                        new PropertyChangeEvent(
                                this,
                                "phase",
                                this.phase,
                                phase));
            }
        }
    }
    static int PART_TYPE_UPPER_LIMIT = -1;

    /**
     * Starts at the PartType default, so a new part has a value before any set. The setter checks
     * nothing, and null is handled by the writers, which turn it into a null string.
     */
    PartType partType = PartType.getPartTypeDefault();

    public PartType getPartType() {
        return partType;
    }

    public void setPartType(PartType partType)  {
        // No veto is possible, so any PartType, including null, is stored directly.
        this.partType = partType;
    }
    public static final String SOURCE = "source";
    static int SOURCE_UPPER_LIMIT = -1;

    /**
     * Starts at the Source default and, like partType, is written as a string and rebuilt into an
     * enum on read.
     */
    Source source = Source.getSourceDefault();

    public Source getSource() {
        return source;
    }

    public void setSource(Source source)  {
        // Accepted without validation.
        this.source = source;
    }
    /**
     * Attributes whose paths start with "master>" are read and written through the WTPartMaster
     * from getMaster and are not stored on this version. None of them appear in this class's
     * externalization.
     */
    public static final String NUMBER = "master>number";

    /* Values delegated to the part master */

    public String getNumber() {
        try {
            // A NullPointerException, whether from a missing master or from inside the master's
            // getter, yields null. A master of another type still throws ClassCastException.
            return ((WTPartMaster) getMaster()).getNumber();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unlike the getter, this is unguarded: with no master it throws NullPointerException, and any
     * veto comes from the master's own setter.
     */
    public void setNumber(String number)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setNumber(number);
    }
    public static final String NAME = "master>name";

    public String getName() {
        try {
            // Null master gives null, the same as getNumber.
            return ((WTPartMaster) getMaster()).getName();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unguarded delegation to the master. A missing master throws instead of being ignored.
     */
    public void setName(String name)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setName(name);
    }
    public static final String DEFAULT_UNIT = "master>defaultUnit";

    public QuantityUnit getDefaultUnit() {
        try {
            // Read from the master. A missing master returns null instead of throwing.
            return ((WTPartMaster) getMaster()).getDefaultUnit();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Forwards to the master with no local check.
     */
    public void setDefaultUnit(QuantityUnit defaultUnit)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setDefaultUnit(defaultUnit);
    }
    public static final String END_ITEM = "master>endItem";

    public boolean isEndItem() {
        try {
            // The result is primitive, so a missing master reads as false rather than null.
            return ((WTPartMaster) getMaster()).isEndItem();
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Forwards to the master. Fails with NullPointerException when no master is set.
     */
    public void setEndItem(boolean endItem)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setEndItem(endItem);
    }
    public static final String DEFAULT_TRACE_CODE = "master>defaultTraceCode";

    public TraceCode getDefaultTraceCode() {
        try {
            // Null when there is no master.
            return ((WTPartMaster) getMaster()).getDefaultTraceCode();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    public void setDefaultTraceCode(TraceCode defaultTraceCode)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setDefaultTraceCode(defaultTraceCode);
    }
    public static final String PHANTOM = "master>phantom";

    /**
     * A missing master reads as not phantom.
     */
    public boolean isPhantom() {
        try {
            return ((WTPartMaster) getMaster()).isPhantom();
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    public void setPhantom(boolean phantom)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setPhantom(phantom);
    }
    public static final String HIDE_PART_IN_STRUCTURE = "master>hidePartInStructure";

    /**
     * A boolean indicating if the part may be hidden in a structure
     **/
    public Boolean getHidePartInStructure() {
        try {
            // The result is boxed, so null can come either from the master or from a missing
            // master, and the two cases look the same to the caller.
            return ((WTPartMaster) getMaster()).getHidePartInStructure();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Forwards the Boolean, including null, to the master unchanged.
     */
    public void setHidePartInStructure(Boolean hidePartInStructure)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setHidePartInStructure(hidePartInStructure);
    }
    public static final String SERVICEKIT = "master>servicekit";

    public Boolean getServicekit() {
        try {
            // A missing master and a null master value both return null.
            return ((WTPartMaster) getMaster()).getServicekit();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    public void setServicekit(Boolean servicekit)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setServicekit(servicekit);
    }
    public static final String SERVICEABLE = "master>serviceable";

    public Boolean getServiceable() {
        try {
            // Same null handling as getServicekit.
            return ((WTPartMaster) getMaster()).getServiceable();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    public void setServiceable(Boolean serviceable)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setServiceable(serviceable);
    }

    /* Translation info delegated to the part master */

    public String getAuthoringLanguage() {
        try {
            // Reached through the master's translation info. A null master and a null translation
            // info both give null.
            return ((WTPartMaster) getMaster()).getTranslationInfo().getAuthoringLanguage();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unguarded. A null master or null translation info throws NullPointerException.
     */
    public void setAuthoringLanguage(String authoringLanguage)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).getTranslationInfo().setAuthoringLanguage(authoringLanguage);
    }

    /* wt.content.ContentHolder methods */
    Vector contentVector;

    /**
     * Returns the field reference itself, so a caller that changes the Vector changes this part's
     * content list.
     */
    public Vector getContentVector() {
        return contentVector;
    }

    /**
     * contentVectorValidate has an empty body, so every Vector, including null, is accepted.
     */
    public void setContentVector(Vector contentVector)
            throws wt.util.WTPropertyVetoException {
        contentVectorValidate(contentVector);
        this.contentVector = contentVector;
    }

    /**
     * Empty body, so the setter can never veto.
     */
    void contentVectorValidate(Vector contentVector)
            throws wt.util.WTPropertyVetoException {
    }
    /**
     * Like the other content fields, it travels only in non-PDS object streams. The datastore
     * methods never touch it, so after a datastore read it keeps whatever value the object already
     * had.
     */
    boolean hasContents;

    public boolean isHasContents() {
        return hasContents;
    }

    /**
     * Never vetoed; the validator is empty.
     */
    public void setHasContents(boolean hasContents)
            throws wt.util.WTPropertyVetoException {
        hasContentsValidate(hasContents);
        this.hasContents = hasContents;
    }

    void hasContentsValidate(boolean hasContents)
            throws wt.util.WTPropertyVetoException {
    }
    /**
     * Written and read only in the non-PDS block of the object stream.
     */
    HttpContentOperation operation;

    public HttpContentOperation getOperation() {
        return operation;
    }

    /**
     * Stored without any check.
     */
    public void setOperation(HttpContentOperation operation)
            throws wt.util.WTPropertyVetoException {
        operationValidate(operation);
        this.operation = operation;
    }

    void operationValidate(HttpContentOperation operation)
            throws wt.util.WTPropertyVetoException {

    }
    /**
     * Another non-PDS-only field, stored and read as a raw Vector.
     */
    Vector httpVector;

    public Vector getHttpVector() {
        return httpVector;
    }

    /**
     * No check is applied, and null is accepted.
     */
    public void setHttpVector(Vector httpVector)
            throws wt.util.WTPropertyVetoException {
        httpVectorValidate(httpVector);
        this.httpVector = httpVector;
    }

    void httpVectorValidate(Vector httpVector)
            throws wt.util.WTPropertyVetoException {
    }
    /* wt.effectivity.EffectivityManageable Methods */
    Vector effVector;

    /**
     * Returns the live Vector, not a copy.
     */
    public Vector getEffVector() {
        return effVector;
    }

    /**
     * Effectivity data is accepted as given, and it is written only to non-PDS object streams.
     */
    public void setEffVector(Vector effVector)
            throws wt.util.WTPropertyVetoException {
        effVectorValidate(effVector);
        this.effVector = effVector;
    }

    void effVectorValidate(Vector effVector)
            throws wt.util.WTPropertyVetoException {
    }

    /* wt.vc.views.ViewManageable */

    /**
     * The view this object belongs to
     **/
    ViewReference view;

    /**
     * @see wt.vc.views.ViewReference
     */
    public ViewReference getView() {
        // May be null. getViewName maps a null view to a null name.
        return view;
    }

    /**
     * @see wt.vc.views.ViewReference
     */
    public void setView(ViewReference view) {
        // No validation, so null is allowed. The datastore writer passes false as the last
        // argument for view, where the other object attributes pass true.
        this.view = view;
    }
    static int VARIATION1_UPPER_LIMIT = -1;

    /**
     * Starts at the Variation1 default and is written and read as a string, the same way as
     * partType.
     */
    Variation1 variation1 = Variation1.getVariation1Default();

    /**
     * @see Variation1
     */
    public Variation1 getVariation1() {
        return variation1;
    }

    /**
     * @see Variation1
     */
    public void setVariation1(Variation1 variation1) {
        // Stored directly with no veto.
        this.variation1 = variation1;
    }
    static int VARIATION2_UPPER_LIMIT = -1;

    /**
     * Starts at the Variation2 default. A null column on a datastore read leaves this value in
     * place.
     */
    Variation2 variation2 = Variation2.getVariation2Default();

    /**
     * @see Variation2
     */
    public Variation2 getVariation2() {
        return variation2;
    }

    /**
     * @see Variation2
     */
    public void setVariation2(Variation2 variation2) {
        // Accepted without validation.
        this.variation2 = variation2;
    }

    public String getViewName() {
        try {
            // A null view, or a NullPointerException inside getName, returns null.
            return getView().getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /* wt.iba.value.IBAHolder */

    /**
     * @see wt.iba.value.AttributeContainer
     */
    AttributeContainer theAttributeContainer;

   /**
    * @see wt.iba.value.AttributeContainer
    */
    public AttributeContainer getAttributeContainer() {
        // Returns the held container. It travels only in non-PDS object streams.
        return theAttributeContainer;
    }

    /**
     * @see wt.iba.value.AttributeContainer
     */
    public void setAttributeContainer(AttributeContainer theAttributeContainer){
        // No veto. The datastore methods neither store nor restore this field.
        this.theAttributeContainer = theAttributeContainer;
    }

    /**
     * Starts null. It is set only by the setter, which refuses null, and by non-PDS object-stream
     * reads, so a new part reports null until one of those runs.
     */
    FederatableInfo federatableInfo;

    /**
     * Returns information for this Federatable object.
     * @return FederatableInfo
     */
    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    /**
     * Sets information for this Federatable object; null is rejected.
     * @param federatableInfo
     */
    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException{
        // Validation throws on null before the field can change.
        this.federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        // A NULL_VALUE veto names federatableInfo, and the event carries the current and rejected
        // values.
        if (federatableInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE,
                    new Object[] {new PropertyDisplayName(CLASSNAME, "federatableInfo")},
                    new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
        }
    }

    /**
     * Starts null even though the setter refuses null. Both the object stream and the datastore
     * carry it, so a read can restore any stored value.
     */
    TypeDefinitionReference typeDefinitionReference;

    /**
     * Returns a reference to the TypeDefinition belonging to this Typed object.
     * @return TypeDefinitionReference
     */
    public TypeDefinitionReference getTypeDefinitionReference(){
        return typeDefinitionReference;
    }

    /**
     * Set the TypeDefinitionReference for this Typed object; null is rejected.
     * @param typeDefinitionReference
     */
    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference)  throws WTPropertyVetoException{
        // A null reference is vetoed and the previous reference stays.
        this.typeDefinitionReferenceValidate(typeDefinitionReference);
        this.typeDefinitionReference = typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        // The only rule is non-null. The referenced type definition itself is not inspected.
        if (typeDefinitionReference == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE,
                    new Object[] {new PropertyDisplayName(CLASSNAME, "typeDefinitionReference")},
                    new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference));
        }
    }

    /* Externalizable compatible interface reference string. */

    public static final long EXTERNALIZATION_VERSION_UID =
            6318938768391980052L;

    /**
     * Carried in both routes. Its validator is empty, so null is accepted.
     */
    OneOffVersionInfo oneOffVersionInfo;

    public OneOffVersionInfo getOneOffVersionInfo() {
        return oneOffVersionInfo;
    }

    public void setOneOffVersionInfo(OneOffVersionInfo oneOffVersionInfo)
            throws wt.util.WTPropertyVetoException {
        // oneOffVersionInfoValidate has an empty body, so this setter never vetoes.
        oneOffVersionInfoValidate(oneOffVersionInfo);
        this.oneOffVersionInfo = oneOffVersionInfo;
    }

    void oneOffVersionInfoValidate(OneOffVersionInfo oneOffVersionInfo)
            throws wt.util.WTPropertyVetoException {
    }

    public OneOffVersionIdentifier getOneOffVersionIdentifier() {
        try {
            // A null info object gives a null identifier instead of an exception.
            return getOneOffVersionInfo().getIdentifier();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /* Container methods */

    WTContainerRef containerReference;

    public String getContainerName() {
        try {
            // Reads through getContainerReference, so an override of that getter changes the name
            // returned here. A null reference gives null.
            return getContainerReference().getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public WTContainer getContainer() {
        // Resolves the referenced object only when a reference exists. A null reference yields
        // null without resolving anything.
        return (containerReference != null) ? (WTContainer) containerReference.getObject() : null;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainer(WTContainer container)
            throws wt.util.WTPropertyVetoException, WTException {
        // A null container becomes a null reference, which containerReferenceValidate rejects as
        // REQUIRED_ATTRIBUTE, so neither setter can clear the container. Building the reference
        // can also throw WTException.
        setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
    }

    public void setContainerReference(WTContainerRef containerReference)
            throws wt.util.WTPropertyVetoException {
        // A veto from the validator leaves the old reference in place.
        containerReferenceValidate(containerReference);
        this.containerReference = containerReference;
    }

    // The reference is required and must point to a WTContainer
    void containerReferenceValidate(WTContainerRef containerReference)
            throws wt.util.WTPropertyVetoException {
        // The check passes only when both the reference and its referenced class are non-null. A
        // reference whose referenced class is null is treated like a missing one and falls through
        // to the REQUIRED_ATTRIBUTE veto.
        if (containerReference != null && containerReference.getReferencedClass() != null) {
            // Example: a reference whose referenced class is not WTContainer or a subtype fails
            // isAssignableFrom and is vetoed as WRONG_TYPE, with WTContainerRef as the expected
            // type.
            if (containerReference != null && containerReference.getReferencedClass() != null
                    && !WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
                throw new WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.WRONG_TYPE,
                        new Object[] {
                                new PropertyDisplayName(CLASSNAME, "containerReference"),
                                "WTContainerRef"
                        },
                        new PropertyChangeEvent(this, "containerReference",
                                this.containerReference, this.containerReference));
            }
            // This return is the only way out of the validator without a veto, and so the only
            // path that lets the setter assign the field.
            return;
        }
        // Reached for a null reference or a null referenced class.
        throw new WTPropertyVetoException(
                "wt.introspection.introspectionResource",
                introspectionResource.REQUIRED_ATTRIBUTE,
                new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")},
                new PropertyChangeEvent(this, "containerReference",
                        this.containerReference, this.containerReference));
    }

    /* Organization methods */

    public WTPrincipalReference getOrganizationReference() {
        try {
            // The organization lives on the master, which is cast to OrganizationOwned rather than
            // WTPartMaster. A missing master yields null.
            return ((OrganizationOwned) getMaster()).getOrganizationReference();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unguarded. A null master throws NullPointerException.
     */
    public void setOrganizationReference(WTPrincipalReference organizationReference) throws wt.util.WTPropertyVetoException {
        ((OrganizationOwned) getMaster()).setOrganizationReference(organizationReference);
    }

    public String getOrganizationUniqueIdentifier() {
        try {
            // Walks organization, then identifier, then unique identifier. A null at any step
            // returns null.
            return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getOrganizationCodingSystem() {
        try {
            // Same chain as the unique identifier, ending in the coding system.
            return getOrganization().getOrganizationIdentifier().getCodingSystem();
        } catch (NullPointerException e) {
            return null;
        }
    }

    public String getOrganizationName() {
        try {
            // Takes the name from the organization reference, which comes through the master. A
            // null anywhere gives null.
            return getOrganizationReference().getName();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Boxed so that null means "not set". Only minimumRequired is range-checked, and nothing in
     * this class compares it with maximumAllowed.
     */
    Integer minimumRequired;
    Integer maximumAllowed;

    public Integer getMinimumRequired() {
        return minimumRequired;
    }

    /**
     * Negative values are vetoed before assignment.
     */
    public void setMinimumRequired(Integer minimumRequired)
            throws wt.util.WTPropertyVetoException {
        minimumRequiredValidate(minimumRequired);
        this.minimumRequired = minimumRequired;
    }

    void minimumRequiredValidate(Integer minimumRequired)
            throws wt.util.WTPropertyVetoException {

        // Null skips the check.
        if (minimumRequired != null) {
            // Example: -1 is vetoed with LOWER_LIMIT and 0 is accepted. The comparison goes
            // through floatValue, which keeps the sign of every Integer.
            if (minimumRequired.floatValue() < 0) {
                // The message reports "0" as the lower limit, and the event carries the current
                // and rejected values.
                throw new WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.LOWER_LIMIT,
                        new Object[] {
                                new PropertyDisplayName(CLASSNAME,
                                        "minimumRequired"),
                                "0"
                        },
                        new PropertyChangeEvent(
                                this,
                                "minimumRequired",
                                this.minimumRequired,
                                minimumRequired));
            }
        }
    }

    /**
     * May be null, and any Integer, including a negative one, can be stored.
     */
    public Integer getMaximumAllowed() {
        return maximumAllowed;
    }

    /**
     * maximumAllowedValidate is empty, so this setter never vetoes.
     */
    public void setMaximumAllowed(Integer maximumAllowed)
            throws wt.util.WTPropertyVetoException {
        maximumAllowedValidate(maximumAllowed);
        this.maximumAllowed = maximumAllowed;
    }

    void maximumAllowedValidate(Integer maximumAllowed)
            throws wt.util.WTPropertyVetoException {

    }

    public boolean isCollapsible() {
        try {
            // A missing master reads as false.
            return ((WTPartMaster) getMaster()).isCollapsible();
        }
        catch (NullPointerException e) {
            return false;
        }
    }

    public void setCollapsible(boolean collapsible)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setCollapsible(collapsible);
    }

    public GenericType getGenericType() {
        try {
            // Delegated to the master. Null when there is no master.
            return ((WTPartMaster) getMaster()).getGenericType();
        }
        catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Unguarded forward to the master's setter.
     */
    public void setGenericType(GenericType genericType)
            throws wt.util.WTPropertyVetoException {
        ((WTPartMaster) getMaster()).setGenericType(genericType);
    }

    /**
     * Same lazy shared limit as the other string attributes, but with a larger fallback of 4000.
     */
    static int EXPRESSION_UPPER_LIMIT = -1;
    String expression;

    /**
     * @deprecated
     **/
    @Deprecated
    public String getExpression() {
        return expression;
    }

    /**
     * @deprecated
     **/
    @Deprecated
    public void setExpression(String expression)
            throws wt.util.WTPropertyVetoException {
        // Still validated on each set, even though the accessors are deprecated.
        expressionValidate(expression);
        this.expression = expression;
    }

    /**
     * Same checks as the other string validators. Only the fallback limit differs.
     */
    void expressionValidate(String expression)
            throws wt.util.WTPropertyVetoException {

        // Loads the limit on first use and shares it across parts.
        if (EXPRESSION_UPPER_LIMIT < 1) {
            try {
                EXPRESSION_UPPER_LIMIT =
                    ((Integer) ((WTIntrospector.
                            getClassInfo(CLASSNAME)).
                            getPropertyDescriptor("expression").
                            getValue("UpperLimit"))).intValue();
            } catch (WTIntrospectionException err) {
                // Example: when introspection fails the limit becomes 4000, so a 4001-character
                // expression that fails the stored-length test is vetoed.
                EXPRESSION_UPPER_LIMIT = 4000;
            }
        }
        if (expression != null) {
            if (!PersistenceHelper.checkStoredLength(expression.toString(),
                    EXPRESSION_UPPER_LIMIT, true)) {
                // The UPPER_LIMIT message names expression and reports the smaller of the limit
                // and the SQL string capacity in characters.
                throw new WTPropertyVetoException(
                        "wt.introspection.introspectionResource",
                        introspectionResource.UPPER_LIMIT,
                        new Object[] {
                                new PropertyDisplayName(CLASSNAME,
                                        "expression"),
                                String.valueOf(Math.min(
                                        EXPRESSION_UPPER_LIMIT,
                                        PersistenceHelper.DB_MAX_SQL_STRING_SIZE /
                                        PersistenceHelper.DB_MAX_BYTES_PER_CHAR))
                        },
                        new PropertyChangeEvent(
                                this,
                                "expression",
                                this.expression,
                                expression));
            }
        }
    }

    /**
     * <I><B>Required</B></I>
     * The interoperability information.
     **/
    InteropInfo interopInfo = InteropInfo.newDefaultInteropInfo();

    public InteropInfo getInteropInfo() {
        // Starts as InteropInfo.newDefaultInteropInfo(), and the setter refuses null, so only a
        // read can leave it null.
        return interopInfo;
    }

    /**
     * Validates first, so a null argument leaves the current info in place.
     */
    public void setInteropInfo(InteropInfo interopInfo) throws wt.util.WTPropertyVetoException{
        this.interopInfoValidate(interopInfo);
        this.interopInfo = interopInfo;
    }

    void interopInfoValidate(InteropInfo interopInfo) throws wt.util.WTPropertyVetoException {
        // The only rule is non-null, reported as NULL_VALUE.
        if (interopInfo == null){
            throw new WTPropertyVetoException("wt.fc.fcResource",
                    fcResource.NULL_VALUE,
                    new Object[] {new PropertyDisplayName(CLASSNAME, "interopInfo")},
                    new PropertyChangeEvent(this, "interopInfo", this.interopInfo, interopInfo));
        }
    }


	/**
	 * Each part gets its own WTPartTypeInfo instance at construction. Both routes carry it.
	 */
	WTPartTypeInfo typeInfoWTPart =  new WTPartTypeInfo();

	/**
	 * Returns the WTPartTypeInfo object held by this part.
	 * @see wt.part.WTPartTypeInfo
	 **/
	public WTPartTypeInfo getTypeInfoWTPart(){
		// Returns the held instance, so changes made through it affect this part.
		return typeInfoWTPart;
	}

	public void setTypeInfoWTPart(WTPartTypeInfo typeInfoWTPart){
		// Unchecked, so null can be stored here.
		this.typeInfoWTPart = typeInfoWTPart;
	}

    /**
     * Return the introspection classname
     * @see wt.introspection.ClassInfo
     **/
    public String getConceptualClassname() {
       // Returns the WTPart name, so introspection of a subclass instance still describes WTPart.
       return CLASSNAME;
    }

    /**
     * Return the ClassInfo for the conceptual class
     * @see wt.introspection.ClassInfo
     **/
    public ClassInfo getClassInfo() throws WTIntrospectionException {
       // Looks up introspection metadata by the conceptual class name, not the runtime class.
       return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType(){
       try {
      // The display name comes from introspection metadata.
      return this.getClassInfo().getDisplayName();
   } catch (WTIntrospectionException e) {
      // When introspection fails, a label is built from the conceptual class name with '.' as the
      // separator, so a label is returned instead of an exception.
      return WTStringUtilities.tail(this.getConceptualClassname(), '.');
   }
    }

    // --------------------------------------------------------------
    //             Externalizable Interface Implementation
    // --------------------------------------------------------------
    @SuppressWarnings({"unchecked"})
    public void writeExternal(ObjectOutput output) throws IOException {
        // The version number is written first. readExternal reads it first and uses it to choose
        // the reader in readVersion.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // Superclass state follows the version number. The current-version reader restores it with
        // super.readExternal before reading this class's fields.
        super.writeExternal(output);

        // Fields follow in alphabetical order of name, and readVersion6318938768391980052L reads
        // them in the same order. Adding, removing or reordering a write without the matching
        // change there would misread every stream.
        output.writeObject(containerReference);

        output.writeObject(contractNumber);

        output.writeObject(expression);

        output.writeObject(interopInfo);

        output.writeObject(jobAuthorizationNumber);

        output.writeObject(maximumAllowed);

        output.writeObject(minimumRequired);

        output.writeObject(oneOffVersionInfo);

        // Enums are written as their getStringValue strings, with null for a null field. The
        // reader turns the string back into an enum.
        output.writeObject(((partType == null) ? null : partType.getStringValue()));

        output.writeObject(phase);

        output.writeObject(((source == null) ? null : source.getStringValue()));

        output.writeObject(typeDefinitionReference);

        // WTPartTypeInfo is written as an object, and its own serialization applies.
        output.writeObject(typeInfoWTPart);

        output.writeObject(((variation1 == null) ? null : variation1.getStringValue()));

        output.writeObject(((variation2 == null) ? null : variation2.getStringValue()));

        // The last field common to every stream. The content and effectivity block below is
        // appended only for non-PDS output.
        output.writeObject(view);

        // Transient-like fields are not written to the datastore stream
        if (!(output instanceof PDSObjectOutput)){

            // These seven writes must stay in step with the non-PDS block in
            // readVersion6318938768391980052L. hasContents is the only primitive and uses
            // writeBoolean.
            output.writeObject(contentVector);

            output.writeObject(effVector);

            output.writeObject(federatableInfo);

            output.writeBoolean(hasContents);

            output.writeObject(httpVector);

            output.writeObject(operation);

            output.writeObject(theAttributeContainer);
        }

    }

    /**
     * Lets subclasses write the RevisionControlled state without going through this class's
     * writeExternal.
     */
    protected void super_writeExternal_WTPart(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    @SuppressWarnings({"unchecked"})
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Both flags are passed as false. readVersion forwards legacyPDSObject as the reader's
        // pdsControlled argument, so the superclass state is read from the stream before this
        // class's fields.
        long version = input.readLong();
        // The stream layout is chosen by the version written first
        if (readVersion((WTPart)this, input, version, false, false)) return;
    }

    /**
     * Gives subclasses direct access to RevisionControlled.readExternal, bypassing this class's
     * override.
     */
    protected void super_readExternal_WTPart(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Writes named columns with no version number, and omits the seven content, effectivity,
     * federation and attribute fields. Enums are stored through toString here, while the object
     * stream uses getStringValue.
     */
    public void writeExternal(PersistentStoreIfc output)
                        throws SQLException,
                               DatastoreException {
        super.writeExternal(output);

        // Most object attributes pass true as the last argument. Only view, at the end, passes
        // false.
        output.writeObject("containerReference", containerReference, WTContainerRef.class, true);

        output.setString("contractNumber", contractNumber);

        output.setString("expression", expression);

        output.writeObject("interopInfo", interopInfo, InteropInfo.class, true);

        output.setString("jobAuthorizationNumber", jobAuthorizationNumber);

        // Integer values go through setIntObject, so a null minimum or maximum can be stored as
        // null.
        output.setIntObject("maximumAllowed", maximumAllowed);

        output.setIntObject("minimumRequired", minimumRequired);

        output.writeObject("oneOffVersionInfo", oneOffVersionInfo, OneOffVersionInfo.class, true);

        // A null partType is stored as a null string, and the reader then keeps the in-memory
        // default.
        output.setString("partType", ((partType == null) ? null : partType.toString()));

        output.setString("phase", phase);

        output.setString("source", ((source == null) ? null : source.toString()));

        output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);

        output.writeObject("typeInfoWTPart", typeInfoWTPart, WTPartTypeInfo.class, true);

        output.setString("variation1", ((variation1 == null) ? null : variation1.toString()));

        output.setString("variation2", ((variation2 == null) ? null : variation2.toString()));

        // The single object column written with the last argument false. readExternal reads it
        // with false as well.
        output.writeObject("view", view, ViewReference.class, false);

    }

    public void readExternal(PersistentRetrieveIfc input)
                        throws SQLException,
                               DatastoreException  {
        // Superclass columns are restored first, before this class's own columns, matching the
        // writer.
        super.readExternal(input);
        // The current value is passed as the second argument of each readObject call, alongside
        // the class and flag used when writing.
        containerReference = (WTContainerRef)input.readObject("containerReference", containerReference, WTContainerRef.class, true);
        contractNumber = (String)input.getString("contractNumber");
        expression = (String)input.getString("expression");
        interopInfo = (InteropInfo)input.readObject("interopInfo", interopInfo, InteropInfo.class, true);
        jobAuthorizationNumber = (String)input.getString("jobAuthorizationNumber");
        maximumAllowed = (Integer)input.getIntObject("maximumAllowed");
        minimumRequired = (Integer)input.getIntObject("minimumRequired");
        oneOffVersionInfo = (OneOffVersionInfo)input.readObject("oneOffVersionInfo", oneOffVersionInfo, OneOffVersionInfo.class, true);

        String strpartType = (String)input.getString("partType");
        // A null column leaves partType at its current value, which for a new object is the
        // default from the field initializer.
        if (strpartType != null){
            // The runtime class, not CLASSNAME, is handed to the constrained-enum lookup.
            partType = (PartType)ClassInfo.getConstrainedEnum(this.getClass(), "partType", strpartType);
            if (partType == null){
                // not found in ClassInfo cache, try to resolve from internal lookup table
                partType = PartType.toPartType(strpartType);
            }
        }

        // Plain string column. Null is kept as null.
        phase = (String)input.getString("phase");

        String strsource = (String)input.getString("source");
        // Same resolution as partType: a null column keeps the current Source, otherwise the
        // constrained-enum lookup runs before the Source lookup.
        if (strsource != null){
            source = (Source)ClassInfo.getConstrainedEnum(this.getClass(), "source", strsource);
            if (source == null){
                // not found in ClassInfo cache, try to resolve from internal lookup table
                source = Source.toSource(strsource);
            }
        }

        // Read back even though the setter refuses null. The stored value is taken as it is.
        typeDefinitionReference = (TypeDefinitionReference)input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        typeInfoWTPart = (WTPartTypeInfo)input.readObject("typeInfoWTPart", typeInfoWTPart, WTPartTypeInfo.class, true);

        String strvariation1 = (String)input.getString("variation1");
        // A null column keeps the current Variation1.
        if (strvariation1 != null){
            variation1 = (Variation1)ClassInfo.getConstrainedEnum(this.getClass(), "variation1", strvariation1);
            if (variation1 == null){
                // not found in ClassInfo cache, try to resolve from internal lookup table
                variation1 = Variation1.toVariation1(strvariation1);
            }
        }

        String strvariation2 = (String)input.getString("variation2");
        // A null column keeps the current Variation2. Otherwise the value is resolved like
        // partType.
        if (strvariation2 != null){
            variation2 = (Variation2)ClassInfo.getConstrainedEnum(this.getClass(), "variation2", strvariation2);
            if (variation2 == null){
                // not found in ClassInfo cache, try to resolve from internal lookup table
                variation2 = Variation2.toVariation2(strvariation2);
            }
        }

        // Read with false as the last argument, matching the writer.
        view = (ViewReference)input.readObject("view", view, ViewReference.class, false);

    }

	/**
	 * Reads the layout written by writeExternal(ObjectOutput) after the version number. When
	 * pdsControlled is true, the superclass state is not read here.
	 */
	boolean readVersion6318938768391980052L(ObjectInput input, long version, boolean pdsControlled) throws IOException, ClassNotFoundException {

		if (! pdsControlled){
			super.readExternal(input);
		}
        // From here on, each read must match a write in writeExternal, in the same order.
        containerReference = (WTContainerRef)input.readObject();

        contractNumber = (String)input.readObject();

        expression = (String)input.readObject();

        interopInfo = (InteropInfo)input.readObject();

        jobAuthorizationNumber = (String)input.readObject();

        maximumAllowed = (Integer)input.readObject();

        minimumRequired = (Integer)input.readObject();

        oneOffVersionInfo = (OneOffVersionInfo)input.readObject();

        // Reads the string written from getStringValue.
        String strpartType = ((String)input.readObject());
        try{
            // The general enumerated-type conversion is tried first. A WTInvalidParameterException
            // sends the string to the PartType lookup.
            partType = (PartType)EnumeratedTypeUtil.toEnumeratedType(strpartType);
        }catch(WTInvalidParameterException e){
            // fall back to the lookup by string value
            partType = PartType.toPartType(strpartType);
        }

        // Read between partType and source, matching the writer's alphabetical order.
        phase = (String)input.readObject();

        String strsource = ((String)input.readObject());
        try{
            // Same two-step resolution as partType, using the Source lookup on failure.
            source = (Source)EnumeratedTypeUtil.toEnumeratedType(strsource);
        }catch(WTInvalidParameterException e){
            // fall back to the lookup by string value
            source = Source.toSource(strsource);
        }

        typeDefinitionReference = (TypeDefinitionReference)input.readObject();

        // Cast to WTPartTypeInfo; a different object in this slot would throw ClassCastException.
        typeInfoWTPart = (WTPartTypeInfo)input.readObject();

        String strvariation1 = ((String)input.readObject());
        try{
            // Converted with the general enumerated-type utility, with the Variation1 lookup as
            // fallback.
            variation1 = (Variation1)EnumeratedTypeUtil.toEnumeratedType(strvariation1);
        }catch(WTInvalidParameterException e){
            // fall back to the lookup by string value
            variation1 = Variation1.toVariation1(strvariation1);
        }

        String strvariation2 = ((String)input.readObject());
        try{
            // Same conversion for variation2, with the Variation2 lookup as fallback.
            variation2 = (Variation2)EnumeratedTypeUtil.toEnumeratedType(strvariation2);
        }catch(WTInvalidParameterException e){
            // fall back to the lookup by string value
            variation2 = Variation2.toVariation2(strvariation2);
        }

        // The last field common to both stream kinds.
        view = (ViewReference)input.readObject();

		// The seven extra fields are present only in non-PDS streams, so this check must agree
		// with the writer's PDSObjectOutput check.
		if (! (input instanceof PDSObjectInput)){

          contentVector = (Vector)input.readObject();

          effVector = (Vector)input.readObject();

          federatableInfo = (FederatableInfo)input.readObject();

          // The only primitive read, matching writeBoolean in the writer.
          hasContents = input.readBoolean();

          httpVector = (Vector)input.readObject();

          operation = (HttpContentOperation)input.readObject();

          theAttributeContainer = (AttributeContainer)input.readObject();

        }

		// Returns true once every field for this layout has been read.
		return true;
	}

    protected boolean readVersion(WTPart thisObject, ObjectInput input,
                         long version, boolean pdsControlled, boolean legacyPDSObject)
                        throws IOException, ClassNotFoundException  {

        // Dispatch on the externalization version found in the stream
        if (version == EXTERNALIZATION_VERSION_UID) {
            // The current layout. Its third argument is legacyPDSObject, so the superclass state
            // is read in-line unless legacyPDSObject is true.
            return readVersion6318938768391980052L(input, version, legacyPDSObject);

        } else if (version == 5938256617789424362L) {
            // Each of three earlier version numbers is read by a readVersion method on WTPart
            // named after that number.
            return ((WTPart)this).readVersion5938256617789424362L(input, version, legacyPDSObject);

        } else if (version == -6360524394632718960L) {
            return ((WTPart)this).readVersion_6360524394632718960L(input, version, legacyPDSObject);

        } else if (version == 1969555972987043112L) {
            return ((WTPart)this).readVersion1969555972987043112L(input, version, legacyPDSObject);

        } else {
            // Any other number goes to readOldVersion, which in this class throws
            // InvalidClassException. The rewrite request below is reached only when an override
            // returns normally.
            boolean converted = readOldVersion(input, version, pdsControlled, legacyPDSObject);

            // An evolved object read from the datastore is flagged for rewriting
            if (input instanceof PDSObjectInput)
            {
                // For PDS input, asks EvolvableHelper to rewrite the stored blob after an older
                // layout has been converted.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return converted;
        }
    }

    /**
     * Exposes the RevisionControlled version dispatch to subclasses.
     */
    protected boolean super_readVersion_WTPart (_WTPart thisObject, ObjectInput
                                input, long version,
                                boolean pdsControlled, boolean legacyPDSObject)
                                        throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, version,
                                        pdsControlled, legacyPDSObject);
    }

    boolean readOldVersion(ObjectInput input, long version,
                         boolean pdsControlled, boolean legacyPDSObject)
                         throws IOException, ClassNotFoundException {
        // Example: a stream carrying version 42 fails with a message that reports 42 as the stream
        // value and EXTERNALIZATION_VERSION_UID as the local value.
        throw new InvalidClassException(CLASSNAME,
            "Local class not compatible: stream classdesc externalizationVersionUID=" +
            version + " local class externalizationVersionUID=" +
            EXTERNALIZATION_VERSION_UID);
    }

}
