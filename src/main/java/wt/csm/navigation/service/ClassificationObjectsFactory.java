package wt.csm.navigation.service;

import java.util.IdentityHashMap;
import java.util.Map;

import wt.csm.navigation.CSMClassificationNavigationException;
import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.ClassificationStruct;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.litenavigation.ClassificationStructDefaultView;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.litedefinition.IBAUtility;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.service.IBADefViewManager;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ClassificationObjectsFactory {

    public static ClassificationNodeNodeView newClassificationNodeNodeView(ClassificationNode node) {
        ClassificationNodeNodeView view = new ClassificationNodeNodeView(PersistenceHelper.getObjectIdentifier(node), node.getName());
        view.setUpdateCount(node.getPersistInfo().getUpdateCount());
        return view;
    }

    public static ClassificationNodeDefaultView newClassificationNodeDefaultView(ClassificationNode node) throws CSMClassificationNavigationException {
        ClassificationNodeDefaultView view = new ClassificationNodeDefaultView(PersistenceHelper.getObjectIdentifier(node), node.getName());
        view.setUpdateCount(node.getPersistInfo().getUpdateCount());
        view.setDescription(node.getDescription());
        view.setImage(node.getImage());
        view.setHierarchyID(node.getHierarchyID());
        view.setCounterpartID(node.getCounterpartID());
        view.setAttributeContainer(node.getAttributeContainer());
        if (node.getParentReference() != null) {
            view.setParentID((ObjectIdentifier) node.getParentReference().getKey());
        }
        return view;
    }

    public static ClassificationStructDefaultView newClassificationStructDefaultView(ClassificationStruct struct) throws CSMClassificationNavigationException {
        try {
            ReferenceDefinition refDef = struct.getRefDef();
            ReferenceDefView refDefView = refDef == null ? null : (ReferenceDefView) IBADefViewManager.getAttDefView(refDef);
            return new ClassificationStructDefaultView(PersistenceHelper.getObjectIdentifier(struct), struct.getPersistInfo().getUpdateCount(),
                    struct.getClassName(), refDefView);
        } catch (CSMClassificationNavigationException e) {
            throw e;
        } catch (WTException e) {
            throw new CSMClassificationNavigationException(e);
        }
    }

    public static ClassificationStruct newClassificationStruct(ClassificationStructDefaultView view) throws WTException {
        ClassificationStruct struct = ClassificationStruct.newClassificationStruct();
        try {
            struct.setClassName(view.getPrimaryClassName());
            if (view.getReferenceDefView() != null) {
                struct.setRefDef((ReferenceDefinition) PersistenceHelper.manager.refresh(view.getReferenceDefView().getObjectID()));
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return struct;
    }

    public static ClassificationNode newClassificationNode(ClassificationNode source) throws WTException {
        ClassificationNode node = ClassificationNode.newClassificationNode();
        try {
            node.setName(source.getName());
            node.setDescription(source.getDescription());
            node.setImage(source.getImage());
            node.setCounterpartID(source.getCounterpartID());
            node.setClassifStruct(source.getClassifStruct());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        node.setAttributeContainer(copyOfValues(source.getAttributeContainer()));
        return node;
    }

    public static ClassificationNode newClassificationNode(ClassificationNodeDefaultView view, ClassificationNodeDefaultView source,
            ClassificationStructDefaultView structView) throws CSMClassificationNavigationException {
        try {
            return newNode(view, source, structView);
        } catch (CSMClassificationNavigationException e) {
            throw e;
        } catch (WTException e) {
            throw new CSMClassificationNavigationException(e);
        }
    }

    private static ClassificationNode newNode(ClassificationNodeDefaultView view, ClassificationNodeDefaultView source,
            ClassificationStructDefaultView structView) throws WTException {
        ClassificationNode node = ClassificationNode.newClassificationNode();
        try {
            node.setName(view.getName());
            node.setDescription(view.getDescription());
            node.setImage(view.getImage());
            node.setCounterpartID(view.getCounterpartID());
            ClassificationNode parent = view.getParentID() == null ? null : (ClassificationNode) PersistenceHelper.manager.refresh(view.getParentID());
            ClassificationStruct struct = structView != null && structView.getObjectID() != null
                    ? (ClassificationStruct) PersistenceHelper.manager.refresh(structView.getObjectID())
                    : parent == null ? null : parent.getClassifStruct();
            node.setClassifStruct(struct);
            node.setParent(parent);
            String hID = IBAUtility.numericID(node.getName());
            if (parent == null) {
                node.setHierarchyID(IBAUtility.numericID(node.getConceptualClassname()) + "/" + IBAUtility.numericID(struct.getClassName()) + "/" + hID);
            } else {
                node.setHierarchyID(parent.getHierarchyID() + "/" + hID);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        node.setAttributeContainer(source != null ? copyOfValues(source.getAttributeContainer()) : view.getAttributeContainer());
        return node;
    }

    private static AttributeContainer copyOfValues(AttributeContainer container) throws WTException {
        if (!(container instanceof DefaultAttributeContainer)) {
            return container;
        }
        DefaultAttributeContainer copy = new DefaultAttributeContainer(((DefaultAttributeContainer) container).getConstraintGroups());
        Map<AbstractValueView, AbstractValueView> copies = new IdentityHashMap<AbstractValueView, AbstractValueView>();
        try {
            AbstractValueView[] values = ((DefaultAttributeContainer) container).getAttributeValues();
            for (int i = 0; i < values.length; i++) {
                AbstractValueView value = newCopy(values[i], copies);
                if (value instanceof AbstractContextualValueDefaultView) {
                    ReferenceValueDefaultView context = ((AbstractContextualValueDefaultView) value).getReferenceValueDefaultView();
                    if (context != null) {
                        ((AbstractContextualValueDefaultView) value).setReferenceValueDefaultView((ReferenceValueDefaultView) newCopy(context, copies));
                    }
                }
                copy.addAttributeValue(value);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return copy;
    }

    private static AbstractValueView newCopy(AbstractValueView value, Map<AbstractValueView, AbstractValueView> copies) throws WTPropertyVetoException {
        AbstractValueView copy = copies.get(value);
        if (copy == null) {
            copy = (AbstractValueView) value.clone();
            copy.setObjectID(null);
            copy.setUpdateCount(0);
            copy.setState(3);
            copies.put(value, copy);
        }
        return copy;
    }
}
