package wt.admin;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AdministrativeDomain extends WTObject implements DomainAdministered, WTContained {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";

    String name;
    String description;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    WTContainerRef containerReference;

    public static AdministrativeDomain newAdministrativeDomain(String name, AdminDomainRef parent, WTContainerRef containerRef) throws WTException {
        AdministrativeDomain domain = new AdministrativeDomain();
        domain.initialize(name, parent, containerRef);
        return domain;
    }

    protected void initialize(String name, AdminDomainRef parent, WTContainerRef containerRef) throws WTException {
        initialize();
        try {
            setName(name);
            setDomainRef(parent);
            setContainerReference(containerRef);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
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

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return containerReference == null ? null : (WTContainer) containerReference.getObject();
    }

    public String getContainerName() {
        return containerReference == null ? null : containerReference.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }
}
