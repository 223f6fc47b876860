package wt.csm.navigation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassificationNode extends WTObject implements IndependentNode, IBAHolder {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";
    public static final String PARENT_REFERENCE = "parentReference";

    String name;
    String description;
    ImageHolder image;
    ObjectReference parentReference;
    private transient AttributeContainer attributeContainer;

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

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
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
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        description = (String) input.readObject();
        image = (ImageHolder) input.readObject();
        parentReference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(DESCRIPTION, description);
        output.setSmallObject(IMAGE, image);
        output.writeObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        description = input.getString(DESCRIPTION);
        image = (ImageHolder) input.getSmallObject(IMAGE);
        parentReference = (ObjectReference) input.readObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
    }
}
