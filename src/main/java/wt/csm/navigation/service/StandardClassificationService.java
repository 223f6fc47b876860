package wt.csm.navigation.service;

import java.io.Serializable;

import wt.csm.navigation.ClassificationNode;
import wt.csm.navigation.ClassificationStruct;
import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.litenavigation.ClassificationStructDefaultView;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardClassificationService extends StandardManager implements ClassificationService, Serializable {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardClassificationService.class.getName();

    private final ClassificationDBService dbService = new ClassificationDBService();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardClassificationService newStandardClassificationService() throws WTException {
        StandardClassificationService instance = new StandardClassificationService();
        instance.initialize();
        return instance;
    }

    public ClassificationNodeNodeView[] getClassificationNodeChildren(ClassificationNodeNodeView nodeView) throws WTException {
        return toNodeViews(dbService.getClassificationNodeChildren(nodeView));
    }

    public ClassificationNodeDefaultView getClassificationNodeDefaultView(ClassificationNodeNodeView nodeView) throws WTException {
        return toDefaultView(dbService.getClassificationNodeDefaultView(nodeView));
    }

    public ClassificationNodeNodeView[] getClassificationStructureRootNodes(ClassificationStructDefaultView structView) throws WTException {
        return toNodeViews(dbService.getClassificationStructureRootNodes(structView));
    }

    public ClassificationStructDefaultView getClassificationStructureDefaultView(ClassificationNodeDefaultView nodeView) throws WTException {
        ClassificationStruct struct = dbService.getClassificationStructureDefaultView(nodeView);
        return struct == null ? null : ClassificationObjectsFactory.newClassificationStructDefaultView(struct);
    }

    public ClassificationStructDefaultView[] getAllClassificationStructures() throws WTException {
        ClassificationStruct[] structs = dbService.getAllClassificationStructures();
        ClassificationStructDefaultView[] views = new ClassificationStructDefaultView[structs == null ? 0 : structs.length];
        for (int i = 0; i < views.length; i++) {
            views[i] = ClassificationObjectsFactory.newClassificationStructDefaultView(structs[i]);
        }
        return views;
    }

    public ClassificationNodeDefaultView refreshClassificationNodeDefaultView(ClassificationNodeDefaultView nodeView) throws WTException {
        return toDefaultView(dbService.refreshClassificationNodeDefaultView(nodeView));
    }

    public ClassificationNodeDefaultView updateClassificationNode(ClassificationNodeDefaultView nodeView) throws WTException {
        return toDefaultView(dbService.updateClassificationNode(nodeView));
    }

    private static ClassificationNodeNodeView[] toNodeViews(ClassificationNode[] nodes) {
        ClassificationNodeNodeView[] views = new ClassificationNodeNodeView[nodes == null ? 0 : nodes.length];
        for (int i = 0; i < views.length; i++) {
            views[i] = ClassificationObjectsFactory.newClassificationNodeNodeView(nodes[i]);
        }
        return views;
    }

    private static ClassificationNodeDefaultView toDefaultView(ClassificationNode node) throws WTException {
        return node == null ? null : ClassificationObjectsFactory.newClassificationNodeDefaultView(node);
    }
}
