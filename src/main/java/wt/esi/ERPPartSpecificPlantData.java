package wt.esi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.WTObject;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewReference;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;

public class ERPPartSpecificPlantData extends WTObject implements DomainAdministered, IBAHolder, Federatable {

    static final long serialVersionUID = 1;

    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }
    static final String CLASSNAME = ERPPartSpecificPlantData.class.getName();

    public static final String VIEW = "view";
    public static final String STORAGE_LOCATION = "storageLocation";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    private ViewReference view;
    private String storageLocation;
    private TypeDefinitionReference typeDefinitionReference;
    private AdminDomainRef domainRef;
    private boolean inheritedDomain;
    private transient AttributeContainer theAttributeContainer;

    public static ERPPartSpecificPlantData newERPPartSpecificPlantData() throws WTException {
        ERPPartSpecificPlantData instance = new ERPPartSpecificPlantData();
        instance.initialize();
        return instance;
    }

    public ViewReference getView() {
        return view;
    }

    public void setView(ViewReference view) throws WTPropertyVetoException {
        this.view = view;
    }

    public String getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(String storageLocation) throws WTPropertyVetoException {
        this.storageLocation = storageLocation;
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        this.typeDefinitionReference = typeDefinitionReference;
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

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(view);
        output.writeObject(storageLocation);
        output.writeObject(typeDefinitionReference);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        view = (ViewReference) input.readObject();
        storageLocation = (String) input.readObject();
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(VIEW, view, ViewReference.class, true);
        output.setString(STORAGE_LOCATION, storageLocation);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        view = (ViewReference) input.readObject(VIEW, view, ViewReference.class, true);
        storageLocation = input.getString(STORAGE_LOCATION);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
