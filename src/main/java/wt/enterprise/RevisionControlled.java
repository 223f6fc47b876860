package wt.enterprise;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.access.PolicyAccessControlled;
import wt.access.SecurityLabeled;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTStringSet;
import wt.fc.WTObject;
import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.SubFolderReference;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.locks.Lock;
import wt.locks.Lockable;
import wt.notify.Notifiable;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamManaged;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.LocaleIndependentMessage;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.Versioned;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

public abstract class RevisionControlled extends WTObject implements Versioned, Workable, IteratedFoldered, LifeCycleManaged, DomainAdministered, Ownable, Lockable, Indexable, TeamManaged, Notifiable, SecurityLabeled, PolicyAccessControlled {

    static final long serialVersionUID = 1;

    ObjectReference masterReference;
    IterationInfo iterationInfo;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    Ownership ownership;
    VersionInfo versionInfo;
    CheckoutInfo checkoutInfo;
    FolderingInfo folderingInfo;
    LifeCycleState state;
    Lock lock;
    IndexerSet indexerSet;
    TeamTemplateReference teamTemplateId;
    WTStringSet eventSet;
    TeamReference teamId;
    AclEntrySet entrySet;
    SecurityLabels securityLabels;

    public Mastered getMaster() {
        return masterReference == null ? null : (Mastered) masterReference.getObject();
    }

    public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
        setMasterReference(master == null ? null : ObjectReference.newObjectReference(master));
    }

    protected void initialize() throws WTException {
        super.initialize();
        checkoutInfo = CheckoutInfo.newCheckoutInfo();
        try {
            setMaster(VersionControlHelper.newMasterFor(this));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public ObjectReference getMasterReference() {
        return masterReference;
    }

    public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException {
        this.masterReference = masterReference;
    }

    public IterationInfo getIterationInfo() {
        return iterationInfo;
    }

    public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException {
        this.iterationInfo = iterationInfo;
    }

    public long getBranchIdentifier() {
        return iterationInfo == null ? 0L : iterationInfo.getBranchId();
    }

    public boolean isLatestIteration() {
        return iterationInfo != null && iterationInfo.isLatest();
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    public void setVersionInfo(VersionInfo versionInfo) throws WTPropertyVetoException {
        this.versionInfo = versionInfo;
    }

    public LocalizableMessage getVersionDisplayIdentifier() {
        VersionIdentifier identifier = versionInfo == null ? null : versionInfo.getIdentifier();
        return new LocaleIndependentMessage(identifier == null ? "" : identifier.getValue());
    }

    public CheckoutInfo getCheckoutInfo() {
        return checkoutInfo;
    }

    public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws WTPropertyVetoException {
        this.checkoutInfo = checkoutInfo;
    }

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) throws WTPropertyVetoException {
        this.lock = lock;
    }

    public WTPrincipalReference getLocker() {
        return lock == null ? null : lock.getLocker();
    }

    public IndexerSet getIndexerSet() {
        return indexerSet;
    }

    public void setIndexerSet(IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }

    public TeamTemplateReference getTeamTemplateId() {
        return teamTemplateId;
    }

    public String getTeamTemplateName() {
        return teamTemplateId == null ? null : teamTemplateId.getName();
    }

    public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException {
        this.teamTemplateId = teamTemplateId;
    }

    public TeamReference getTeamId() {
        return teamId;
    }

    public void setTeamId(TeamReference teamId) throws WTPropertyVetoException {
        this.teamId = teamId;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public SecurityLabels getSecurityLabels() {
        return securityLabels;
    }

    public void setSecurityLabels(SecurityLabels securityLabels) {
        this.securityLabels = securityLabels;
    }

    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    public void setFolderingInfo(FolderingInfo folderingInfo) {
        this.folderingInfo = folderingInfo;
    }

    public CabinetReference getCabinet() {
        return folderingInfo == null ? null : folderingInfo.getCabinet();
    }

    public SubFolderReference getParentFolder() {
        return folderingInfo == null ? null : folderingInfo.getParentFolder();
    }

    public LifeCycleState getState() {
        return state;
    }

    public void setState(LifeCycleState state) throws WTPropertyVetoException {
        this.state = state;
    }

    public WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet(WTStringSet eventSet) {
        this.eventSet = eventSet;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(masterReference);
        output.writeObject(iterationInfo);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(ownership);
        output.writeObject(versionInfo);
        output.writeObject(checkoutInfo);
        output.writeObject(folderingInfo);
        output.writeObject(state);
        output.writeObject(lock);
        output.writeObject(indexerSet);
        output.writeObject(teamTemplateId);
        output.writeObject(eventSet);
        output.writeObject(teamId);
        output.writeObject(entrySet);
        output.writeObject(securityLabels);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        ownership = (Ownership) input.readObject();
        versionInfo = (VersionInfo) input.readObject();
        checkoutInfo = (CheckoutInfo) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        state = (LifeCycleState) input.readObject();
        lock = (Lock) input.readObject();
        indexerSet = (IndexerSet) input.readObject();
        teamTemplateId = (TeamTemplateReference) input.readObject();
        eventSet = (WTStringSet) input.readObject();
        teamId = (TeamReference) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        securityLabels = (SecurityLabels) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
        output.writeObject(VERSION_INFO, versionInfo, VersionInfo.class, true);
        output.writeObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(STATE, state, LifeCycleState.class, true);
        output.writeObject(LOCK, lock, Lock.class, true);
        output.setString(INDEXER_SET, indexerSet == null ? null : indexerSet.toString());
        output.writeObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
        output.setSmallObject("eventSet", eventSet);
        output.writeObject(TEAM_ID, teamId, TeamReference.class, true);
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
        output.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
        versionInfo = (VersionInfo) input.readObject(VERSION_INFO, versionInfo, VersionInfo.class, true);
        checkoutInfo = (CheckoutInfo) input.readObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        state = (LifeCycleState) input.readObject(STATE, state, LifeCycleState.class, true);
        lock = (Lock) input.readObject(LOCK, lock, Lock.class, true);
        String indexers = input.getString(INDEXER_SET);
        indexerSet = indexers == null ? null : new IndexerSet(indexers);
        teamTemplateId = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_ID, teamTemplateId, TeamTemplateReference.class, true);
        eventSet = (WTStringSet) input.getSmallObject("eventSet");
        teamId = (TeamReference) input.readObject(TEAM_ID, teamId, TeamReference.class, true);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
        securityLabels = (SecurityLabels) input.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
    }
}
