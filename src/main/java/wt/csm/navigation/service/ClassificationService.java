package wt.csm.navigation.service;

import java.rmi.RemoteException;

import wt.csm.navigation.litenavigation.ClassificationNodeDefaultView;
import wt.csm.navigation.litenavigation.ClassificationNodeNodeView;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ClassificationService {

    ClassificationNodeNodeView[] getClassificationNodeChildren(ClassificationNodeNodeView nodeView) throws WTException, RemoteException;

    ClassificationNodeDefaultView getClassificationNodeDefaultView(ClassificationNodeNodeView nodeView) throws WTException, RemoteException;
}
