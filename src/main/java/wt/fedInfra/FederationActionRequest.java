package wt.fedInfra;

import java.util.List;
import java.util.Set;

import wt.fedInfra.schema.federationAction.jaxb.FedAction;
import wt.fedInfra.schema.federationAction.jaxb.FedActionError;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;

public interface FederationActionRequest extends FederationIXInterface {

    Object getAttribute(String key);

    Set<String> getAttributeNames();

    void setAttribute(String key, Object value);

    boolean isPreview();

    void setPreview(boolean preview);

    String getLockType();

    void setLockType(String lockType);

    String getTargetRepository();

    String getSourceRepository();

    List<FedAction> getActionListAsReadyOnly();

    FedAction getNextAction();

    FedAction getCurrentAction();

    FedActionError getNextError();

    List<FedPackage> getObjectsForCurrentAction();

    List<FedPackage> getObjectsForCurrentError();

    boolean isResend();

    void setResend(boolean resend);
}
