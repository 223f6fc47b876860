package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.SubFolderReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;
import wt.workflow.WfException;

@GenAsPersistable(foreignKeys = @GeneratedForeignKey(
        foreignKeyRole = @ForeignKeyRole(name = "master", type = WfProcessTemplateMaster.class),
        myRole = @MyRole(name = "iteration")))
public class WfProcessTemplate extends WfContainerTemplate implements IteratedFoldered, Workable, WTContained, DomainAdministered, PolicyAccessControlled {

    static final long serialVersionUID = 1;

    public static final String CATEGORY = "category";

    public static final String ROLES_IN_CURRENT_TEMPLATE = "rolesInCurrentTemplate";

    public static final long EXTERNALIZATION_VERSION_UID = 3905713386420913664L;

    private ObjectReference masterReference;
    private IterationInfo iterationInfo;
    private FolderingInfo folderingInfo;
    private CheckoutInfo checkoutInfo;
    private WTContainerRef containerReference;
    private ProcessCategory category = ProcessCategory.GENERAL;
    private Lock lock;
    private Ownership ownership;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;
    private HashMap<Role, Integer> rolesInCurrentTemplate = new HashMap<Role, Integer>();
    private transient Vector<Role> deletedRoles;

    public Lock getLock() {
        return lock;
    }

    public void setLock(Lock lock) throws WTPropertyVetoException {
        this.lock = lock;
    }

    public WTPrincipalReference getLocker() {
        return (lock == null) ? null : lock.getLocker();
    }

    public Ownership getOwnership() {
        return ownership;
    }

    public void setOwnership(Ownership ownership) {
        this.ownership = ownership;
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
        WfProcessTemplateMaster master = (WfProcessTemplateMaster) getMaster();
        return (master == null) ? super.getName() : master.getName();
    }

    public boolean isEnabled() {
        WfProcessTemplateMaster master = (WfProcessTemplateMaster) getMaster();
        return master != null && master.isEnabled();
    }

    public ProcessCategory getCategory() {
        return category;
    }

    public void setCategory(ProcessCategory category) throws WTPropertyVetoException {
        this.category = category;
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

    public HashMap<Role, Integer> getRolesInCurrentTemplate() throws WfException {
        return new HashMap<Role, Integer>(rolesInCurrentTemplate);
    }

    public Vector<Role> getRoles() {
        return new Vector<Role>(rolesInCurrentTemplate.keySet());
    }

    public boolean isRoleInCurrentTemplate(Role role) {
        return rolesInCurrentTemplate.containsKey(role);
    }

    public void updateRolesInCurrentTemplate(Vector added, Vector removed) {
        if (added != null)
            for (Object role : added)
                rolesInCurrentTemplate.merge((Role) role, 1, Integer::sum);
        if (removed != null)
            for (Object role : removed)
                if (rolesInCurrentTemplate.containsKey(role)
                        && rolesInCurrentTemplate.computeIfPresent((Role) role, (key, uses) -> uses > 1 ? uses - 1 : null) == null) {
                    if (deletedRoles == null)
                        deletedRoles = new Vector<Role>();
                    if (!deletedRoles.contains(role))
                        deletedRoles.addElement((Role) role);
                }
        if (added != null && deletedRoles != null)
            deletedRoles.removeAll(added);
    }

    public Vector<Role> getDeletedRoles() {
        return deletedRoles;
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

    public String getCabinetName() {
        CabinetReference cabinet = getCabinet();
        return (cabinet == null) ? null : cabinet.getName();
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

    public String getConceptualClassname() {
        return WfProcessTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(masterReference);
        output.writeObject(iterationInfo);
        output.writeObject(folderingInfo);
        output.writeObject(checkoutInfo);
        output.writeObject(containerReference);
        output.writeObject(category == null ? null : category.toString());
        output.writeObject(lock);
        output.writeObject(ownership);
        output.writeObject(rolesInCurrentTemplate);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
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
        category = toCategory((String) input.readObject());
        lock = (Lock) input.readObject();
        ownership = (Ownership) input.readObject();
        rolesInCurrentTemplate = toRoles(input.readObject());
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setString(CATEGORY, category == null ? null : category.toString());
        output.writeObject(LOCK, lock, Lock.class, true);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
        output.setSmallObject(ROLES_IN_CURRENT_TEMPLATE, rolesInCurrentTemplate);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        checkoutInfo = (CheckoutInfo) input.readObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        category = toCategory(input.getString(CATEGORY));
        lock = (Lock) input.readObject(LOCK, lock, Lock.class, true);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
        rolesInCurrentTemplate = toRoles(input.getSmallObject(ROLES_IN_CURRENT_TEMPLATE));
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<Role, Integer> toRoles(Object value) {
        return (value == null) ? new HashMap<Role, Integer>() : (HashMap<Role, Integer>) value;
    }

    private static ProcessCategory toCategory(String value) {
        if (value == null)
            return null;
        try {
            return ProcessCategory.toProcessCategory(value);
        } catch (WTInvalidParameterException e) {
            throw new WTRuntimeException(e);
        }
    }
}
