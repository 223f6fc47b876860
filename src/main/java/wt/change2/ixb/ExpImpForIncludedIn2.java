/*
 * Exports and imports IncludedIn2 links, which place change tasks (ChangeActivity2) inside a
 * change notice (ChangeOrder2), and carries each task's planned execution sequence as a "sequence"
 * value. On export, when change planning is supported and the task is templated, the sequence is
 * read from the change planning service and added to the document. On import, prepareForImport
 * drops elements whose task is already linked, importObjectsAttributes refreshes the imported
 * objects and fixes change task domains, and storeObjects groups stored links by notice and
 * sequence so each notice's plan is updated in one call. The planning helper and service are
 * reached only by reflection, and reflection failures are wrapped in a WTException.
 */
package wt.change2.ixb;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.change2.ChangeActivity2;
import wt.change2.ChangeOrder2;
import wt.change2.IncludedIn2;
import wt.change2.IncludedInIfc;
import wt.change2.VersionableChangeItem;
import wt.change2.WTChangeActivity2;
import wt.change2.ixb.attr.ExpImpChangeHelper;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.NavigateSpec;
import wt.util.WTException;

/**
 * The handler export the include change tasks inside change notices and responsible for importing them.
 */
@ExportableType(handlerType = "Class", className = IncludedIn2.class, generateCode = false,
        superClass = ExpImpForChangeLink.class, rootTag = "IncludedIn2")
public class ExpImpForIncludedIn2 extends _ExpImpForIncludedIn2
{
    /** The LogR, used to trace */
    private static final Logger logger = LogR.getLogger(ExpImpForIncludedIn2.class.getName());

    /** XML tags */
    private static final String SEQUENCE = "sequence";


    /** prefixes for profiles */
    private static final String EXPORT_PROFILE_PREFIX = "ProfAction_CME_" + ExpImpForIncludedIn2.class.getSimpleName() + "_";
    /**
     * Profile point names are built as prefix plus method and phase, e.g.
     * "ProfAction_CMI_ExpImpForIncludedIn2_storeObjects_all"; export methods use the first prefix
     * and import methods this one.
     */
    private static final String IMPORT_PROFILE_PREFIX = "ProfAction_CMI_" + ExpImpForIncludedIn2.class.getSimpleName() + "_";


    @Override
    protected String getRootTag() {
        return "IncludedIn2";
    }

    @Override
    protected Class getLinkClass() {
        return IncludedIn2.class;
    }


    /**
     * Writes the superclass attributes first, then the task's sequence. The sequence is looked up
     * per exported link, so each templated task triggers its own getExecutionValues call for its
     * notice.
     */
    @Override
    protected void exportAttributes(Object persistableObj, IxbDocument aDoc, Exporter exportAgent) throws WTException
    {
        try (final ProfilePoint profileAll = ProfilePoint.profileAction(EXPORT_PROFILE_PREFIX + "exportAttributes_all"))
        {
            super.exportAttributes(persistableObj, aDoc, exportAgent);
            // add the sequence, if any
            IncludedIn2 link = (IncludedIn2) persistableObj;

            // isPlanningSupported loads the helper by reflection; if the planning classes cannot
            // be loaded, the export fails with a WTException rather than skipping the sequence.
            if (isPlanningSupported())
            {
                // export the planned sequence
                WTChangeActivity2 ca2 = (WTChangeActivity2) link.getChangeActivity2();
                if (ca2.isTemplated())
                {
                    logger.debug("Attempting to extract a sequence number for the change task.");
                    WTKeyedMap sequencesMap = getExecutionValues(link.getChangeOrder2());
                    // A null map, or a task missing from the map, adds no sequence element to the
                    // document.
                    if (sequencesMap != null && sequencesMap.containsKey(ca2))
                    {
                        // The map value is cast to String, so a sequence stored as any other type
                        // fails with a ClassCastException.
                        aDoc.addValue(SEQUENCE, (String) sequencesMap.get(ca2));
                    }
                }
            }

            ExpImpChangeHelper.logAttribute(logger, aDoc, SEQUENCE);
        }
    }


    /**
     * Lets the superclass prepare first, then narrows the passed list in place so that only links
     * for tasks without an existing inclusion link go on to be imported; the caller sees the
     * shortened list.
     */
    @Override
    public void prepareForImport(List<IxbElement> elements, Importer importAgent) throws WTException
    {
        try (final ProfilePoint profileAll = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_all"))
        {
            try (ProfilePoint profileSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_super"))
            {
                super.prepareForImport(elements, importAgent);
            }

            try (ProfilePoint profileLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "prepareForImport_local"))
            {
                // A null result is replaced by an empty map so that the later steps need no null
                // checks.
                Map<IxbElement, Persistable> elementRoleBMap = getRoleBObject(elements, importAgent);
                if (elementRoleBMap == null)
                {
                    elementRoleBMap = Collections.emptyMap();
                }

                WTSet possibleRoleBObjs = new WTHashSet(elementRoleBMap.values(), 2);
                // Navigates from the candidate tasks across IncludedInIfc to their change notices,
                // which finds in one query every task that already has an inclusion link.
                NavigateSpec nSpec = PersistenceHelper.buildNavigateSpec(possibleRoleBObjs,
                                                                         "theChangeOrderIfc",
                                                                         IncludedInIfc.class, false);

                QueryResult qr = PersistenceHelper.manager.find((StatementSpec) nSpec);
                // When no existing link is found, nothing is removed and the element list stays as
                // the superclass left it.
                if (qr.hasMoreElements())
                {
                    while (qr.hasMoreElements())
                    {
                        // Each result row is an Object array whose element at index 1 is the link.
                        Object[] objects = (Object[]) qr.nextElement();
                        IncludedInIfc link = (IncludedInIfc) objects[1];
                        // remove objects which are already linked
                        possibleRoleBObjs.contains(link.getRoleBObjectRef());
                        // Removes one map entry whose value equals the already linked task, which
                        // takes its element out of the key set. Example: E1→T1 and E2→T2 with T1
                        // already linked leaves {E2→T2}, so only E2 is retained below.
                        elementRoleBMap.values().remove(link.getRoleBObject());
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("prepareForImport: IncludedIn2 link already exists for " + link.getRoleBObjectRef());
                        }
                    }

                    // keep only the elements whose link doesn't exist yet
                    elements.retainAll(elementRoleBMap.keySet());
                }
            }
        }
    }

    @Override
    protected Object createLinkObject(IxbElement docRoot, Importer importAgent, Persistable roleAObj, Persistable roleBObj) throws WTException
    {
        // roleAObj must be a ChangeOrder2 and roleBObj a ChangeActivity2; otherwise a
        // ClassCastException is thrown.
        return IncludedIn2.newIncludedIn2((ChangeOrder2) roleAObj, (ChangeActivity2) roleBObj);
    }

    /**
     * Imports attributes through the superclass, then refreshes the resulting objects and repairs
     * the change activity domain assignments; the superclass result is returned unchanged.
     */
    @Override
    public List<ElementObjectPair> importObjectsAttributes(List<ElementObjectPair> elements, Importer importAgent)
            throws WTException {
        
        // Declared outside the try so that the superclass result can be used and returned after
        // its profile point closes.
        final List<ElementObjectPair> objects;
        try (final ProfilePoint profileSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_super"))
        {
            objects = super.importObjectsAttributes(elements, importAgent);
        }
        
        try
        {
            try (ProfilePoint profileLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "importObjectsAttributes_fixActivityDomains"))
            {
                // fix the domains of the change activities
                
                // get the change activity Set
                WTSet tasks = new WTHashSet(objects.size());
                // Collects the object of every returned pair into one set so that the refresh and
                // the domain fix each run as a single batch.
                for (ElementObjectPair pair : objects)
                {
                    tasks.add(pair.object);
                }
                // refresh the change tasks (link action 64)
                RefreshSpec refreshSpec = new RefreshSpec();
                refreshSpec.setLinkAction(64);
                // The domain fix receives the collection returned by refresh, not the set built
                // above.
                tasks = (WTSet) CollectionsHelper.manager.refresh(tasks, refreshSpec);
                // fix the domains
                ExpImpForWTChangeActivity2.fixChangeActivityDomainAssignments(tasks);
            }
            return objects;
        }
        catch (Exception e)
        {
            // A WTException is rethrown unchanged; any other exception, including runtime ones, is
            // wrapped in a new WTException.
            throw e instanceof WTException ? (WTException) e : new WTException(e);
        }
    }

    /**
     * Stores the links through the superclass, then, when planning is supported, feeds each
     * notice's sequences into its change plan; the stored pairs are returned unchanged.
     */
    @Override
    public List<ElementObjectPair> storeObjects(List<ElementObjectPair> elements, Importer importAgent)
            throws WTException {
        try (final ProfilePoint profileAll = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "storeObjects_all"))
        {
            final List<ElementObjectPair> objects;
            try (ProfilePoint profileSuper = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "storeObjects_super"))
            {
                objects = super.storeObjects(elements, importAgent);
            }

            try (ProfilePoint profileLocal = ProfilePoint.profileAction(IMPORT_PROFILE_PREFIX + "storeObjects_local"))
            {
                // Checked once per batch, after storing, so the links are stored even when
                // planning is not supported.
                if (isPlanningSupported())
                {
                    // organize the plan per change notice so that
                    // we can call the change planning service in batches

                    // changeNoticeRef -> Sequence -> Tasks (set of roleB object refs)
                    final Map<WTReference, Map<String, WTCollection>> seqPerChangeNotice = new HashMap<WTReference, Map<String, WTCollection>>();
                    final WTSet changeNotices = new WTHashSet(1, 2);

                    // Example: links N→T1 with sequence "1", N→T2 with "1" and N→T3 with "2" give
                    // {N: {"1": {T1, T2}, "2": {T3}}}, and updatePlan is then called once for N.
                    for (ElementObjectPair pair : objects)
                    {
                        IxbElement element = pair.element;
                        ExpImpChangeHelper.logAttribute(logger, element, SEQUENCE);
                        if (element.getElement(SEQUENCE) != null) // only add the sequence for the objects which already have it
                        {
                            String sequence = element.getValue(SEQUENCE);
                            IncludedIn2 link = (IncludedIn2) pair.object;
                            WTReference cnRef = link.getRoleAObjectRef();
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("Change Notice: " + cnRef);
                                logger.debug("Change Task: " + link.getRoleBObjectRef());
                                logger.debug("sequence: " + sequence);
                            }

                            // per change notice
                            if (!seqPerChangeNotice.containsKey(cnRef))
                            {
                                // The notice reference goes into both the map and the set; the set
                                // exists so that all notices can be inflated together before the
                                // updates.
                                changeNotices.add(cnRef);
                                seqPerChangeNotice.put(cnRef, new HashMap<String, WTCollection>());
                            }
                            final Map<String, WTCollection> tasksPerSequence = seqPerChangeNotice.get(cnRef);

                            // per sequence
                            if (!tasksPerSequence.containsKey(sequence))
                            {
                                tasksPerSequence.put(sequence, new WTHashSet(1, 2));
                            }

                            final WTCollection tasks = tasksPerSequence.get(sequence);
                            // Tasks are kept as references in a set, so a task listed twice under
                            // the same sequence appears only once.
                            tasks.add(link.getRoleBObjectRef());
                        }
                    }

                    // fill the object references
                    changeNotices.inflate();

                    // update the plan of every change notice
                    for (Map.Entry<WTReference, Map<String, WTCollection>> entry : seqPerChangeNotice.entrySet())
                    {
                        // Makes one updatePlan call per notice, passing all of its sequences and
                        // task references at once.
                        updateChangePlan(entry.getKey(), entry.getValue());
                    }
                }
            }

            return objects;
        }
    }

    @Override
    protected String getLinkRoleATag() {
        return "includes/ObjectReference";
    }

    @Override
    protected String getLinkRoleBTag() {
        return "includedIn/ObjectReference";
    }

    @Override
    protected boolean isRoleAFirst() {
        return false;
    }

    @Override
    protected String getLinkResourceEntry() {
        return "158";
    }

    /**
     * Calls the change planning service by reflection
     *
     * @param changeNotice
     *            of the change tasks
     * @return the map of the execution sequences of the tasks in the templates.
     *         <LI> key: wt.change2.WTChangeActivity2 objects
     *         <LI> value: the sequence
     * @exception WTException
     */
    private WTKeyedMap getExecutionValues(ChangeOrder2 changeNotice) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("calling getExecutionValues for: " + changeNotice);
        }
        // The service method is looked up with VersionableChangeItem as its exact parameter type,
        // and its result is cast to WTKeyedMap.
        return (WTKeyedMap) callChangePlanningServiceMethod("getExecutionValues", new Class[]{VersionableChangeItem.class}, 
                                                            new Object[]{changeNotice});
    }

    /*
     * @see wt.change2.changeplanning.ChangePlanningHelper#isPlanningSupported()
     */
    private boolean isPlanningSupported() throws WTException
    {
        // Any reflection failure is logged and rethrown as a WTException, so a missing planning
        // class stops the import or export instead of being read as "not supported".
        final Class cpHelper = getChangePlanningHelper();
        boolean planningSupported;
        try
        {
            Method getter = cpHelper.getMethod("isPlanningSupported");
            planningSupported = (Boolean) getter.invoke(cpHelper);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e)
        {
            logger.error("Unable call isPlanningSupported.");
            throw new WTException(e);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("isPlanningSupported ? " + planningSupported);
        }
        return planningSupported;
    }

    /**
     * Calls the change planning service by reflection
     *
     * @param aChangeNotice
     *            to update the plan
     * @param seqToTasks
     *            Map of tasks to add to the the change plan for every execution sequence. Key is the sequence and value a collection
     *            of tasks.
     * @exception WTException
     */
    private void updateChangePlan(WTReference aChangeNotice, Map<String, WTCollection> seqToTasks) throws WTException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("calling update change plan for: " + aChangeNotice);
        }
        // The referenced notice is loaded with getObject and passed with the sequence map to
        // updatePlan; the call's return value is ignored.
        callChangePlanningServiceMethod("updatePlan", new Class[]{VersionableChangeItem.class, Map.class}, 
                                        new Object[]{aChangeNotice.getObject(), seqToTasks});
    }

    /**
     * Gets the service instance from the helper's getService, then finds methodName on the
     * ChangePlanningService class by its exact parameter types and invokes it. Both classes are
     * loaded by name on every call.
     */
    private Object callChangePlanningServiceMethod(String methodName, Class[] paramTypes, Object[] paramVals) throws WTException
    {
        final Class cpHelper = getChangePlanningHelper();

        Object returnVal;
        try
        {
            Method getService = cpHelper.getMethod("getService");
            Object cpService = getService.invoke(cpHelper);

            Class changePlanningService = Class.forName("wt.change2.changeplanning.ChangePlanningService");
            // getMethod matches only public methods with exactly these declared parameter types;
            // passing a subtype class, e.g. ChangeOrder2 instead of VersionableChangeItem, would
            // throw NoSuchMethodException.
            Method serviceMethod = changePlanningService.getMethod(methodName, paramTypes);
            returnVal = serviceMethod.invoke(cpService, paramVals);
        }
        catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException
                | SecurityException | ClassNotFoundException e)
        {
            // An exception thrown inside the service arrives as an InvocationTargetException and
            // is wrapped whole, so the service's own exception is the cause of that wrapped
            // exception.
            logger.error("Unable to invoke change planning service method.");
            throw new WTException(e);
        }
        return returnVal;
    }

    /**
     * Loads the helper class by name each time it is needed and throws a WTException if the class
     * is absent.
     */
    private Class getChangePlanningHelper() throws WTException
    {
        Class cpHelper;
        try
        {
            cpHelper = Class.forName("wt.change2.changeplanning.ChangePlanningHelper");
        }
        catch (ClassNotFoundException e)
        {
            logger.error("Unable to get Change planning helper.");
            throw new WTException(e);
        }
        return cpHelper;
    }
}
