package wt.changeAction;

import wt.change2.ChangeAction;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTList;
import wt.method.RemoteInterface;
import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface ChangeActionService {

    ChangeActionCandidates createCandidateLink(ChangeAction changeAction, WTPartMaster linkedPart, ChangeActionIntent intent) throws WTException, WTPropertyVetoException;

    void deleteCandidateLinks(ChangeAction changeAction, WTPartMaster linkedPart) throws WTException;

    void setCandidateLinkIntent(ChangeActionCandidates link, ChangeActionIntent intent) throws WTPropertyVetoException, WTException;

    void setCandidateLinksIntent(ChangeAction changeAction, WTPartMaster linkedPart, ChangeActionIntent intent) throws WTException, WTPropertyVetoException;

    QueryResult getCandidateLinks(ChangeAction changeAction, WTPartMaster linkedPart, ChangeActionIntent intent) throws WTException;

    WTList getCandidateLinksFromCA(WTCollection changeNoticeCollection) throws WTException;

    WTList getCandidateLinksFromCA(WTCollection changeNoticeCollection, ChangeActionIntent intent) throws WTException;

    WTList getCandidateLinksFromParts(WTCollection partMasterCollection) throws WTException;

    WTPartMaster getSatisfyDSPartMaster(ChangeAction changeAction) throws WTException;

    WTKeyedHashMap getSatisfyPart(WTCollection changeActionCollection, boolean returnDS) throws WTException;
}
