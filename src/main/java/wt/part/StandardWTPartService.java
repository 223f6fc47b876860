package wt.part;

import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

public class StandardWTPartService extends StandardManager implements WTPartService {

    private static final String CLASSNAME = StandardWTPartService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardWTPartService newStandardWTPartService() throws WTException {
        StandardWTPartService instance = new StandardWTPartService();
        instance.initialize();
        return instance;
    }

    public QueryResult getUsesWTPartMasters(WTPart part) throws WTException {
        return PersistenceHelper.manager.navigate(part, "uses", WTPartUsageLink.class, false);
    }

    public QueryResult getUsesWTParts(WTPart part, ConfigSpec configSpec) throws WTException {
        QueryResult links = PersistenceHelper.manager.navigate(part, "uses", WTPartUsageLink.class, false);
        ObjectVector result = new ObjectVector();
        while (links.hasMoreElements()) {
            WTPartUsageLink link = (WTPartUsageLink) links.nextElement();
            QueryResult iterations = ConfigHelper.service.filteredIterationsOf(link.getUses(), configSpec);
            Persistable used = iterations.hasMoreElements() ? (Persistable) iterations.nextElement() : link.getUses();
            result.addElement(new Persistable[] { link, used });
        }
        return new QueryResult(result);
    }

    public QueryResult getDescribedByWTDocuments(WTPart part) throws WTException {
        return PersistenceHelper.manager.navigate(part, WTPartDescribeLink.DESCRIBED_BY_ROLE, WTPartDescribeLink.class, true);
    }

    public QueryResult getDescribedByDocuments(WTPart part) throws WTException {
        ObjectVector documents = new ObjectVector();
        for (QueryResult result = getDescribedByWTDocuments(part); result.hasMoreElements();)
            documents.addElement(result.nextElement());
        for (QueryResult result = PersistenceHelper.manager.navigate(part, wt.epm.structure.EPMDescribeLink.DESCRIBED_BY_ROLE,
                wt.epm.structure.EPMDescribeLink.class, true); result.hasMoreElements();)
            documents.addElement(result.nextElement());
        return new QueryResult(documents);
    }

    public QueryResult getReferencesWTDocumentMasters(WTPart part) throws WTException {
        return PersistenceHelper.manager.navigate(part, WTPartReferenceLink.REFERENCES_ROLE, WTPartReferenceLink.class, true);
    }

    public wt.fc.collections.WTCollection getAlternateLinks(WTPartMaster master) throws WTException {
        return new wt.fc.collections.WTArrayList(PersistenceHelper.manager.navigate(master, WTPartAlternateLink.ALTERNATES_ROLE, WTPartAlternateLink.class, false));
    }

    public WTPartConfigSpec findWTPartConfigSpec() throws WTException {
        WTPartConfigSpec configSpec = findSavedConfigSpec(SessionHelper.manager.getPrincipal());
        return configSpec != null ? configSpec : WTPartConfigSpec.newWTPartConfigSpec();
    }

    public WTPartConfigSpec saveWTPartConfigSpec(WTPartConfigSpec configSpec) throws WTException {
        WTPrincipal principal = SessionHelper.manager.getPrincipal();
        Transaction trx = new Transaction();
        try {
            trx.start();
            WTPartConfigSpec saved = findSavedConfigSpec(principal);
            if (saved != null && !PersistenceHelper.isEquivalent(saved, configSpec))
                PersistenceHelper.manager.delete(saved);
            try {
                configSpec.setPrincipalReference(WTPrincipalReference.newWTPrincipalReference(principal));
            }
            catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            configSpec = (WTPartConfigSpec) PersistenceHelper.manager.save(configSpec);
            trx.commit();
            trx = null;
        }
        finally {
            if (trx != null)
                trx.rollback();
        }
        return configSpec;
    }

    private WTPartConfigSpec findSavedConfigSpec(WTPrincipal principal) throws WTException {
        QuerySpec qs = new QuerySpec(WTPartConfigSpec.class);
        qs.appendWhere(new SearchCondition(WTPartConfigSpec.class, WTPartConfigSpec.PRINCIPAL_REFERENCE + ".key.id", SearchCondition.EQUAL,
                PersistenceHelper.getObjectIdentifier(principal).getId()), new int[] { 0 });
        QueryResult result = PersistenceHelper.manager.find(qs);
        return result.hasMoreElements() ? (WTPartConfigSpec) result.nextElement() : null;
    }

    public wt.type.TypeDefinitionReference getValidUsageLinkType(wt.build.BuildTarget buildTarget) throws WTException {
        if (!(buildTarget instanceof WTPart))
            return null;
        return wt.type.TypedUtility.getTypeDefinitionReference(WTPartUsageLink.class.getName());
    }
}
