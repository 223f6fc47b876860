package wt.fedInfra;

import java.util.List;

import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.FedParameter;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;

public interface FederationActionResponse {

    void addSuccessObjects(String actionType, List<FedPackage> packages);

    void addSuccessObjects(String actionType, List<FedPackage> packages, List<FedParameter> parameters);

    void addFailedObjects(String actionType, List<FedPackage> packages, int errorCode, String errorMessage);

    void addSuccessLocatableObjects(String actionType, List<LocatableFedActionPackage> packages);

    void addFailedLocatableObjects(String actionType, List<LocatableFedActionPackage> packages, int errorCode, String errorMessage);

    String getTargetRepository();
}
