package wt.change2;

import wt.fc.QueryResult;
import wt.inf.container.WTContained;
import wt.method.RemoteInterface;
import wt.part.WTPartMaster;
import wt.util.WTException;

@RemoteInterface
public interface ChangeService2 {

    boolean getTrackingChange(WTContained object) throws WTException;

    QueryResult getChangeOrders(ChangeRequestIfc changeRequest) throws WTException;

    QueryResult getChangeOrders(ChangeRequestIfc changeRequest, boolean onlyOtherSide) throws WTException;

    QueryResult getChangeProposals(ChangeRequestIfc changeRequest) throws WTException;

    QueryResult getChangeProposals(ChangeRequestIfc changeRequest, boolean onlyOtherSide) throws WTException;

    QueryResult getActionsAddressedBy(WTChangeDirective changeDirective, WTPartMaster partMaster) throws WTException;

    QueryResult getActionsAddressedBy(WTPartMaster partMaster) throws WTException;

    QueryResult getActionsOwnedBy(WTChangeDirective changeDirective) throws WTException;

    QueryResult getActionsSatisfiedBy(WTPartMaster partMaster) throws WTException;

    QueryResult getDirectivesImpactedBy(WTPartMaster partMaster) throws WTException;

    QueryResult getImpactedItems(WTChangeDirective changeDirective) throws WTException;

    ChangeAction saveChangeAction(ChangeAction changeAction) throws WTException;

    QueryResult getChangeActivities(ChangeOrderIfc changeOrder) throws WTException;

    QueryResult getChangeablesAfter(ChangeActivityIfc changeActivity, boolean onlyOtherSide) throws WTException;

    QueryResult getChangeables(ChangeIssue changeIssue, boolean onlyOtherSide) throws WTException;

    String[] getPendOrders() throws WTException;

    boolean fixDomainAssignment(ChangeActivity2 changeActivity, ChangeOrder2 changeOrder, boolean persist) throws WTException;
}
