package wt.fedInfra;

import java.util.Collection;
import java.util.HashMap;

import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface FederationInfrastructureService {

    Collection<FederatableRepositoryStatus> getFederatableRepositoryStatus(WTCollection fedColl) throws WTException;

    Collection<FederatableRepositoryStatus> getFederatableRepositoryStatus(WTCollection fedColl, String fedState) throws WTException;

    HashMap<ObjectReference, Collection<FederatableRepositoryStatus>> getFederatableRepositoryStatusMap(WTCollection fedColl) throws WTException;

    HashMap<ObjectReference, Collection<FederatableRepositoryStatus>> getFederatableRepositoryStatusMap(WTCollection fedColl, String fedState) throws WTException;
}
