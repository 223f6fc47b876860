package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.enterprise.TemplateInfo;
import wt.facade.persistedcollection.PersistedCollectable;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.IteratedLifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.lifecycle.State;
import wt.meeting.actionitem.IteratedSubjectOfActionItem;
import wt.notify.Notifiable;
import wt.org.OrganizationOwned;
import wt.org.OrganizationOwnedMaster;
import wt.org.OrganizationOwnedVersion;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersionInfo;
import wt.vc.OneOffVersioned;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;

public abstract class _VersionableChangeItem extends WTObject implements
        ChangeItem, OneOffVersioned, Notifiable, IteratedLifeCycleManaged,
        DomainAdministered, Indexable, Ownable, OrganizationOwnedVersion,
        SecurityLabeled, PolicyAccessControlled, Federatable,
        PersistedCollectable, IteratedSubjectOfActionItem, Externalizable {

    static final long serialVersionUID = 1L;

    static final String RESOURCE = "wt.change2.change2Resource";

    /**
     * This holds the name of the concrete VersionableChangeItem class, not this abstract base.
     * getConceptualClassname, introspection lookups and veto messages all use that name.
     */
    static final String CLASSNAME = VersionableChangeItem.class.getName();

    public static final String LATEST = "latest";

    /**
     * New objects start marked as latest until a setter or a read says otherwise.
     */
    boolean latest = true;

    public static final String CREATOR = "creator";

    WTPrincipalReference creator;

    public static final String NEED_DATE = "needDate";

    Timestamp needDate;

    public static final String INVESTIGATION_REQUIRED = "investigationRequired";

    Boolean investigationRequired;

    public static final String INVESTIGATION_COMPLETED = "investigationCompleted";

    Boolean investigationCompleted;

    public static final String ORIGINATING_LOCATION = "originatingLocation";

    ObjectReference originatingLocation;

    public static final String ORIGINATED_BY = "originatedBy";

    ObjectReference originatedBy;

    /**
     * @return the latest
     */
    public boolean isLatest() {
        return latest;
    }

    /**
     * @param latest
     *            the latest to set
     */
    public void setLatest(boolean latest) throws WTPropertyVetoException {
        // Every validating setter runs its check before assigning, so a veto leaves the field
        // unchanged. The no-op validators accept any value, including null.
        latestValidate(latest);
        this.latest = latest;
    }

    void latestValidate(boolean newLatest) throws WTPropertyVetoException {
    }

    /**
     * @return the creator
     */
    public WTPrincipalReference getCreator() {
        return creator;
    }

    /**
     * @return the needDate
     */
    public Timestamp getNeedDate() {
        return needDate;
    }

    /**
     * @param needDate
     *            the needDate to set
     */
    public void setNeedDate(Timestamp needDate) throws WTPropertyVetoException {
        needDateValidate(needDate);
        this.needDate = needDate;
    }

    void needDateValidate(Timestamp newNeedDate) throws WTPropertyVetoException {
    }

    /**
     * @return the investigationRequired
     */
    public Boolean getInvestigationRequired() {
        return investigationRequired;
    }

    /**
     * @param investigationRequired
     *            the investigationRequired to set
     */
    public void setInvestigationRequired(Boolean investigationRequired)
        throws WTPropertyVetoException {
        investigationRequiredValidate(investigationRequired);
        this.investigationRequired = investigationRequired;
    }

    void investigationRequiredValidate(Boolean newInvestigationRequired)
        throws WTPropertyVetoException {
    }

    /**
     * @return the investigationCompleted
     */
    public Boolean getInvestigationCompleted() {
        return investigationCompleted;
    }

    /**
     * @param investigationCompleted
     *            the investigationCompleted to set
     */
    public void setInvestigationCompleted(Boolean investigationCompleted)
        throws WTPropertyVetoException {
        investigationCompletedValidate(investigationCompleted);
        this.investigationCompleted = investigationCompleted;
    }

    void investigationCompletedValidate(Boolean newInvestigationCompleted)
        throws WTPropertyVetoException {
    }

    /**
     * @return the originatingLocation
     */
    public ObjectReference getOriginatingLocation() {
        return originatingLocation;
    }

    /**
     * @param originatingLocation
     *            the originatingLocation to set
     */
    public void setOriginatingLocation(ObjectReference originatingLocation)
        throws WTPropertyVetoException {
        originatingLocationValidate(originatingLocation);
        this.originatingLocation = originatingLocation;
    }

    void originatingLocationValidate(
            ObjectReference newOriginatingLocation)
        throws WTPropertyVetoException {
    }

    /**
     * @return the originatedBy
     */
    public ObjectReference getOriginatedBy() {
        return originatedBy;
    }

    /**
     * @param originatedBy
     *            the originatedBy to set
     */
    public void setOriginatedBy(ObjectReference originatedBy)
        throws WTPropertyVetoException {
        originatedByValidate(originatedBy);
        this.originatedBy = originatedBy;
    }

    void originatedByValidate(
            ObjectReference newOriginatedBy) throws WTPropertyVetoException {
    }

    /**
     * Convenience method to retrieve the e-mail attribute of the creator.
     *
     * @return A String containing the e-mail address of the object's creator OR
     *         null if the creator is not set or if the e-mail address is null.
     */
    public String getCreatorEMail() {
        // The catch turns a missing creator into null. It also turns any NullPointerException
        // raised inside getEMail into null, so such failures are not reported.
        try {
            return getCreator().getEMail();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to retrieve the principal name of the creator.
     *
     * @return A String containing the principal name of the object's creator OR
     *         null if the creator is not set.
     */
    public String getCreatorName() {
        try {
            return getCreator().getName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to retrieve the full name of the creator.
     *
     * @return A String containing the full name of the object's creator OR null
     *         if the creator is not set or the fullname is not set for the
     *         creator.
     */
    public String getCreatorFullName() {
        try {
            return getCreator().getFullName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    TemplateInfo template;

    /**
     * @return the template
     */
    public TemplateInfo getTemplate() {
        return template;
    }

    /**
     * @param template
     *            the template to set
     */
    public void setTemplate(TemplateInfo template)
        throws WTPropertyVetoException {
        templateValidate(template);
        this.template = template;
    }

    void templateValidate(
            TemplateInfo newTemplate) throws WTPropertyVetoException {
        // template is mandatory; a null value is vetoed with the field's display name.
        if (newTemplate == null)
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "template") },
                    new PropertyChangeEvent(this, "template",
                            this.template, newTemplate));
    }

    /**
     * Convenience method to return whether or not this object is templated, or
     * will be created as templated.
     *
     * @return <code>true</code> if this object is templated; <code>false</code>
     *         if not templated.
     */
    public boolean isTemplated() {
        try {
            // An object with no template counts as not templated.
            return getTemplate().isTemplated();
        } catch (NullPointerException ip) {
            return false;
        }
    }

    OneOffVersionInfo oneOffVersionInfo;

    /**
     * @return the oneOffVersionInfo
     */
    public OneOffVersionInfo getOneOffVersionInfo() {
        return oneOffVersionInfo;
    }

    /**
     * @param oneOffVersionInfo
     *            the oneOffVersionInfo to set
     */
    public void setOneOffVersionInfo(OneOffVersionInfo oneOffVersionInfo)
        throws WTPropertyVetoException {
        oneOffVersionInfoValidate(oneOffVersionInfo);
        this.oneOffVersionInfo = oneOffVersionInfo;
    }

    void oneOffVersionInfoValidate(
            OneOffVersionInfo newOneOffVersionInfo)
        throws WTPropertyVetoException {
    }

    /**
     * Convenience method to return the object's one-off version identifier.
     *
     * @return A OneOffVersionIdentifier identifying the object's one-off
     *         version.
     */
    public OneOffVersionIdentifier getOneOffVersionIdentifier() {
        try {
            return getOneOffVersionInfo().getIdentifier();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    VersionInfo versionInfo;

    /**
     * @return the versionInfo
     */
    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * @param versionInfo
     *            the versionInfo to set
     */
    public void setVersionInfo(VersionInfo versionInfo)
        throws WTPropertyVetoException {
        versionInfoValidate(versionInfo);
        this.versionInfo = versionInfo;
    }

    void versionInfoValidate(VersionInfo newVersionInfo)
        throws WTPropertyVetoException {
        // versionInfo is mandatory; null is vetoed. getVersionIdentifier still guards against
        // null, because the field can be null before any setter runs.
        if (newVersionInfo == null)
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "versionInfo") },
                    new PropertyChangeEvent(this, "versionInfo",
                            this.versionInfo, newVersionInfo));
    }

    /**
     * Convenience method to return the object's version identifier.
     *
     * @return A VersionIdentifier identifying the object's version.
     */
    public VersionIdentifier getVersionIdentifier() {
        try {
            return getVersionInfo().getIdentifier();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    ControlBranch controlBranch;

    /**
     * @return the controlBranch
     */
    public ControlBranch getControlBranch() {
        return controlBranch;
    }

    /**
     * @param controlBranch
     *            the controlBranch to set
     */
    public void setControlBranch(ControlBranch controlBranch)
        throws WTPropertyVetoException {
        controlBranchValidate(controlBranch);
        this.controlBranch = controlBranch;
    }

    void controlBranchValidate(
            ControlBranch newControlBranch) throws WTPropertyVetoException {
    }

    IterationInfo iterationInfo;

    /**
     * @return the iterationInfo
     */
    public IterationInfo getIterationInfo() {
        return iterationInfo;
    }

    /**
     * @param iterationInfo
     *            the iterationInfo to set
     */
    public void setIterationInfo(IterationInfo iterationInfo)
        throws WTPropertyVetoException {
        iterationInfoValidate(iterationInfo);
        this.iterationInfo = iterationInfo;
    }

    void iterationInfoValidate(
            IterationInfo newIterationInfo) throws WTPropertyVetoException {
        // iterationInfo is mandatory when set through the setter. The getters below still guard
        // against null for objects not yet populated.
        if (newIterationInfo == null)
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "iterationInfo") },
                    new PropertyChangeEvent(this, "iterationInfo",
                            this.iterationInfo, newIterationInfo));
    }

    /**
     * Convenience method to retrieve the note assigned to the iteration
     * identifier.
     *
     * @return A String containing the note associated with the object's
     *         iteration identifier.
     */
    public String getIterationNote() {
        try {
            return getIterationInfo().getNote();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to retrieve the IterationIdentifiers modifier.
     *
     * @return A WTPrincipalReference to the IterationIdentifiers modifier.
     */
    public WTPrincipalReference getModifier() {
        try {
            return getIterationInfo().getModifier();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to retrieve the e-mail attribute of the modifier.
     *
     * @return A String containing the e-mail address of the object's modifier
     *         OR null if it the e-mail address was not provided.
     */
    public String getModifierEMail() {
        try {
            // Any null link in the chain, from iterationInfo to modifier, yields null instead of
            // an exception.
            return getIterationInfo().getModifier().getEMail();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to retrieve the principal name of the modifier.
     *
     * @return A String containing the principal name of the object's modifier OR
     *         null if it was not set.
     */
    public String getModifierName() {
        try {
            return getIterationInfo().getModifier().getName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to retrieve the full name of the modifier.
     *
     * @return A String containing the full name of the object's modifier OR null
     *         if it was not set.
     */
    public String getModifierFullName() {
        try {
            return getIterationInfo().getModifier().getFullName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to return the object's iteration identifier.
     *
     * @return IterationIdentifier identifying the object's iteration.
     */
    public IterationIdentifier getIterationIdentifier() {
        try {
            return getIterationInfo().getIdentifier();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method to return the object's branch identifier.
     *
     * @return long containing the object's branch identifier.
     */
    public long getBranchIdentifier() {
        try {
            return getIterationInfo().getBranchId();
        } catch (NullPointerException ip) {
            // 0L is returned when iterationInfo is null, so a result of 0 cannot by itself be told
            // apart from a stored branch id of 0.
            return 0L;
        }
    }

    /**
     * Convenience method to ask an object whether or not it is the latest
     * iteration.
     *
     * @return <code>true</code> if the iteration info marks this object as the
     *         latest iteration; <code>false</code> otherwise.
     */
    public boolean isLatestIteration() {
        try {
            // Without iterationInfo, the object reports that it is not the latest iteration. This
            // is separate from the latest field, which defaults to true.
            return getIterationInfo().isLatest();
        } catch (NullPointerException ip) {
            return false;
        }
    }

    ObjectReference masterReference;

    /**
     * Convenience method to return the object's master.
     *
     * @return The object's master object.
     */
    public Mastered getMaster() {
        // Returns null when no master reference is set. Otherwise it returns the referenced object
        // cast to Mastered.
        return masterReference != null ? (Mastered) masterReference
                .getObject() : null;
    }

    /**
     * @return the masterReference
     */
    public ObjectReference getMasterReference() {
        return masterReference;
    }

    /**
     * @param master
     *            the master to set
     */
    public void setMaster(Mastered master) throws WTPropertyVetoException,
            WTException {
        // A null master becomes a null reference, which masterReferenceValidate vetoes. A non-null
        // master that is not an OrganizationOwnedMaster throws ClassCastException before
        // validation runs.
        setMasterReference(master == null ? null : ObjectReference
                .newObjectReference((OrganizationOwnedMaster) master));
    }

    /**
     * @param masterReference
     *            the masterReference to set
     */
    public void setMasterReference(ObjectReference masterReference)
        throws WTPropertyVetoException {
        masterReferenceValidate(masterReference);
        this.masterReference = masterReference;
    }

    void masterReferenceValidate(
            ObjectReference newMasterReference) throws WTPropertyVetoException {
        // A master reference is required and must name a class. It is vetoed when null or when
        // getReferencedClass() is null, and the second check then rejects a class that is not
        // Mastered. Unlike the other validators here, these vetoes use the introspection resource
        // bundle.
        if (newMasterReference == null
                || newMasterReference.getReferencedClass() == null)
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "22",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "masterReference") },
                    new PropertyChangeEvent(this, "masterReference",
                            masterReference, newMasterReference));
        if (newMasterReference != null
                && newMasterReference.getReferencedClass() != null
                && !Mastered.class.isAssignableFrom(newMasterReference
                        .getReferencedClass()))
            throw new WTPropertyVetoException(
                    "wt.introspection.introspectionResource",
                    "35",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "masterReference"),
                        "ObjectReference" },
                    new PropertyChangeEvent(this, "masterReference",
                            masterReference, newMasterReference));
    }

    static int EVENT_SET_UPPER_LIMIT = -1;

    WTStringSet eventSet;

    /**
     * @return the eventSet
     */
    public WTStringSet getEventSet() {
        return eventSet;
    }

    /**
     * @param eventSet
     *            the eventSet to set
     */
    public void setEventSet(WTStringSet eventSet) {
        // No validation: null and any set are accepted as given. setEntrySet, setDomainRef,
        // setIndexerSet, setOwnership and setSecurityLabels behave the same way.
        this.eventSet = eventSet;
    }

    LifeCycleState state;

    /**
     * @return the state
     */
    public LifeCycleState getState() {
        return state;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(LifeCycleState state) throws WTPropertyVetoException {
        stateValidate(state);
        this.state = state;
    }

    void stateValidate(LifeCycleState newState)
        throws WTPropertyVetoException {
        // A lifecycle state is mandatory through the setter. The lifecycle getters below return
        // null or false while it is absent.
        if (newState == null)
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "state") },
                    new PropertyChangeEvent(this, "state", this.state,
                            newState));
    }

    /**
     * Returns the name of the lifecycle template of this object.
     *
     * @return Name of this object's lifecycle template in this object's
     *         location.
     */
    public String getLifeCycleName() {
        try {
            return getState().getLifeCycleId().getName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Returns the current state of this object.
     *
     * @return Current state of this object in its context.
     */
    public State getLifeCycleState() {
        try {
            return getState().getState();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Method to ask a LifeCycleManaged object whether or not it is at a gate.
     *
     * @return <code>true</code> if the LifeCycleManaged object is at a gate;
     *         <code>false</code> if not.
     */
    public boolean isLifeCycleAtGate() {
        try {
            // Without a lifecycle state, the object reports that it is not at a gate.
            return getState().isAtGate();
        } catch (NullPointerException ip) {
            return false;
        }
    }

    /**
     * Returns the lifecycle template reference of this object.
     *
     * @return Reference to this object's lifecycle template.
     */
    public LifeCycleTemplateReference getLifeCycleTemplate() {
        try {
            return getState().getLifeCycleId();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Returns the basic indicator of this object.
     *
     * @return TRUE if this object is basic; otherwise, FALSE
     *
     */
    public boolean isLifeCycleBasic() {
        try {
            // False when either the state or its lifecycle template reference is missing.
            return getState().getLifeCycleId().isBasic();
        } catch (NullPointerException ip) {
            return false;
        }
    }

    AclEntrySet entrySet;

    /**
     * @return the entrySet
     */
    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    /**
     * @param entrySet
     *            the entrySet to set
     */
    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    AdministrativeLock administrativeLock;

    /**
     * @return the administrativeLock
     */
    public AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    /**
     * @param administrativeLock
     *            the administrativeLock to set
     */
    public void setAdministrativeLock(
            AdministrativeLock administrativeLock)
        throws WTPropertyVetoException {
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
    }

    void administrativeLockValidate(
            AdministrativeLock newAdministrativeLock)
        throws WTPropertyVetoException {
    }

    TeamTemplateReference teamTemplateId;

    /**
     * @return the teamTemplateId
     */
    public TeamTemplateReference getTeamTemplateId() {
        return teamTemplateId;
    }

    /**
     * @param teamTemplateId
     *            the teamTemplateId to set
     */
    public void setTeamTemplateId(TeamTemplateReference teamTemplateId)
        throws WTPropertyVetoException {
        teamTemplateIdValidate(teamTemplateId);
        this.teamTemplateId = teamTemplateId;
    }

    void teamTemplateIdValidate(
            TeamTemplateReference newTeamTemplateId)
        throws WTPropertyVetoException {
    }

    TeamReference teamId;

    /**
     * @return the teamId
     */
    public TeamReference getTeamId() {
        return teamId;
    }

    /**
     * @param teamId
     *            the teamId to set
     */
    public void setTeamId(TeamReference teamId) throws WTPropertyVetoException {
        teamIdValidate(teamId);
        this.teamId = teamId;
    }

    void teamIdValidate(TeamReference newTeamId)
        throws WTPropertyVetoException {
    }

    /**
     * Convenience method for accessing the name of the team from a
     * TeamManaged object.
     *
     * @return the name of the team.
     */
    public String getTeamName() {
        try {
            return getTeamId().getName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method for accessing the identity of the team from a
     * TeamManaged object.
     *
     * @return the identity of the team.
     */
    public String getTeamIdentity() {
        try {
            return getTeamId().getIdentity();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method for accessing the name of the team template from a
     * Teamed object.
     *
     * @return the name of the team template.
     */
    public String getTeamTemplateName() {
        try {
            return getTeamTemplateId().getName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Convenience method for accessing the identity of the team template from a
     * Teamed object.
     *
     * @return the identity of the team template.
     */
    public String getTeamTemplateIdentity() {
        try {
            return getTeamTemplateId().getIdentity();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    boolean inheritedDomain;

    /**
     * Indicates whether a DomainAdministered object's administrative domain is
     * inherited within a specific administrative domain context.
     *
     * @return <TT>true</TT> if the DomainAdministered object's administrative
     *         domain is inherited; otherwise, <TT>false</TT>. This
     *         defaults to <TT>false</TT>.
     *
     * @see #getDomainRef
     */
    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    /**
     * @param inheritedDomain
     *            the inheritedDomain to set
     */
    public void setInheritedDomain(boolean inheritedDomain)
        throws WTPropertyVetoException {
        inheritedDomainValidate(inheritedDomain);
        this.inheritedDomain = inheritedDomain;
    }

    void inheritedDomainValidate(
            boolean newInheritedDomain) throws WTPropertyVetoException {
    }

    AdminDomainRef domainRef;

    /**
     * Method to return the administrative domain associated to a
     * DomainAdministered object.
     *
     * @see #setDomainRef
     *
     * @return the administrative domain associated to a DomainAdministered
     *         object.
     *
     */

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    /**
     * Method to set the administrative domain associated to a
     * DomainAdministered object.
     *
     * @see #getDomainRef
     * @param domainRef
     *            - the administrative domain to be associated to a
     *            DomainAdministered object.
     */
    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    static int INDEXER_SET_UPPER_LIMIT = -1;

    IndexerSet indexerSet;

    /**
     * @return the indexerSet
     */
    public IndexerSet getIndexerSet() {
        return indexerSet;
    }

    /**
     * @param indexerSet
     *            the indexerSet to set
     */
    public void setIndexerSet(IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }

    Ownership ownership;

    /**
     * @return the ownership
     */
    public Ownership getOwnership() {
        return ownership;
    }

    /**
     * @param ownership
     *            the ownership to set
     */
    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    /**
     * Return the organization <code>WTPrincipalReference</code> reference
     * containing the organization's identifying information.
     *
     * @return <code>WTPrincipalReference</code> reference object of the
     *         organization.
     */
    public WTPrincipalReference getOrganizationReference() {
        try {
            // Returns null when there is no master, but a master that is not OrganizationOwned
            // raises ClassCastException, which is not caught here.
            return ((OrganizationOwned) getMaster())
                    .getOrganizationReference();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Set the organization reference on the master.
     *
     * @param orgRef
     *            A reference to the organization to be assigned, or null
     */
    public void setOrganizationReference(WTPrincipalReference orgRef)
        throws WTPropertyVetoException {
        ((OrganizationOwned) getMaster())
                .setOrganizationReference(orgRef);
    }

    /**
     * Return the unique identifier of the organization associated with this
     * object.
     *
     * This convenience method eliminates the need to navigate the object model
     * first to the organization and then to the identifier. <br>
     *
     * @return The <code>unique identifier</code> of the organization.
     */
    public String getOrganizationUniqueIdentifier() {
        try {
            return getOrganization().getOrganizationIdentifier()
                    .getUniqueIdentifier();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Return the coding system of the organization id associated with this
     * object.
     *
     * This convenience method eliminates the need to navigate the object model
     * first to the organization and then to the identifier. <br>
     *
     * @return The <code>coding system</code> of the organization.
     */
    public String getOrganizationCodingSystem() {
        try {
            return getOrganization().getOrganizationIdentifier()
                    .getCodingSystem();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    /**
     * Return the name of the organization associated with this object.
     *
     * @return The <code>name</code> of the organization.
     */
    public String getOrganizationName() {
        try {
            return getOrganizationReference().getName();
        } catch (NullPointerException ip) {
            return null;
        }
    }

    SecurityLabels securityLabels;

    public SecurityLabels getSecurityLabels() {
        return securityLabels;
    }

    public void setSecurityLabels(SecurityLabels newSecurityLabels) {
        securityLabels = newSecurityLabels;
    }

    FederatableInfo federatableInfo;

    /**
     * @return the federatableInfo
     */
    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    /**
     * @param newFederatableInfo
     *            the federatableInfo to set
     */
    public void setFederatableInfo(FederatableInfo newFederatableInfo)
        throws WTPropertyVetoException {
        federatableInfoValidate(newFederatableInfo);
        federatableInfo = newFederatableInfo;
    }

    void federatableInfoValidate(FederatableInfo newInfo)
        throws WTPropertyVetoException {
        // federatableInfo cannot be cleared through the setter. It can still be null on a fresh
        // object, and store reads leave it untouched.
        if (newInfo == null)
            throw new WTPropertyVetoException(
                    "wt.fc.fcResource",
                    "22",
                    new Object[] {
                        new PropertyDisplayName(CLASSNAME,
                                "federatableInfo") },
                    new PropertyChangeEvent(this,
                            "federatableInfo", federatableInfo, newInfo));
    }

    /**
     * Method to return the underlying conceptual class name.
     *
     * @return the class name of <i>VersionableChangeItem</i>
     * @see java.lang.Class
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Method to introspect the local class.
     *
     * @return The ClassInfo associated with this class type.
     * @see java.lang.Class
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Method to return an internationalized display name representing this
     * class type.
     *
     * @return A string representing the class name, or, if not available, a
     *         user-friendly internal class name.
     */
    public String getType() {
        // If introspection fails, the display name falls back to a form derived from the
        // conceptual class name with WTStringUtilities.tail on '.'. The method never throws
        // WTIntrospectionException.
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException ip) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Version written ahead of this object's externalized state.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5569114735776595409L;

    /**
     * The stream layout is the version UID, then WTObject's state, then the fields in this fixed
     * order. readVersion5569114735776595409L reads them back in exactly this order, so adding,
     * removing or reordering a field here requires the same change there and a new
     * EXTERNALIZATION_VERSION_UID.
     */
    public void writeExternal(java.io.ObjectOutput output)
        throws IOException {
        // Must stay the first value written; readExternal reads this long before any other data.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(administrativeLock);
        output.writeObject(creator);
        output.writeObject(domainRef);
        output.writeObject(entrySet);
        output.writeObject(eventSet);
        output.writeObject(indexerSet);
        output.writeBoolean(inheritedDomain);
        output.writeObject(investigationCompleted);
        output.writeObject(investigationRequired);
        output.writeObject(iterationInfo);
        output.writeBoolean(latest);
        output.writeObject(masterReference);
        output.writeObject(needDate);
        output.writeObject(oneOffVersionInfo);
        output.writeObject(originatedBy);
        output.writeObject(originatingLocation);
        output.writeObject(ownership);
        output.writeObject(securityLabels);
        output.writeObject(state);
        output.writeObject(teamId);
        output.writeObject(teamTemplateId);
        output.writeObject(template);
        output.writeObject(versionInfo);
        // controlBranch and federatableInfo go only onto non-PDS streams. The reader checks for
        // PDSObjectInput at the matching point, so the two conditions must stay in step or every
        // later read is misaligned.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(controlBranch);
            output.writeObject(federatableInfo);
        }
    }

    /**
     * Lets code outside this class's override reach WTObject's writeExternal directly, without
     * this class's fields or version header.
     */
    protected void super_writeExternal_VersionableChangeItem(
            java.io.ObjectOutput output)
        throws IOException {
        super.writeExternal(output);
    }

    /**
     * Method to input the state of this object.
     */
    public void readExternal(java.io.ObjectInput input) throws IOException,
            ClassNotFoundException {
        // The version long must be consumed first, because it selects which field layout follows.
        // writeExternal writes it before anything else for the same reason.
        long version = input.readLong();
        // This cast fails with ClassCastException for any subclass of this abstract class that is
        // not a VersionableChangeItem.
        readVersion((VersionableChangeItem) this, input, version,
                false, false);
        return;
    }

    /**
     * Reads only WTObject's portion of a stream and none of this class's fields.
     */
    protected void super_readExternal_VersionableChangeItem(
            java.io.ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    /**
     * Method to write this class into the Windchill/PDS database.
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException {
        // Neither the store write nor the store read covers controlBranch or federatableInfo.
        // After readExternal(PersistentRetrieveIfc) those two fields keep whatever value the
        // object already held.
        super.writeExternal(store);
        store.writeObject("administrativeLock", administrativeLock,
                AdministrativeLock.class, false);
        store.writeObject("creator", creator, WTPrincipalReference.class, true);
        store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        // entrySet is stored inline under the column pair "entrySet" and "blob$entrySet". The read
        // at getInlineObject uses the same pair, so rename both together.
        store.setInlineObject("entrySet", "blob$entrySet", entrySet);
        // eventSet and indexerSet are stored as their toString form. On read they are rebuilt from
        // that string by their String constructors, so the two forms must round-trip.
        store.setString("eventSet", (eventSet == null) ? null : eventSet
                .toString());
        store.setString("indexerSet", (indexerSet == null) ? null : indexerSet
                .toString());
        store.setBoolean("inheritedDomain", inheritedDomain);
        store.setBooleanObject("investigationCompleted", investigationCompleted);
        store.setBooleanObject("investigationRequired", investigationRequired);
        store.writeObject("iterationInfo", iterationInfo, IterationInfo.class, true);
        store.setBoolean("latest", latest);
        store.writeObject("masterReference", masterReference, ObjectReference.class,
                true);
        store.setTimestamp("needDate", needDate);
        store.writeObject("oneOffVersionInfo", oneOffVersionInfo, OneOffVersionInfo.class,
                true);
        store.writeObject("originatedBy", originatedBy, ObjectReference.class, true);
        store.writeObject("originatingLocation", originatingLocation, ObjectReference.class,
                true);
        store.writeObject("ownership", ownership, Ownership.class, true);
        store.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
        store.writeObject("state", state, LifeCycleState.class, true);
        store.writeObject("teamId", teamId, TeamReference.class, false);
        store.writeObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, false);
        store.writeObject("template", template, TemplateInfo.class, true);
        store.writeObject("versionInfo", versionInfo, VersionInfo.class, true);
    }

    /**
     * Method to read this class from the Windchill/PDS database.
     */
    public void readExternal(PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        administrativeLock = (AdministrativeLock) retrieve.readObject(
                "administrativeLock", administrativeLock, AdministrativeLock.class,
                false);
        creator = (WTPrincipalReference) retrieve.readObject("creator", creator,
                WTPrincipalReference.class, true);
        domainRef = (AdminDomainRef) retrieve.readObject("domainRef", domainRef,
                AdminDomainRef.class, true);
        entrySet = (AclEntrySet) retrieve.getInlineObject("entrySet",
                "blob$entrySet");
        // A set object is always constructed from the stored string. The field is therefore never
        // null after a store read, even when a null set was written as a null column.
        eventSet = new WTStringSet(retrieve.getString("eventSet"));
        indexerSet = new IndexerSet(retrieve.getString("indexerSet"));
        inheritedDomain = retrieve.getBoolean("inheritedDomain");
        investigationCompleted = retrieve.getBooleanObject("investigationCompleted");
        investigationRequired = retrieve.getBooleanObject("investigationRequired");
        iterationInfo = (IterationInfo) retrieve.readObject("iterationInfo",
                iterationInfo, IterationInfo.class, true);
        latest = retrieve.getBoolean("latest");
        masterReference = (ObjectReference) retrieve.readObject("masterReference",
                masterReference, ObjectReference.class, true);
        needDate = retrieve.getTimestamp("needDate");
        oneOffVersionInfo = (OneOffVersionInfo) retrieve.readObject(
                "oneOffVersionInfo", oneOffVersionInfo, OneOffVersionInfo.class,
                true);
        originatedBy = (ObjectReference) retrieve.readObject("originatedBy",
                originatedBy, ObjectReference.class, true);
        originatingLocation = (ObjectReference) retrieve.readObject(
                "originatingLocation", originatingLocation, ObjectReference.class,
                true);
        ownership = (Ownership) retrieve.readObject("ownership", ownership,
                Ownership.class, true);
        securityLabels = (SecurityLabels) retrieve.readObject("securityLabels",
                securityLabels, SecurityLabels.class, true);
        state = (LifeCycleState) retrieve.readObject("state", state,
                LifeCycleState.class, true);
        teamId = (TeamReference) retrieve.readObject("teamId", teamId,
                TeamReference.class, false);
        teamTemplateId = (TeamTemplateReference) retrieve.readObject(
                "teamTemplateId", teamTemplateId, TeamTemplateReference.class,
                false);
        template = (TemplateInfo) retrieve.readObject("template", template,
                TemplateInfo.class, true);
        versionInfo = (VersionInfo) retrieve.readObject("versionInfo",
                versionInfo, VersionInfo.class, true);
    }

    /**
     * Reads the layout that writeExternal currently produces. When localOnly is true, WTObject's
     * state is not read, so the stream must already be positioned at administrativeLock.
     */
    boolean readVersion5569114735776595409L(
            java.io.ObjectInput input, long version, boolean localOnly)
        throws IOException, ClassNotFoundException {
        // localOnly skips WTObject's portion, leaving the stream positioned at this class's first
        // field.
        if (!localOnly) {
            // WTObject's fields come before this class's fields, matching the super.writeExternal
            // call in writeExternal.
            super.readExternal(input);
        }
        administrativeLock = (AdministrativeLock) input.readObject();
        creator = (WTPrincipalReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        eventSet = (WTStringSet) input.readObject();
        indexerSet = (IndexerSet) input.readObject();
        inheritedDomain = input.readBoolean();
        investigationCompleted = (Boolean) input.readObject();
        investigationRequired = (Boolean) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        latest = input.readBoolean();
        masterReference = (ObjectReference) input.readObject();
        needDate = (Timestamp) input.readObject();
        oneOffVersionInfo = (OneOffVersionInfo) input.readObject();
        originatedBy = (ObjectReference) input.readObject();
        originatingLocation = (ObjectReference) input.readObject();
        ownership = (Ownership) input.readObject();
        securityLabels = (SecurityLabels) input.readObject();
        state = (LifeCycleState) input.readObject();
        teamId = (TeamReference) input.readObject();
        teamTemplateId = (TeamTemplateReference) input.readObject();
        template = (TemplateInfo) input.readObject();
        versionInfo = (VersionInfo) input.readObject();
        // Mirrors the PDSObjectOutput test in writeExternal. A PDS stream carries no controlBranch
        // or federatableInfo, so reading them here would consume bytes that belong to something
        // else.
        if (!(input instanceof PDSObjectInput)) {
            controlBranch = (ControlBranch) input.readObject();
            federatableInfo = (FederatableInfo) input.readObject();
        }
        return true;
    }

    /**
     * Delegates version dispatch to WTObject, skipping this class's own readVersion.
     */
    protected boolean super_readVersion_VersionableChangeItem(
            _VersionableChangeItem obj,
            java.io.ObjectInput input, long version2, boolean localOnly,
            boolean isRecursive)
        throws IOException, ClassNotFoundException {
        return super.readVersion(obj, input, version2, localOnly,
                isRecursive);
    }

    /**
     * Dispatches on the stream's externalization version; unknown versions are
     * handed to readOldVersion.
     */
    protected boolean readVersion(VersionableChangeItem obj,
            java.io.ObjectInput input, long version2, boolean localOnly,
            boolean isRecursive)
        throws IOException, ClassNotFoundException {
        boolean isLatest = true;
        // Known stream versions are routed to a matching reader. Only the current UID is read
        // here; the older ones are read by methods on VersionableChangeItem.
        if (version2 == EXTERNALIZATION_VERSION_UID) {
            return readVersion5569114735776595409L(input, version2,
                    isRecursive);
        } else if (version2 == 8533197056388344323L) {
            return ((VersionableChangeItem) this).readVersion8533197056388344323L(input, version2,
                    isRecursive);
        } else if (version2 == 7169522110854301063L) {
            return ((VersionableChangeItem) this).readVersion7169522110854301063L(input, version2,
                    isRecursive);
        } else if (version2 == -5200584498479454779L) {
            return ((VersionableChangeItem) this).readVersion_5200584498479454779L(input, version2,
                    isRecursive);
        } else if (version2 == -6579216553448662416L) {
            return ((VersionableChangeItem) this).readVersion_6579216553448662416L(input, version2,
                    isRecursive);
        }
        // This is reached only for a version none of the branches above recognise. As written
        // here, readOldVersion throws InvalidClassException, so such a stream fails rather than
        // being read loosely.
        isLatest = readOldVersion(input, version2, localOnly, isRecursive);
        // When an older layout is read from a PDS stream, the stored blob is flagged for rewriting
        // so that it can be saved again in the current format.
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return isLatest;
    }

    boolean readOldVersion(java.io.ObjectInput input,
            long externalizationVersion, boolean localOnly,
            boolean isRecursive)
        throws IOException, ClassNotFoundException {
        // The message shows both the stream's UID and this class's UID, so a mismatch can be
        // diagnosed from the exception alone.
        throw new java.io.InvalidClassException(
                CLASSNAME,
                new StringBuilder()
                        .append(
                                "Local class not compatible: stream classdesc externalizationVersionUID=")
                        .append(externalizationVersion)
                        .append(
                                " local class externalizationVersionUID=")
                        .append(EXTERNALIZATION_VERSION_UID)
                        .toString());
    }
}
