package wt.enterprise;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.Versioned;
import wt.vc.wip.Workable;

public abstract class RevisionControlled extends WTObject implements Versioned, Workable, DomainAdministered, Ownable {

    static final long serialVersionUID = 1;

    ObjectReference masterReference;
    IterationInfo iterationInfo;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    Ownership ownership;

    public Mastered getMaster() {
        return masterReference == null ? null : (Mastered) masterReference.getObject();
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

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(masterReference);
        output.writeObject(iterationInfo);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(ownership);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject();
        iterationInfo = (IterationInfo) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        ownership = (Ownership) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
        iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
    }
}
