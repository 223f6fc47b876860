package wt.csm.navigation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.iba.constraint.IBAConstraintException;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassificationNode extends WTObject implements IndependentNode, IBAHolder, IBAReferenceable, DomainAdministered {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";
    public static final String PARENT_REFERENCE = "parentReference";
    public static final String CLASSIF_STRUCT_REFERENCE = "classifStructReference";
    public static final String HIERARCHY_ID = "hierarchyID";
    public static final String COUNTERPART_ID = "counterpartID";

    String name;
    String description;
    ImageHolder image;
    ObjectReference parentReference;
    ObjectReference classifStructReference;
    String hierarchyID;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    String counterpartID;
    private transient AttributeContainer attributeContainer;
    private transient IBAConstraintException constraintException;

    public static ClassificationNode newClassificationNode() throws WTException {
        ClassificationNode node = new ClassificationNode();
        node.initialize();
        return node;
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

    public ImageHolder getImage() {
        return image;
    }

    public void setImage(ImageHolder image) throws WTPropertyVetoException {
        this.image = image;
    }

    public ObjectReference getParentReference() {
        return parentReference;
    }

    public void setParentReference(ObjectReference parentReference) throws WTPropertyVetoException {
        this.parentReference = parentReference;
    }

    public ClassificationNode getParent() {
        return parentReference == null ? null : (ClassificationNode) parentReference.getObject();
    }

    public void setParent(ClassificationNode parent) throws WTPropertyVetoException, WTException {
        setParentReference(parent == null ? null : ObjectReference.newObjectReference(parent));
    }

    public ObjectReference getClassifStructReference() {
        return classifStructReference;
    }

    public ClassificationStruct getClassifStruct() {
        return classifStructReference == null ? null : (ClassificationStruct) classifStructReference.getObject();
    }

    public void setClassifStruct(ClassificationStruct classifStruct) throws WTPropertyVetoException, WTException {
        classifStructReference = classifStruct == null ? null : ObjectReference.newObjectReference(classifStruct);
    }

    public String getHierarchyID() {
        return hierarchyID;
    }

    public void setHierarchyID(String hierarchyID) throws WTPropertyVetoException {
        this.hierarchyID = hierarchyID;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    public void setCounterpartID(String counterpartID) throws WTPropertyVetoException {
        this.counterpartID = counterpartID;
    }

    public IBAConstraintException getConstraintException() {
        return constraintException;
    }

    public void setConstraintException(IBAConstraintException constraintException) {
        this.constraintException = constraintException;
    }

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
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

    public String getIdentity() {
        return name == null ? super.getIdentity() : name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(description);
        output.writeObject(image);
        output.writeObject(parentReference);
        output.writeObject(classifStructReference);
        output.writeObject(hierarchyID);
        output.writeObject(counterpartID);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        image = (ImageHolder) input.readObject();
        parentReference = (ObjectReference) input.readObject();
        classifStructReference = (ObjectReference) input.readObject();
        hierarchyID = (String) input.readObject();
        counterpartID = (String) input.readObject();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.setSmallObject(IMAGE, image);
        output.writeObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
        output.writeObject(CLASSIF_STRUCT_REFERENCE, classifStructReference, ObjectReference.class, true);
        output.setString(HIERARCHY_ID, hierarchyID);
        output.setString(COUNTERPART_ID, counterpartID);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        image = (ImageHolder) input.getSmallObject(IMAGE);
        parentReference = (ObjectReference) input.readObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
        classifStructReference = (ObjectReference) input.readObject(CLASSIF_STRUCT_REFERENCE, classifStructReference, ObjectReference.class, true);
        hierarchyID = input.getString(HIERARCHY_ID);
        counterpartID = input.getString(COUNTERPART_ID);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
    }
}
