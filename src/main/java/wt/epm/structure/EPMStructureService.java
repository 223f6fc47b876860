package wt.epm.structure;

import wt.doc.DocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.familytable.EPMFamilyTable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigException;
import wt.vc.config.ConfigSpec;

@RemoteInterface
public interface EPMStructureService {

    QueryResult navigateUses(EPMDocument epmDocument, QuerySpec qs) throws WTException;

    QueryResult navigateUses(EPMDocument epmDocument, QuerySpec qs, boolean disregardWT) throws WTException;

    WTKeyedMap navigateUses(WTCollection collection, QuerySpec qs, boolean disregardWT) throws WTException;

    QueryResult navigateUsedBy(EPMDocumentMaster epmDocumentMaster, QuerySpec qs) throws WTException;

    QueryResult navigateUsedBy(EPMDocumentMaster epmDocumentMaster, QuerySpec qs, boolean disregardWT) throws WTException;

    WTKeyedMap navigateUsedBy(WTCollection collection , QuerySpec qs, boolean disregardWT) throws WTException;

    QueryResult navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, ConfigSpec configSpec) throws WTException, ConfigException;

    QueryResult navigateUsesToIteration(EPMDocument seed, QuerySpec thePostQuerySpec, boolean effectivity, ConfigSpec configSpec) throws WTException, ConfigException;

    WTKeyedMap navigateUsesToIteration(WTCollection seeds, QuerySpec thePostQuerySpec, boolean effectivity, ConfigSpec configSpec) throws WTException;

    QueryResult navigateReferences(EPMDocument theSeed, QuerySpec spec) throws WTException;

    QueryResult navigateReferences(EPMDocument theSeed, QuerySpec spec, boolean effectivity) throws WTException;

    WTKeyedMap navigateReferences(WTCollection theSeeds, QuerySpec spec, boolean effectivity) throws WTException;

    QueryResult navigateReferencedBy(DocumentMaster docMaster, QuerySpec querySpec) throws WTException;

    QueryResult navigateReferencedBy(DocumentMaster docMaster, QuerySpec querySpec, boolean effectivity) throws WTException;

    WTKeyedMap navigateReferencedBy(WTCollection docMasters, QuerySpec querySpec, boolean effectivity) throws WTException;

    QueryResult navigateReferencesToIteration(EPMDocument seedDoc, QuerySpec thePostQuerySpec, ConfigSpec configSpec) throws WTException, ConfigException;

    QueryResult navigateReferencesToIteration(EPMDocument seedDoc, QuerySpec thePostQuerySpec, boolean effectivity, ConfigSpec configSpec) throws WTException, ConfigException;

    WTKeyedMap navigateReferencesToIteration(WTCollection seedDocs, QuerySpec thePostQuerySpec, boolean effectivity, ConfigSpec configSpec) throws WTException;

    EPMRecursiveResultSet navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, boolean effectivity, ConfigSpec configSpec, int depth) throws WTException, ConfigException;

    EPMRecursiveResultSet navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, ConfigSpec configSpec, int depth) throws WTException, ConfigException;

    EPMRecursiveResultSet navigateReferencesToIteration(EPMDocument seed, QuerySpec querySpec, boolean effectivity, ConfigSpec configSpec, int depth) throws WTException, ConfigException;

    EPMRecursiveResultSet navigateReferencesToIteration(EPMDocument seed, QuerySpec spec, ConfigSpec configSpec, int depth) throws WTException, ConfigException;

    QueryResult navigateGeneric(EPMDocument theSeed, QuerySpec theSpec, boolean active) throws WTException;

    WTKeyedMap navigateGeneric(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws WTException;

    QueryResult navigateGenericToIteration(EPMDocument multiSeed, QuerySpec postQuerySpec, boolean getEffective, ConfigSpec configSpec) throws WTException, ConfigException;

    WTKeyedMap navigateGenericToIteration(WTCollection multiSeeds, QuerySpec postQuerySpec, boolean getEffective, ConfigSpec configSpec) throws WTException;

    QueryResult navigateVariant(EPMDocumentMaster theSeed, QuerySpec theSpec, boolean active) throws WTException;

    WTKeyedMap navigateVariant(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws WTException;

    QueryResult navigateContains(EPMFamilyTable theSeed, QuerySpec theSpec, boolean active) throws WTException;

    WTKeyedMap navigateContains(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws wt.util.WTException;

    QueryResult navigateContains(EPMFamilyTable multiSeed, QuerySpec postQuerySpec, boolean ofIteration, ConfigSpec configSpec) throws WTException, ConfigException;

    QueryResult navigateContainedIn(EPMDocument theSeed, QuerySpec theSpec, boolean active) throws WTException;

    WTKeyedMap navigateContainedIn(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws wt.util.WTException;

    QueryResult navigateContainedIn(EPMDocument multiSeed, QuerySpec postQuerySpec, boolean getEffective, ConfigSpec configSpec) throws WTException, ConfigException;

    QueryResult navigateBothRoles(EPMDocument seed, Class myClass) throws WTException;

    QueryResult navigate(QueryResult previousResult, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active) throws WTException;

    QueryResult navigateMasterToIteration(QueryResult previousResult, Class myClass, QuerySpec postQuerySpec, boolean active, ConfigSpec configSpec) throws WTException;

    QueryResult navigateToIteration(QueryResult previousResult, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active, ConfigSpec configSpec) throws WTException;

    WTKeyedMap navigate(WTCollection seeds, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active) throws WTException;

    void setAttributesToPublish(WTKeyedMap rulesToAttributeNames, int publishedOn, boolean saveFlag) throws WTException, WTPropertyVetoException;

    WTKeyedMap getAttributesToPublish(WTCollection rules, int publishedOn) throws WTException;

    WTKeyedMap getAttributesToPublish(WTValuedMap rules, int publishedOn) throws WTException;

    WTKeyedMap getImages(WTCollection collection, boolean directOnly) throws WTException;

    WTKeyedMap getImages(WTCollection collection, boolean directOnly, boolean includeAncestors) throws WTException;

    WTCollection createEPMDerivedRepRules(WTValuedMap map) throws WTException;

    WTKeyedMap getEPMMemberLinks(WTCollection collection) throws WTException;
}
