package wt.epm.structure;

import java.util.Collection;
import wt.enterprise.CopyObjectInfo;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.filter.NavigationCriteria;
import wt.query.QuerySpec;
import wt.util.WTException;

public interface EPMSrvStructureService {

    WTKeyedMap getEPMMemberLinks(WTCollection collection) throws WTException;

    Collection<CopyObjectInfo> prepareForSaveAs(Collection<CopyObjectInfo> infos, WTCollection additionalObjects) throws WTException;

    QueryResult expand(QueryResult qr, Class linkClass, String role, QuerySpec spec) throws WTException;

    QueryResult expand(QueryResult qr, Class linkClass, String role, QuerySpec spec, boolean bInclWIPIteration) throws WTException;

    EPMContainedIn copyContainedInLink(EPMContainedIn displacedLink, EPMDocument copiedOfDisplacedEPMDocument, EPMFamilyTable copiedFamilyTable) throws WTException;

    Object navigate(WTCollection seeds, Class linkClass, String role, QuerySpec querySpec, NavigateResultProcessor processor) throws WTException;

    Object expand(WTCollection seeds, Class linkClass, String role, QuerySpec querySpec, NavigateResultProcessor processor) throws WTException;

    WTList checkImagesForDependantDocs(EPMDocument seedDoc, NavigationCriteria config_specs, EPMAuthoringAppType authApp) throws WTException;

    WTKeyedMap canCreateImage(WTCollection sourceDocs) throws WTException;
}
