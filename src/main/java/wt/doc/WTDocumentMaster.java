package wt.doc;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTDocumentMaster extends Master implements DocumentMaster, OrganizationOwnedMaster, WTContained, Identified {

    static final long serialVersionUID = 1;

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String ORGANIZATION_REFERENCE = "organizationReference";

    String number;
    String name;
    WTPrincipalReference organizationReference;
    WTContainerRef containerReference;
    DocumentType docType;

    public static WTDocumentMaster newWTDocumentMaster() throws WTException {
        WTDocumentMaster master = new WTDocumentMaster();
        master.initialize();
        return master;
    }

    public IdentificationObject getIdentificationObject() throws WTException {
        return WTDocumentMasterIdentity.newWTDocumentMasterIdentity(this);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public WTOrganization getOrganization() {
        return organizationReference == null ? null : (WTOrganization) organizationReference.getObject();
    }

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
        try {
            setOrganizationReference(organization == null ? null : WTPrincipalReference.newWTPrincipalReference(organization));
        } catch (WTException e) {
            throw new WTPropertyVetoException(e, e.getLocalizedMessage(), new PropertyChangeEvent(this, "organization", getOrganization(), organization));
        }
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

    public DocumentType getDocType() {
        return docType;
    }

    public void setDocType(DocumentType docType) throws WTPropertyVetoException {
        this.docType = docType;
    }

    public String getIdentity() {
        return number == null ? super.getIdentity() : number + " - " + name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(name);
        output.writeObject(organizationReference);
        output.writeObject(containerReference);
        output.writeObject(docType == null ? null : docType.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        String type = (String) input.readObject();
        docType = type == null ? null : DocumentType.toDocumentType(type);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NUMBER, number);
        output.setString(NAME, name);
        output.writeObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setString("docType", docType == null ? null : docType.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        number = input.getString(NUMBER);
        name = input.getString(NAME);
        organizationReference = (WTPrincipalReference) input.readObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        String type = input.getString("docType");
        docType = type == null ? null : DocumentType.toDocumentType(type);
    }
}
