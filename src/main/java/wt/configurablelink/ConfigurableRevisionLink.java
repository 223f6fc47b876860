package wt.configurablelink;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.value.AttributeContainer;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionToVersionLink;

public class ConfigurableRevisionLink extends VersionToVersionLink implements Typed, Externalizable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ConfigurableRevisionLink.class.getName();

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    TypeDefinitionReference typeDefinitionReference;
    AttributeContainer theAttributeContainer;

    public static ConfigurableRevisionLink newConfigurableRevisionLink(Iterated linkedFrom, Iterated linkedTo) throws WTException {
        ConfigurableRevisionLink instance = new ConfigurableRevisionLink();
        instance.setRoleAObject(linkedFrom);
        instance.setRoleBObject(linkedTo);
        return instance;
    }

    public static ConfigurableRevisionLink newConfigurableRevisionLink(Iterated linkedFrom, Iterated linkedTo, TypeDefinitionReference type) throws WTException {
        ConfigurableRevisionLink instance = newConfigurableRevisionLink(linkedFrom, linkedTo);
        try {
            instance.setTypeDefinitionReference(type);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return instance;
    }

    public Iterated getLinkedFrom() {
        return (Iterated) getRoleAObject();
    }

    public void setLinkedFrom(Iterated linkedFrom) throws WTPropertyVetoException {
        setRoleAObject(linkedFrom);
    }

    public Iterated getLinkedTo() {
        return (Iterated) getRoleBObject();
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
        this.typeDefinitionReference = typeDefinitionReference;
    }

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }

    public TypeDefinitionInfo getTypeDefinitionInfo() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public void setValue(String key, String value) {
    }

    public String getFlexTypeIdPath() {
        return null;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(typeDefinitionReference);
        output.writeObject(theAttributeContainer);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        theAttributeContainer = (AttributeContainer) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
    }
}
