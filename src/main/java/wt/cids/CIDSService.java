package wt.cids;

import wt.change2.ChangeAction;
import wt.util.WTException;

public interface CIDSService {

    CItoDSconnectionPattern getConnectionPattern(ChangeAction changeAction) throws WTException;
}
