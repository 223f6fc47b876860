package wt.csm.navigation.litenavigation;

import wt.csm.navigation.ImageHolder;
import wt.fc.ObjectIdentifier;
import wt.iba.value.AttributeContainer;

public class ClassificationNodeDefaultView extends ClassificationNodeNodeView {

    static final long serialVersionUID = 1;

    private String description;
    private ImageHolder image;
    private ObjectIdentifier parentID;
    private AttributeContainer attributeContainer;

    public ClassificationNodeDefaultView(ObjectIdentifier objectID, String name) {
        super(objectID, name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ImageHolder getImage() {
        return image;
    }

    public void setImage(ImageHolder image) {
        this.image = image;
    }

    public ObjectIdentifier getParentID() {
        return parentID;
    }

    public void setParentID(ObjectIdentifier parentID) {
        this.parentID = parentID;
    }

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
    }
}
