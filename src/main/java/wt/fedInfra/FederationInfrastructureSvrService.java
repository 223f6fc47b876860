package wt.fedInfra;

import wt.fc.collections.WTCollection;
import wt.ufid.Repository;
import wt.util.WTException;

public interface FederationInfrastructureSvrService {

    void performAction(FederationActionRequest request, FederationActionResponse response) throws WTException;

    void removeFederatableRepositoryStatus(WTCollection wc) throws WTException;

    void setFederatableRepositoryStatus(WTCollection wc, Repository repository, String fedRef, String fedState) throws WTException;
}
