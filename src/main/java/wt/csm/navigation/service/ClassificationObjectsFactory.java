package wt.csm.navigation.service;

import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;

public class ClassificationObjectsFactory {

    public static ClassificationNodeNodeView newClassificationNodeNodeView(ClassificationNode node) {
        return new ClassificationNodeNodeView(PersistenceHelper.getObjectIdentifier(node), node.getName());
    }

    public static ClassificationNodeDefaultView newClassificationNodeDefaultView(ClassificationNode node) {
        ClassificationNodeDefaultView view = new ClassificationNodeDefaultView(PersistenceHelper.getObjectIdentifier(node), node.getName());
        view.setDescription(node.getDescription());
        view.setImage(node.getImage());
        view.setAttributeContainer(node.getAttributeContainer());
        if (node.getParentReference() != null) {
            view.setParentID((ObjectIdentifier) node.getParentReference().getKey());
        }
        return view;
    }
}
