package wt.part;

import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface WTPartService {

    public QueryResult getUsesWTPartMasters(WTPart part) throws WTException;

    public QueryResult getUsesWTParts(WTPart part, wt.vc.config.ConfigSpec configSpec) throws WTException;

    public WTPartConfigSpec findWTPartConfigSpec() throws WTException;

    public WTPartConfigSpec saveWTPartConfigSpec(WTPartConfigSpec configSpec) throws WTException;

    public wt.type.TypeDefinitionReference getValidUsageLinkType(wt.build.BuildTarget buildTarget) throws WTException;

    public QueryResult getDescribedByWTDocuments(WTPart part) throws WTException;

    public QueryResult getDescribedByDocuments(WTPart part) throws WTException;

    public QueryResult getReferencesWTDocumentMasters(WTPart part) throws WTException;

    public wt.fc.collections.WTCollection getAlternateLinks(WTPartMaster master) throws WTException;
}
