package wt.lifecycle;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.SubFolderReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

public class LifeCycleTemplate extends WTObject implements IteratedFoldered, Workable, WTContained, DomainAdministered, Ownable, PolicyAccessControlled {

    static final long serialVersionUID = 1;

    public static final long EXTERNALIZATION_VERSION_UID = -6310390186428457201L;

    private ObjectReference masterReference;
    private IterationInfo iterationInfo;
    private FolderingInfo folderingInfo;
    private CheckoutInfo checkoutInfo;
    private WTContainerRef containerReference;
    private boolean basic;
    private ObjectReference phaseTemplateId;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;
    private Ownership ownership;
    private Lock lock;

    public static final String DESCRIPTION = "description";
    public static final String ROUTING = "routing";
    public static final String PHASE_TEMPLATE_ID = "phaseTemplateId";

    public LifeCycleTemplateReference getLifeCycleTemplateReference() throws WTException {
        return LifeCycleTemplateReference.newLifeCycleTemplateReference(this);
    }

    public static LifeCycleTemplate newLifeCycleTemplate() throws WTException {
        LifeCycleTemplate instance = new LifeCycleTemplate();
        instance.initialize();
        instance.checkoutInfo = CheckoutInfo.newCheckoutInfo();
        try {
            instance.setMaster(new LifeCycleTemplateMaster());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return instance;
    }

    public void setName(String name) throws WTPropertyVetoException {
        ((LifeCycleTemplateMaster) getMaster()).setName(name);
    }

    public boolean isEnabled() {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) getMaster();
        return master != null && master.isEnabled();
    }

    public void setEnabled(boolean enabled) throws WTPropertyVetoException {
        ((LifeCycleTemplateMaster) getMaster()).setEnabled(enabled);
    }

    public String getDescription() {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) getMaster();
        return master == null ? null : master.getDescription();
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        ((LifeCycleTemplateMaster) getMaster()).setDescription(description);
    }

    public boolean isRouting() {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) getMaster();
        return master != null && master.isRouting();
    }

    public void setRouting(boolean routing) throws WTPropertyVetoException {
        ((LifeCycleTemplateMaster) getMaster()).setRouting(routing);
    }

    public ObjectReference getPhaseTemplateId() {
        return phaseTemplateId;
    }

    public void setPhaseTemplateId(ObjectReference phaseTemplateId) throws WTPropertyVetoException {
        this.phaseTemplateId = phaseTemplateId;
    }

    public void setContainer(WTContainerRef containerRef) throws WTPropertyVetoException {
        setContainerReference(containerRef);
    }

    public Mastered getMaster() {
        return (masterReference == null) ? null : (Mastered) masterReference.getObject();
    }

    public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
        setMasterReference(master == null ? null : ObjectReference.newObjectReference(master));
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
        return (iterationInfo == null) ? 0 : iterationInfo.getBranchId();
    }

    public boolean isLatestIteration() {
        return iterationInfo != null && iterationInfo.isLatest();
    }

    public String getName() {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) getMaster();
        return (master == null) ? null : master.getName();
    }

    public boolean isBasic() {
        return basic;
    }

    public void setBasic(boolean basic) throws WTPropertyVetoException {
        this.basic = basic;
    }

    public String getSupportedClass() {
        LifeCycleTemplateMaster master = (LifeCycleTemplateMaster) getMaster();
        return master == null ? null : master.getSupportedClass();
    }

    public void setSupportedClass(String supportedClass) throws WTPropertyVetoException {
        ((LifeCycleTemplateMaster) getMaster()).setSupportedClass(supportedClass);
    }

    public String getCreatorName() {
        WTPrincipalReference creator = (iterationInfo == null) ? null : iterationInfo.getCreator();
        return (creator == null) ? null : creator.getName();
    }

    public FolderingInfo getFolderingInfo() {
        return folderingInfo;
    }

    public void setFolderingInfo(FolderingInfo folderingInfo) {
        this.folderingInfo = folderingInfo;
    }

    public CabinetReference getCabinet() {
        return (folderingInfo == null) ? null : folderingInfo.getCabinet();
    }

    public SubFolderReference getParentFolder() {
        return (folderingInfo == null) ? null : folderingInfo.getParentFolder();
    }

    public CheckoutInfo getCheckoutInfo() {
        return checkoutInfo;
    }

    public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws WTPropertyVetoException {
        this.checkoutInfo = checkoutInfo;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public String getContainerName() {
        return (containerReference == null) ? null : containerReference.getName();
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

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) throws WTPropertyVetoException {
        this.lock = lock;
    }

    public WTPrincipalReference getLocker() {
        return (lock == null) ? null : lock.getLocker();
    }

    public String getConceptualClassname() {
        return LifeCycleTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(masterReference);
        output.writeObject(iterationInfo);
        output.writeObject(folderingInfo);
        output.writeObject(checkoutInfo);
        output.writeObject(containerReference);
        output.writeBoolean(basic);
        output.writeObject(phaseTemplateId);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(ownership);
        output.writeObject(lock);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        checkoutInfo = (CheckoutInfo) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        basic = input.readBoolean();
        phaseTemplateId = (ObjectReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        ownership = (Ownership) input.readObject();
        lock = (Lock) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setBoolean("basic", basic);
        output.writeObject(PHASE_TEMPLATE_ID, phaseTemplateId, ObjectReference.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
        output.writeObject(LOCK, lock, Lock.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        checkoutInfo = (CheckoutInfo) input.readObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        basic = input.getBoolean("basic");
        phaseTemplateId = (ObjectReference) input.readObject(PHASE_TEMPLATE_ID, phaseTemplateId, ObjectReference.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
        lock = (Lock) input.readObject(LOCK, lock, Lock.class, true);
    }
}
