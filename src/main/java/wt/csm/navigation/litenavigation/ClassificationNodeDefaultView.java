package wt.csm.navigation.litenavigation;

import java.util.ArrayList;
import java.util.List;

import wt.csm.constraint.liteconstraint.AbstractCSMAttributeConstraintView;
import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.navigation.ImageHolder;
import wt.fc.ObjectIdentifier;
import wt.iba.value.AttributeContainer;

public class ClassificationNodeDefaultView extends ClassificationNodeNodeView {

    static final long serialVersionUID = 1;

    private String description;
    private ImageHolder image;
    private AttributeContainer attributeContainer;
    private String hierarchyID;
    private String counterpartID;
    private final List<AbstractCSMAttributeConstraintView> constraints = new ArrayList<AbstractCSMAttributeConstraintView>();
    private final List<AbstractCSMAttributeConstraintView> newConstraints = new ArrayList<AbstractCSMAttributeConstraintView>();
    private final List<AbstractCSMAttributeConstraintView> deletedConstraints = new ArrayList<AbstractCSMAttributeConstraintView>();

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

    public String getHierarchyID() {
        return hierarchyID;
    }

    public void setHierarchyID(String hierarchyID) {
        this.hierarchyID = hierarchyID;
    }

    public String getCounterpartID() {
        return counterpartID;
    }

    public void setCounterpartID(String counterpartID) {
        this.counterpartID = counterpartID;
    }

    public AbstractCSMAttributeConstraintView[] getCSMAttributeConstraints() throws CSMClassificationNavigationException {
        return constraints.toArray(new AbstractCSMAttributeConstraintView[constraints.size()]);
    }

    public AbstractCSMAttributeConstraintView[] getNewCSMAttributeConstraints() throws CSMClassificationNavigationException {
        return newConstraints.toArray(new AbstractCSMAttributeConstraintView[newConstraints.size()]);
    }

    public AbstractCSMAttributeConstraintView[] getDeletedCSMAttributeConstraints() {
        return deletedConstraints.toArray(new AbstractCSMAttributeConstraintView[deletedConstraints.size()]);
    }

    public void addCSMAttributeConstraint(AbstractCSMAttributeConstraintView constraint) {
        constraints.add(constraint);
        newConstraints.add(constraint);
    }

    public void addServerCSMAttributeConstraint(AbstractCSMAttributeConstraintView constraint) {
        constraints.add(constraint);
    }

    public void deleteCSMAttributeConstraint(AbstractCSMAttributeConstraintView constraint) throws CSMClassificationNavigationException {
        constraints.remove(constraint);
        if (!newConstraints.remove(constraint)) {
            deletedConstraints.add(constraint);
        }
    }

    public AttributeContainer getAttributeContainer() {
        return attributeContainer;
    }

    public void setAttributeContainer(AttributeContainer attributeContainer) {
        this.attributeContainer = attributeContainer;
    }
}
