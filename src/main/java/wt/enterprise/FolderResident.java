package wt.enterprise;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.folder.CabinetReference;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class FolderResident extends WTObject implements Foldered, DomainAdministered, Ownable {

    static final long serialVersionUID = 1;

    public static final String CREATOR = "creator";

    WTPrincipalReference creator;
    FolderingInfo folderingInfo;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    Ownership ownership;

    protected void initialize() throws WTException {
        super.initialize();
        WTPrincipal principal = SessionMgr.getPrincipal();
        creator = principal == null ? null : WTPrincipalReference.newWTPrincipalReference(principal);
    }

    public WTPrincipalReference getCreator() {
        return creator;
    }

    public void setCreator(WTPrincipalReference creator) throws WTPropertyVetoException {
        this.creator = creator;
    }

    public String getCreatorName() {
        return creator == null ? null : creator.getName();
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

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(creator);
        output.writeObject(folderingInfo);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(ownership);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        creator = (WTPrincipalReference) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        ownership = (Ownership) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(CREATOR, creator, WTPrincipalReference.class, true);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        creator = (WTPrincipalReference) input.readObject(CREATOR, creator, WTPrincipalReference.class, true);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
    }
}
