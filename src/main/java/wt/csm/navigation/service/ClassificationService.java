package wt.csm.navigation.service;

import java.rmi.RemoteException;

import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.csm.navigation.litenavigation.ClassificationStructDefaultView;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ClassificationService {

    ClassificationNodeNodeView[] getClassificationNodeChildren(ClassificationNodeNodeView nodeView) throws WTException, RemoteException;

    ClassificationNodeDefaultView getClassificationNodeDefaultView(ClassificationNodeNodeView nodeView) throws WTException, RemoteException;

    ClassificationNodeNodeView[] getClassificationStructureRootNodes(ClassificationStructDefaultView structView) throws WTException, RemoteException;

    ClassificationStructDefaultView getClassificationStructureDefaultView(ClassificationNodeDefaultView nodeView) throws WTException, RemoteException;

    ClassificationStructDefaultView[] getAllClassificationStructures() throws WTException, RemoteException;

    ClassificationNodeDefaultView refreshClassificationNodeDefaultView(ClassificationNodeDefaultView nodeView) throws WTException, RemoteException;

    ClassificationNodeDefaultView updateClassificationNode(ClassificationNodeDefaultView nodeView) throws WTException, RemoteException;
}
