package wt.fedInfra;

import java.util.List;

import wt.fedInfra.schema.federationAction.jaxb.FedAction;
import wt.fedInfra.schema.federationAction.jaxb.FedActionError;
import wt.fedInfra.schema.federationAction.jaxb.FedActions;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.FedParameter;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;

public class FederationActionResponseImpl extends FederationActionRequestImpl implements FederationActionResponse {

    public void addSuccessObjects(String actionType, List<FedPackage> packages) {
        addAction(actionType, packages);
    }

    public void addSuccessObjects(String actionType, List<FedPackage> packages, List<FedParameter> parameters) {
        addAction(actionType, packages);
        List<FedAction> actions = federationActions.getAction();
        actions.get(actions.size() - 1).getParameters().addAll(parameters);
    }

    public void addSuccessLocatableObjects(String actionType, List<LocatableFedActionPackage> packages) {
        addLocatableAction(actionType, packages);
    }

    public void addFailedObjects(String actionType, List<FedPackage> packages, int errorCode, String errorMessage) {
        newError(actionType, errorCode, errorMessage).getPackage().addAll(packages);
    }

    public void addFailedLocatableObjects(String actionType, List<LocatableFedActionPackage> packages, int errorCode, String errorMessage) {
        newError(actionType, errorCode, errorMessage).getLocatablePackage().addAll(packages);
    }

    private FedActionError newError(String actionType, int errorCode, String errorMessage) {
        if (federationActions == null) {
            federationActions = new FedActions();
        }
        FedActionError error = new FedActionError();
        error.setActionType(actionType);
        error.setErrorCode(errorCode);
        error.setErrorMessage(errorMessage);
        federationActions.getActionError().add(error);
        return error;
    }
}
