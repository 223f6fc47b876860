package wt.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.QueryResult;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.folder.FolderingInfo;
import wt.folder.SubFolderReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class TeamTemplate extends Team implements RoleHolder2, Identified, Foldered, WTContained, DomainAdministered, Ownable, PolicyAccessControlled {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String ENABLED = "enabled";
    public static final String CONTAINER_REFERENCE = "containerReference";

    String name;
    String description;
    boolean enabled;
    WTContainerRef containerReference;
    FolderingInfo folderingInfo;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    Ownership ownership;

    public static TeamTemplate newTeamTemplate() throws WTException {
        TeamTemplate instance = new TeamTemplate();
        instance.initialize();
        return instance;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) throws WTPropertyVetoException {
        this.enabled = enabled;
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

    public Foldered setTeamTemplateLocation(String location) throws WTException {
        Folder folder = FolderHelper.service.getFolder(location, containerReference);
        return FolderHelper.service.changeFolder((Foldered) this, folder);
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

    public String getIdentity() {
        return name;
    }

    public IdentificationObject getIdentificationObject() throws WTException {
        return TeamTemplateIdentity.newTeamTemplateIdentity(name);
    }

    public Vector getRoles() throws WTException {
        Vector roles = new Vector(getRolePrincipalMap().keySet());
        QueryResult qr = TeamHelper.service.findRoleActorRoleMap(null, null, this);
        while (qr.hasMoreElements()) {
            Role role = ((RoleActorRoleMap) qr.nextElement()).getRole();
            if (!roles.contains(role))
                roles.addElement(role);
        }
        return roles;
    }

    public Enumeration getPrincipalTarget(Role role) throws WTException {
        Collection principals = (Collection) getRolePrincipalMap().get(role);
        return principals == null ? new Vector().elements() : new Vector(principals).elements();
    }

    public Enumeration getActorRoleTarget(Role role) throws WTException {
        Vector actorRoles = new Vector();
        QueryResult qr = TeamHelper.service.findRoleActorRoleMap(role, null, this);
        while (qr.hasMoreElements())
            actorRoles.addElement(((RoleActorRoleMap) qr.nextElement()).getActorRole());
        return actorRoles.elements();
    }

    public void addPrincipal(Role role, WTPrincipal principal) throws WTException {
        TeamHelper.service.addRolePrincipalMap(role, principal, this);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeBoolean(enabled);
        output.writeObject(containerReference);
        output.writeObject(folderingInfo);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(ownership);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        enabled = input.readBoolean();
        containerReference = (WTContainerRef) input.readObject();
        folderingInfo = (FolderingInfo) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        ownership = (Ownership) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.setBoolean(ENABLED, enabled);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.writeObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        enabled = input.getBoolean(ENABLED);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        folderingInfo = (FolderingInfo) input.readObject(FOLDERING_INFO, folderingInfo, FolderingInfo.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
    }
}
