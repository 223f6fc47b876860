package wt.aum;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.iba.value.AttributeContainer;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;

public class AlternateUnitLink extends ObjectToObjectLink implements Typed {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AlternateUnitLink.class.getName();

    public static final String ALTERNATE_UNIT_ASSIGNABLE_ROLE = "alternateUnitAssignable";
    public static final String ALTERNATE_UNIT_ROLE = "alternateUnit";

    public static AlternateUnitLink newAlternateUnitLink(AlternateUnitAssignable alternateUnitAssignable, AlternateUnitOfMeasure alternateUnit) throws WTException {
        AlternateUnitLink link = new AlternateUnitLink();
        link.setRoleAObject(alternateUnitAssignable);
        link.setRoleBObject(alternateUnit);
        return link;
    }

    public AlternateUnitAssignable getAlternateUnitAssignable() {
        return (AlternateUnitAssignable) getRoleAObject();
    }

    public AlternateUnitOfMeasure getAlternateUnit() {
        return (AlternateUnitOfMeasure) getRoleBObject();
    }

    TypeDefinitionReference typeDefinitionReference;
    AttributeContainer theAttributeContainer;

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) {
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
        super.writeExternal(output);
        output.writeObject(typeDefinitionReference);
        output.writeObject(theAttributeContainer);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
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
