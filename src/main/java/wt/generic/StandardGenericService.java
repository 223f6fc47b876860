/*
 * Manages generic and configurable parts on the server. It keeps default-baseline links between
 * baselines and part revisions, and answers queries about external logic links and about which
 * parts and masters carry a configurable generic type. At startup it registers event listeners.
 * These copy template links on checkout, copy external logic links on new iteration and on copy,
 * and check collapsible parts before they are stored. Each query method builds its own QuerySpec,
 * so the methods share no mutable state beyond the logger and the bind-optimization flag read once
 * at class load.
 */
package wt.generic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.enterprise.EnterpriseServiceEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.Versioned;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * Standard implementation of the service interface.
 */
public class StandardGenericService extends StandardManager 
        implements GenericService, Serializable {

    /**
     * The generic resource filename.
     */
    private final static String RESOURCE = "wt.generic.genericResource";
    
    /**
     * The class name.
     */
    private static final String CLASSNAME = StandardGenericService.class.getName();
    
    /**
     * The logger for this class.
     */
    private final static Logger log;
    
    static {
        try {
            // Any failure to get the logger is rethrown as ExceptionInInitializerError, so the
            // class fails to load instead of running with a null logger.
            log = LogR.getLogger(CLASSNAME);
        } catch(Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    /**
     * Whether IN clause array expressions use bind optimization.
     **/ 
    private static boolean isInClauseUseBindOptimization = DBProperties.IN_CLAUSE_USE_BIND_OPTIMIZATION; 
    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String getConceptualClassname() {
        // This name is also handed to every listener adapter this service registers, so it is the
        // owner recorded for those listeners.
        return CLASSNAME;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
     protected void performStartupProcess()
                        throws ManagerException {
        // The superclass startup runs first so the manager service is in place before any of the
        // listener registrations below call getManagerService().
        super.performStartupProcess();
        // Registration order: POST_CHECKOUT template copy, NEW_ITERATION external-link copy, two
        // PRE_STORE listeners, then the POST_COPY listener built inline below.
        copyGenericizableTemplateLink();
        addCopyExternalLogicLinkListener();
        addExternalLogicLinkListener();
        addCollapsibleAttributeValidation();
        // POST_COPY listener copying external logic links of configurable parts to their copies
        @SuppressWarnings("deprecation")
        ServiceEventListenerAdapter _listener =
            new ServiceEventListenerAdapter(CLASSNAME) {

            // PostCopy Listener ... Events Handling
            @SuppressWarnings({ "unchecked" })
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {

                // The event target is a keyed map whose keys are the copied-from objects and whose
                // values are their copies, as the copyLinks call below uses them.
                WTKeyedMap parsedPartsMap = (WTKeyedMap) (((wt.events.KeyedEvent) event).getEventTarget());

                // Only keys that are Genericizable are kept; other copied objects in the same
                // event are ignored.
                WTCollection _configurablePartsCollection = parsedPartsMap.wtKeySet().subCollection(Genericizable.class, true);

                // Builds a smaller map holding only the configurable entries, so links of
                // non-configurable parts are never copied.
                WTKeyedMap configurablePartsMap = new WTKeyedHashMap();

                //Extract ConfigurableParts from PartMap
                for (Iterator _objects = _configurablePartsCollection.persistableIterator(); _objects.hasNext(); ) {
                    Genericizable _confpart = (Genericizable) _objects.next();
                    if (GenericHelper.isConfigurable(_confpart))
                        configurablePartsMap.put(_confpart, parsedPartsMap.get( _confpart ) );
                }
                
                // An empty map skips the expand and copyLinks calls entirely when no configurable
                // part was copied.
                if (!configurablePartsMap.isEmpty()) {
                    // Expands the configurable keys to their ExternalLogicLinks on the
                    // "references" role, then copies each link with its "referencedBy" role moved
                    // from the key to the key's mapped value.
                    PersistenceServerHelper.copyLinks(
                                                      PersistenceServerHelper.expand(configurablePartsMap.wtKeySet(), "references", ExternalLogicLink.class), "referencedBy",
                                                      configurablePartsMap);
                }
            }
        };
        
        getManagerService().addEventListener(
            _listener,
            EnterpriseServiceEvent.generateEventKey("POST_COPY"));
    }
        

    /**
     * Construct a new StandardGenericService. Use newStandardGenericService
     * to obtain an initialized instance.
     */
    public StandardGenericService() {
    }

    /**
     * Create and initialize a new StandardGenericService.
     */
    public static StandardGenericService newStandardGenericService()
                        throws WTException {
        // The bare constructor leaves the instance uninitialized; this factory calls initialize()
        // on it before handing it out.
        StandardGenericService instance = new StandardGenericService();

        // Perform initialization of this instance.
        instance.initialize();
        return instance;
    }

    /**
     * {@inheritDoc}
     *
     */
    @SuppressWarnings({ "unused" })
    public void setDefaultBaseline(Baseline baseline, Genericizable genericizable)
            throws WTException {
        DefaultBaselineLink defaultBaselineLink = null;
        // Looks up the links for this genericizable's own revision only, across every baseline,
        // not just the given one.
        List links = getDefaultBaselineLinks(genericizable, false);
        if (links == null)
            return;
        // With no existing link a fresh one is simply created; otherwise every link for the
        // revision is deleted first, so the revision ends with exactly one default baseline.
        if (links.size() == 0) {
            log.debug("No link exists between the given baseline " + baseline + " and GP " + genericizable);
            defaultBaselineLink = DefaultBaselineLink.newDefaultBaselineLink(baseline, genericizable);
        } else {
            // Deletes run one at a time before the new link is stored, so a failure partway leaves
            // some old links removed and no new link.
            Iterator linksIterator = links.iterator();
            while (linksIterator.hasNext())
                PersistenceHelper.manager.delete((Persistable) linksIterator.next());
            defaultBaselineLink = DefaultBaselineLink.newDefaultBaselineLink(baseline, genericizable);
        }
        if (defaultBaselineLink != null) {
            // The new link pairs the given baseline with the given genericizable; both must
            // already be persisted for the store to succeed.
            PersistenceHelper.manager.store(defaultBaselineLink);
            log.debug("New link formed between the baseline " + baseline + " and GP " + genericizable);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public void unsetDefaultBaseline(Genericizable genericizable, Baseline baseline)
            throws WTException {
        // Looks up the link joining this exact baseline and genericizable; if none exists the
        // method does nothing.
        QueryResult linkResult = getDefaultBaselineLink(genericizable, baseline);
        if (linkResult.hasMoreElements()) {
            // Only the first matching link is deleted; any further link for the same pair stays.
            DefaultBaselineLink defaultLink = (DefaultBaselineLink) linkResult.nextElement();
            PersistenceHelper.manager.delete(defaultLink);
            log.debug("The Link between " + genericizable + " and " + baseline + " has been deleted");
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public Baseline getDefaultBaseline(Genericizable genericizable)
            throws WTException {
        // Navigates to the "Baseline" role of DefaultBaselineLink, so the baseline objects come
        // back directly; only the first is used, and null means no default is set.
        QueryResult qr = PersistenceHelper.manager.navigate(genericizable, "Baseline", DefaultBaselineLink.class);

        if (qr.hasMoreElements()) {
            Baseline defaultBaseline = (Baseline) qr.nextElement();
            log.debug("The default baseline for the GP " + genericizable + " is " + defaultBaseline);
            return defaultBaseline;
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isBaselineDefaultForGenericizable(Baseline baseline,
                                                         Genericizable genericizable) throws WTException {
        Baseline defaultBaseline = getDefaultBaseline(genericizable);
        // Equivalence is checked through the persistence layer, comparing the stored identity of
        // the two baselines.
        return PersistenceHelper.isEquivalent(defaultBaseline, baseline);
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isBaselineDefault(Baseline baseline) throws WTException {
        // Passing false makes navigate return the link objects themselves; any one link is enough
        // to mark the baseline as a default.
        QueryResult result = PersistenceHelper.manager.navigate(baseline, "Genericizable", DefaultBaselineLink.class, false);
        return result.hasMoreElements() ? true : false;
    }

    /**
     * {@inheritDoc}
     *
     */
    public Genericizable getDefaultGenericizable(Genericizable genericizable)
            throws WTException {
        Genericizable defaultGenericizable = null;
        DefaultBaselineLink defaultBaselineLink = null;
        // Only links for the same revision as the argument are considered.
        List links = getDefaultBaselineLinks(genericizable, false);
        if (links == null || links.size() == 0)
            return null;
        // The genericizable on the first link is returned; the order of rows depends on the query,
        // so with several links the pick is not fixed.
        defaultBaselineLink = (DefaultBaselineLink) links.get(0);
        defaultGenericizable = defaultBaselineLink.getGenericizable();
        return defaultGenericizable;
    }

    /**
     * {@inheritDoc}
     *
     */
    public Map<Baseline, Genericizable> getDefaultBaselineGPMapForGivenRevision(Genericizable genericizable) throws WTException {
        // Restricts the map to links whose part shares the argument's version id.
        return getDefaultBaselineGPMap(genericizable, false);
    }

    /**
     * {@inheritDoc}
     *
     */
    public Map<Baseline, Genericizable> getDefaultBaselineGPMapForAllRevisions(Genericizable genericizable) throws WTException {
        // Includes links for every revision that shares the argument's master.
        return getDefaultBaselineGPMap(genericizable, true);
    }

    /**
     * {@inheritDoc}
     *
     */
    public Map<Baseline, List> buildDefaultBaselineGPMap(Collection<Baseline> baselines) throws WTException {
        // Maps each found baseline to the list of parts it is the default for. Baselines with no
        // matching links never appear as keys.
        Map<Baseline, List> baselineGPsMap = new HashMap<Baseline, List>();
        QuerySpec querySpec = new QuerySpec();
        Class defaultBaselineLinkClass = DefaultBaselineLink.class;
        Class baselineClass = ManagedBaseline.class;
        Class partClass = WTPart.class;
        String baselineRefAttr = "roleAObjectRef.key.id";
        String partRefAttr = "roleBObjectRef.key.id";

        // The link table only joins the other two; the true flags on the baseline and part entries
        // make each result row a two-element array of baseline then part.
        int linkIndex = querySpec.appendClassList(defaultBaselineLinkClass, false);
        int baseLineIndex = querySpec.appendClassList(baselineClass, true);
        int partIndex = querySpec.appendClassList(partClass, true);
        // Adding condition for Baselines
        if (baselines == null || baselines.isEmpty())
            return baselineGPsMap;
        // Collects the object ids as strings. For example, baselines with ids 101 and 205 give an
        // array of "101" and "205", which takes the IN branch below.
        String baselineOIDs[] = new String[baselines.size()];
        int index = 0;
        for (Baseline baseline : baselines)
            baselineOIDs[index++] = baseline.getPersistInfo().getObjectIdentifier().idAsString();
       
		SearchCondition whereClauseBaselineSearchCondition = null;
		// A single id uses a plain equality on the parsed long, so no array expression is built
		// for one baseline.
		if (baselineOIDs.length == 1) {
			whereClauseBaselineSearchCondition = new SearchCondition((Class) defaultBaselineLinkClass, baselineRefAttr,
					"=", Long.parseLong(baselineOIDs[0]));
		} else {
			ArrayExpression whereClauseBaseLineSubArrayExp = new ArrayExpression(baselineOIDs);
			try {
				// The bind setting comes from the database properties; if it is vetoed, the error
				// is only logged and the query still runs with the expression's default.
				whereClauseBaseLineSubArrayExp.setBindOptimizationEnabled(isInClauseUseBindOptimization);
			} catch (WTPropertyVetoException wtpve) {
				log.error(wtpve);
			}
			whereClauseBaselineSearchCondition = new SearchCondition(new ClassAttribute((Class) defaultBaselineLinkClass,
					baselineRefAttr), "IN", whereClauseBaseLineSubArrayExp);
			
		}
		// Filters link rows by their role A (baseline) id against the given ids.
		querySpec.appendWhere(whereClauseBaselineSearchCondition, new int[] { linkIndex });		
        querySpec.appendAnd();
        // Joins each link's role A id to the ManagedBaseline table, so baselines of other classes
        // are not returned.
        querySpec.appendWhere(new SearchCondition(defaultBaselineLinkClass, baselineRefAttr, baselineClass, "thePersistInfo.theObjectIdentifier.id"), new int[] { linkIndex,
                baseLineIndex });
        querySpec.appendAnd();
        // Joins each link's role B id to the WTPart table, which yields the part iteration the
        // link points at.
        querySpec.appendWhere(new SearchCondition(defaultBaselineLinkClass, partRefAttr, partClass, "thePersistInfo.theObjectIdentifier.id"), new int[] { linkIndex,
                partIndex });
        QueryResult result = PersistenceHelper.manager.find((StatementSpec) querySpec);
        while (result.hasMoreElements()) {
            // Index 0 is the baseline and index 1 the part, matching the order in which the
            // selected classes were appended.
            Persistable objArray[] = (Persistable[]) result.nextElement();
            Baseline baseLine = (Baseline) objArray[0];
            Genericizable genericizable = (Genericizable) objArray[1];
            List gplist;
            // The first part seen for a baseline starts a new list; later ones are appended, so a
            // baseline with three default parts maps to a list of three.
            if (baselineGPsMap.containsKey(baseLine)) {
                gplist = (List) baselineGPsMap.get(baseLine);
                gplist.add(genericizable);
                baselineGPsMap.put(baseLine, gplist);
            } else {
                gplist = new ArrayList();
                gplist.add(genericizable);
                baselineGPsMap.put(baseLine, gplist);
            }
        }
        return baselineGPsMap;
    }

    /**
     * {@inheritDoc}
     *
     */
    public QueryResult getExternalLogicLinks(Genericizable genericizable)
            throws WTException {
        // Passing false returns the ExternalLogicLink objects rather than the objects at the other
        // end of the role.
        return PersistenceHelper.manager.navigate(genericizable, "references", ExternalLogicLink.class, false);
    }

    /**
     * {@inheritDoc}
     *
     */
    public ExternalLogicLink getExternalLogicLink(Genericizable genericizable, String ref)
            throws WTException {
        ExternalLogicLink linkExist = null;
        QueryResult qr = getExternalLogicLinks(genericizable);
        ExternalLogicLink elLink = null;
        // Every link is scanned and no loop exit is taken, so when several links share the
        // reference string the last one read wins; null means no match.
        while (qr.hasMoreElements()) {
            elLink = (ExternalLogicLink) qr.nextElement();
            // A link whose reference is null would throw here, since equals is called on the
            // link's value.
            if (elLink.getReference().equals(ref))
                linkExist = elLink;
        }

        return linkExist;
    }

    /**
     * {@inheritDoc}
     *
     */
    public QueryResult getWhereUsedExternalLogicLink(GenericizableMaster gpMaster, boolean latest)
            throws WTException {
        // The link class is at index 0 and is the only class selected; the Genericizable entry at
        // iref only serves the join.
        QuerySpec qs = new QuerySpec(ExternalLogicLink.class);
        int iref = qs
                .appendClassList(Genericizable.class, false);
        // Keeps links whose role B points at the given master.
        qs.appendWhere(
                      new SearchCondition(
                    		  ExternalLogicLink.class, 
                                          "roleBObjectRef.key",
                                          "=", 
                                          PersistenceHelper.getObjectIdentifier(gpMaster)), 
                      new int[] { 0 });
        qs.appendAnd();
        // Ties role A of each link to a Genericizable row, so only links owned by persisted
        // genericizable iterations are returned.
        qs.appendWhere(new SearchCondition(
                			Genericizable.class,
                            "thePersistInfo.theObjectIdentifier.id",
                            ExternalLogicLink.class,
                            "roleAObjectRef.key.id"), new int[] {
                iref, 0 });
        // When latest is set, the version control condition narrows the Genericizable rows so
        // links held by older iterations drop out.
        if (latest) {
            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(Genericizable.class, true),
                    new int[] { iref });
        }
        return PersistenceServerHelper.manager.query(qs);
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isConfigurablePart(WTReference partRef) throws WTException {
        QuerySpec qs = new QuerySpec();
        // Advanced query mode is switched on because this query selects a single attribute column
        // rather than whole objects.
        qs.setAdvancedQueryEnabled(true);

        Class partClass = partRef.getReferencedClass();
        Class gpMasterClass = GenericizableMaster.class;

        // The reference's key is cast to ObjectIdentifier, so the reference must be keyed by
        // object id, not by a version-independent key.
        long partID = ((ObjectIdentifier) partRef.getKey()).getId();

        int ipart = qs.appendClassList(partClass, false);
        int igp = qs.appendClassList(gpMasterClass, false);

        // Only the master's genericType column is selected; the part and master classes serve the
        // where clause.
        qs.appendSelect(new ClassAttribute(gpMasterClass, "genericType"),
                        new int[] { igp }, false);

        // Matches the one part row by id, given as a one-element long array.
        qs.appendWhere(new SearchCondition(
                        partClass, 
                        "thePersistInfo.theObjectIdentifier.id", new long[] { partID }),
                        new int[] { ipart });
        qs.appendAnd();
        // Joins the part to its master through masterReference, so the type read is the master's
        // type.
        qs.appendWhere(new SearchCondition(
                        partClass, 
                        "masterReference.key.id", 
                        gpMasterClass, 
                        "thePersistInfo.theObjectIdentifier.id"),
                        new int[] { ipart, igp });

        QueryResult queryResult = (QueryResult) PersistenceHelper.manager
                        .find((StatementSpec) qs);

        boolean isGeneric = false;
        // A missing row, such as an unknown id, leaves the result false.
        if (queryResult.hasMoreElements()) {
            Object[] results = (Object[]) queryResult.nextElement();
            // A row with no columns is read as the standard type, which is not configurable.
            String type = results.length > 0 ? results[0].toString() :
                GenericType.STANDARD.toString();
            isGeneric = isConfigurableType(type);
        }

        return isGeneric;
    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isConfigurablePartMaster(WTReference refToMaster) throws WTException {
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);

        // The master's own class is queried directly, so no join to a part is needed.
        Class partMasterClass = refToMaster.getReferencedClass();
        qs.appendClassList(partMasterClass, false);
        long masterID = ((ObjectIdentifier) refToMaster.getKey()).getId();

        int imaster = qs.appendClassList(partMasterClass, false);

        // Selects the genericType from the master entry at imaster.
        qs.appendSelect(new ClassAttribute(partMasterClass, "genericType"), new int[] { imaster }, false);

        // Filters the imaster entry to the single master id taken from the reference key.
        qs.appendWhere(new SearchCondition(
                        partMasterClass,
                        "thePersistInfo.theObjectIdentifier.id", new long[] { masterID }), new int[] { imaster });


        QueryResult queryResult = (QueryResult) PersistenceServerHelper.manager.query(qs);


        boolean isGeneric = false;
        // The result follows the same rules as for a part: no row is false and an empty row counts
        // as standard.
        if (queryResult.hasMoreElements()) {
            Object[] results = (Object[]) queryResult.nextElement();
            String type = results.length > 0 ? results[0].toString() :
                GenericType.STANDARD.toString();
            isGeneric = isConfigurableType(type);
        }

        return isGeneric;

    }

    /**
     * {@inheritDoc}
     *
     */
    public boolean isConfigurableUsageLink(GenericizableUsageLink link) throws WTException {
        // Role A of a usage link is the using part, so the link counts as configurable when its
        // parent part is.
        boolean isGeneric = isConfigurablePart(link.getRoleAObjectRef());
        return isGeneric;
    }

    /**
     * Only the dynamic, generic and configurable-generic types count as configurable; standard and
     * any other value give false.
     */
    private static boolean isConfigurableType(String type) {
        return type.equals(GenericType.DYNAMIC.toString()) || 
               type.equals(GenericType.GENERIC.toString()) ||
               type.equals(GenericType.CONFIGURABLE_GENERIC.toString());
    }

    /**
     * Finds links by matching the baseline on the "Baseline" role and the genericizable on the
     * other role.
     */
    private static QueryResult getDefaultBaselineLink(Genericizable genericizable,
                                                Baseline baseline)
            throws WTException {
        return PersistenceHelper.manager.find(DefaultBaselineLink.class, baseline, "Baseline", genericizable);
    }

    /**
     * Returns an empty list, never null, when no link matches. The argument must be Versioned,
     * since it is cast to read the version id.
     */
    private static ArrayList getDefaultBaselineLinks(Genericizable genericizable,
                                               boolean allRevisions)
            throws WTException {

        ArrayList defaultBaselineLinks = new ArrayList();

        // The version id is read even when all revisions are wanted, so the cast applies in both
        // modes.
        String versionID = VersionControlHelper.getVersionIdentifier((Versioned) genericizable).getValue();
        QuerySpec qs = new QuerySpec();

        Class cDefaultBaselineLink = DefaultBaselineLink.class;
        Class cPart = WTPart.class;


        // Only the link is selected; the WTPart entry is used to filter by master and revision.
        int iLink = qs.appendClassList(cDefaultBaselineLink, true);
        int iPart = qs.appendClassList(cPart, false);
        try{
        // A veto on the alias prefix is turned into a WTException, so the query is never run with
        // an unset prefix.
        qs.getFromClause().setAliasPrefix("C");
        } catch(WTPropertyVetoException ex){
        	ex.printStackTrace();
        	throw new WTException(ex);
        }
        // Joins each link's role B id to a part iteration id.
        qs
                .appendWhere(
                              new SearchCondition(
                            		  cDefaultBaselineLink, 
                                                  "roleBObjectRef.key.id", 
                                                  cPart, 
                                                  "thePersistInfo.theObjectIdentifier.id"),
                              new int[] {
                              		iLink, 
                                      iPart });
        qs.appendAnd();
        // Keeps only parts sharing the argument's master, which covers every iteration and
        // revision of that part.
        qs.appendWhere(new SearchCondition(
                cPart,
                "masterReference.key",
                "=",
                PersistenceHelper.getObjectIdentifier(genericizable.getMaster())), new int[] {
                iPart });

        
        // Restrict to the revision of the given genericizable
        if (!allRevisions) {
            // Adds the version id test, so for a revision B only links on B's iterations remain.
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(
                cPart,
                "versionInfo.identifier.versionId",
                "=",
                versionID ), 
           new int[] { iPart });
            
        }

        QueryResult result = PersistenceHelper.manager.find((StatementSpec) qs);
        while (result.hasMoreElements()) {
            // Each row is an array holding just the link, the only class selected.
            Persistable objArray[] = (Persistable[]) result.nextElement();
            defaultBaselineLinks.add(objArray[0]);
        }

        return defaultBaselineLinks;
    }

    /**
     * Registers a POST_CHECKOUT listener that copies the template links of a
     * configurable original copy to its working copy.
     */
    private void copyGenericizableTemplateLink()
                        throws ManagerException {
        // The listener acts on POST_CHECKOUT and looks at both copies the work-in-progress event
        // carries.
        @SuppressWarnings("deprecation")
        ServiceEventListenerAdapter _listener =
            new ServiceEventListenerAdapter(CLASSNAME) {

                public void notifyVetoableEvent(Object event) throws WTException {
                    // The original copy holds the template links; the working copy just created by
                    // checkout does not yet have them.
                    Workable workable = (((WorkInProgressServiceEvent) (event)).getOriginalCopy());

                    if (workable instanceof Genericizable) {
                        Genericizable origGen = (Genericizable) workable;
                      
                        // Non-configurable originals are skipped, so their working copies get no
                        // template links.
                        if (GenericHelper.isConfigurable(origGen)) {

                            Genericizable changeable = (Genericizable) ((WorkInProgressServiceEvent) event).getWorkingCopy();

                            //copy all linked templates
                            QueryResult results = getGenericizableTemplateLink(origGen);

                            // The loop runs once for each template link whose role B is the
                            // original part.
                            while (results.hasMoreElements()) {
                                GenericizableTemplateLink templateLink = (GenericizableTemplateLink) results.nextElement();
                                // Copies each link with its "generic" role moved to the working
                                // copy, keeping the other end unchanged.
                                PersistenceServerHelper.manager.copyLink(templateLink, changeable, 
                                										"generic", null);
                            }

                        }
                    }
                }
            };

        getManagerService().addEventListener(
            _listener,
            WorkInProgressServiceEvent
            .generateEventKey("POST_CHECKOUT"));

    }

    private QueryResult getGenericizableTemplateLink(Genericizable origGen) throws WTException {

        QuerySpec qs = new QuerySpec(GenericizableTemplateLink.class);

        long partId = ((ObjectIdentifier) PersistenceHelper
                       .getObjectIdentifier(origGen)).getId();

        // Matches links by the numeric id on role B, so the query selects links of this exact
        // iteration only.
        qs.appendWhere(
                      new SearchCondition(GenericizableTemplateLink.class, "roleBObjectRef.key.id",
                                          "=", partId), new int[] { 0 });

        QueryResult results = PersistenceHelper.manager.find((StatementSpec) qs);

        return results;

    }

    private Map<Baseline, Genericizable> getDefaultBaselineGPMap(Genericizable genericizable, boolean allRevisions)
            throws WTException {
        List links = getDefaultBaselineLinks(genericizable, allRevisions);
        // The map is sized to the link count. Links that share a baseline collapse to one entry,
        // and the last one put wins.
        Map<Baseline, Genericizable> baseLineMap = new HashMap<Baseline, Genericizable>(links.size());
        for (Iterator iterator = links.iterator(); iterator.hasNext();) {
            DefaultBaselineLink defaultBaselinelink = (DefaultBaselineLink) iterator.next();
            // Each entry maps the link's baseline to the part iteration it names as default.
            baseLineMap.put(defaultBaselinelink.getBaseline(), defaultBaselinelink.getGenericizable());
        }
        return baseLineMap;
    }

    private void addCopyExternalLogicLinkListener()
                        throws ManagerException {
            @SuppressWarnings("deprecation")
            ServiceEventListenerAdapter listener =
                new ServiceEventListenerAdapter(CLASSNAME) {

                // Runs after a batch of new iterations is created, with the event target holding
                // references to them.
                public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                    WTCollection subjects = (WTCollection) ((wt.
                            vc.VersionControlServiceEvent) event).
                        getEventTarget();
                    // Returns early when the batch holds no Genericizable, so no link query or
                    // save happens.
                    if (!subjects.containsInstance(Genericizable.class))
                        return;
                    WTCollection genericizables = subjects.subCollection(Genericizable.class, true);
                    WTCollection links = new WTArrayList();

                    // Iterating a WTCollection yields ObjectReference entries, which is why each
                    // one is resolved with getObject.
                    for (Iterator i = genericizables.iterator(); i.hasNext();) {
                        ObjectReference objectReference = (ObjectReference) i.next();
                        Genericizable changeable = (Genericizable) objectReference.getObject();

                        if(GenericHelper.isConfigurable(changeable)){
                        
                        // The predecessor is the prior iteration; a first iteration has none and
                        // is skipped.
                        Genericizable oldPart = (Genericizable) VersionControlHelper.service.predecessorOf(
                                    changeable);

                        if (oldPart != null) {
                            QueryResult oldReferences = getExternalLogicLinks(oldPart);
                            ExternalLogicLink curExternalLogicLink;
                            while (oldReferences.hasMoreElements()) {
                                curExternalLogicLink = (ExternalLogicLink) oldReferences.nextElement();
                                // Each old link is duplicated rather than moved, so the
                                // predecessor keeps its own external logic links.
                                ExternalLogicLink newExternalLogicLink = (ExternalLogicLink) curExternalLogicLink
                                		.duplicate();
                                try {
									// A veto on the new owner aborts the whole event as a
									// WTException, so no links of the batch are saved.
									newExternalLogicLink.setReferencedBy(changeable);
								} catch (WTPropertyVetoException e) {
									throw new WTException(e);
								}
                                links.add(newExternalLogicLink);
                            }
                        }
                    }
                }
                    // All duplicated links are saved in one call after the loop, and only when at
                    // least one was made.
                    if (!links.isEmpty())
                        PersistenceHelper.manager.save(links);
            }
        };
        this.getManagerService().
        addEventListener(listener, VersionControlServiceEvent.
                         generateEventKey("NEW_ITERATION"));
    }

    /**
     * Registers the separate ExternalLogicLinkListener for PRE_STORE under this service's class
     * name.
     */
    private void addExternalLogicLinkListener() {
        this.getManagerService().addEventListener(new
            ExternalLogicLinkListener(CLASSNAME),
            PersistenceManagerEvent.generateEventKey("PRE_STORE"));
    }
    
    /**
     * Register event to check the CollapsibleAttribute value
     */
    private void addCollapsibleAttributeValidation(){
        getManagerService().addEventListener(
                new ServiceEventListenerAdapter(getConceptualClassname()) {
                    public void notifyVetoableMultiObjectEvent(Object theEvent)
                            throws WTException {
                        // Only WTPart members of the stored batch are passed on; other
                        // persistables are not checked.
                        WTCollection _part = ((WTCollection) ((KeyedEvent) theEvent).getEventTarget())
                        .subCollection(WTPart.class);
                        if (!_part.isEmpty()) {
                            validateCollapsibleAttribute(_part);
                        }
                    }
                },PersistenceManagerEvent.generateEventKey("PRE_STORE") );
    }
    
    @SuppressWarnings({ "deprecation", "rawtypes" })
	protected void validateCollapsibleAttribute(WTCollection collection)
            throws WTException{
        WTPart _part = null;
        Iterator _iterator = collection.iterator();
        while (_iterator.hasNext()) {
            Object o = _iterator.next();
            if (o instanceof ObjectReference) {
                _part = (WTPart)((ObjectReference) o).getObject();
            } else if (o instanceof WTPart) {
                _part = (WTPart) o;
            } else
                _part = null;

            // A collapsible part is accepted only when its master is configurable; a
            // non-collapsible part passes unchecked.
            if (_part.isCollapsible()) {
                if (!GenericHelper.isConfigurable((WTPartMaster) _part.getMaster())) {
                     // The first offending part throws with the COLLAPSIBLE_NOT_CONFIGURABLE
                     // message, rejecting the PRE_STORE event and so the store.
                     throw new WTException(RESOURCE, genericResource.COLLAPSIBLE_NOT_CONFIGURABLE, new Object[0]);
                }
            }
        }
    }
}
