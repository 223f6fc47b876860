package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import java.io.IOException;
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
import wt.util.WTPropertyVetoException;
import wt.vc.struct.IteratedReferenceLink;

@GenAsBinaryLink(
    roleA = @GeneratedRole(name = "referencedBy", type = WTPart.class),
    roleB = @GeneratedRole(name = "references", type = wt.doc.WTDocumentMaster.class)
)
public class WTPartReferenceLink extends IteratedReferenceLink implements Typed {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WTPartReferenceLink.class.getName();

    public static final String REFERENCED_BY_ROLE = "referencedBy";
    public static final String REFERENCES_ROLE = "references";
    public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

    TypeDefinitionReference typeDefinitionReference;
    AttributeContainer theAttributeContainer;

    public static WTPartReferenceLink newWTPartReferenceLink(WTPart referencedBy, wt.doc.WTDocumentMaster references) throws wt.util.WTException {
        WTPartReferenceLink link = new WTPartReferenceLink();
        link.initialize(referencedBy, references);
        return link;
    }

    public wt.doc.WTDocumentMaster getReferences() {
        return (wt.doc.WTDocumentMaster) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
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

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(typeDefinitionReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
    }
}
