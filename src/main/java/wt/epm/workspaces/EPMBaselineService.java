package wt.epm.workspaces;

import java.util.Vector;
import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;

@RemoteInterface
public interface EPMBaselineService {

    EPMWorkspace populate(EPMWorkspace workspace, Vector items, EPMPopulateRule populateRule) throws WTException;

    EPMWorkspace add(EPMWorkspace workspace, Vector items) throws WTException;

    QueryResult getBaselineItems (EPMWorkspace workspace) throws WTException;

    QueryResult getRelatedItems (EPMWorkspace workspace, EPMPopulateRule populateRule, Vector items) throws WTException;

    EPMCheckpoint getAssociatedCheckpoint (EPMWorkspace workspace) throws WTException;

    EPMAsStoredConfig createEPMAsStoredConfig(EPMConfigurationType configType, Vector owners, Vector members) throws WTPropertyVetoException, WTException;

    QueryResult getFTBaselineItems(Baseline baseline) throws WTException;
}
