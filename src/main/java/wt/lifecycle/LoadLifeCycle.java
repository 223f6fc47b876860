/*
 * Builds lifecycle templates from csv rows that arrive one at a time, with each public create
 * method handling one row type and returning true or false for that row. A template row creates or
 * iterates a LifeCycleTemplate, records its name in CACHE_LCT, and sets the static container and
 * class list that later rows read. Phase, criterion, ACL entry and succession rows gather state in
 * the LoadServerHelper cache under the fixed keys below. A phase end row persists its phase, links
 * it and chains it to the previous phase. The template end row marks the last phase final, saves
 * every cached succession and clears the caches. Rows must therefore arrive as: template, then per
 * phase (criteria, phase begin, ACL entries, phase end), then successions, then template end.
 */
package wt.lifecycle;

import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessPermission;
import wt.access.AdHocAclSpec;
import wt.clients.vc.CheckInOutTaskLogic;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.fcResource;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.FolderService;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ReflectionHelper;
import wt.load.LoadServerHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.project.Role;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.series.SeriesRangeSelector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.WorkInProgressState;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessDefinition;

/*
 * LoadLifeCycle.java
 * <P>
 * Loads life cycle templates, their phase templates, criteria, phase
 * successions and ad hoc ACL entries from csv input files.
 */

public class LoadLifeCycle {

    /**
     * Holds the name of the template being loaded, or null before the first template row. It is
     * used as the cache key for that template and as the prefix of each per-state phase key, so it
     * must stay unchanged until the template end row clears those entries.
     */
    private static String CACHE_LCT;

    /**
     * Cache key of the Vector of saved Criterion objects gathered since the last phase end; that
     * phase end links them to its phase and then removes the key.
     */
    private static String CACHE_CRITERIA = "Cache Criteria";

    /**
     * Cache key of the last phase template saved by a phase end row; the next phase chains to it
     * with a NEXT succession, and the template end row marks it final.
     */
    private static String CACHE_PREVPT = "Cache PreviousPhaseTemplate";

    /**
     * Cache key of the phase being built between a phase begin row and its phase end row; while it
     * is set, another phase begin row is refused.
     */
    private static String CACHE_CURRENTPT = "Cache CurrentPhaseTemplate";

    /**
     * Cache key that is removed at each phase end and at template end.
     */
    private static String CACHE_CURRENTPROJECT = "Cache Project";

    /**
     * Cache key of the AdHocAclSpec for the current phase; each phase begin row replaces it with
     * an empty spec, and ACL entry rows add role permissions to it.
     */
    private static String CACHE_ADHOCACL = "Cache AdHocAcl";

    /**
     * Cache key of a Hashtable of PhaseSuccession objects, keyed by predecessor name, transition
     * text and successor name. They stay unsaved until the template end row.
     */
    private static String CACHE_SUCCESSORTABLE = "Cache Successors";

    /**
     * Cache key of a Hashtable of the saved phases of the current template, keyed by phase name;
     * basic templates use it to refuse duplicate names, and template end uses it to clear the
     * per-state keys.
     */
    private static String CACHE_PHASES = "Cache PhaseTemplates";

    /**
     * Set to "/" in the static block.
     */
    private static String FOLDER_SEPARATOR;

    /**
     * Base name of the resource bundle that every localized message and LifeCycleException here
     * uses.
     */
    private static String RESOURCE = "wt.lifecycle.lifecycleResource";

    /**
     * Container of the most recent template row; phase begin rows resolve workflow definitions by
     * name within it.
     */
    private static WTContainerRef containerContext;

    /**
     * From wt.server.verboseServer, default false; when true, the static block turns on debug
     * logging.
     */
    private static final boolean VERBOSE;

    /**
     * From wt.lifecycle.iterateOnImport, default true; when true, a template row whose name
     * already has a current template in the same container appends a new iteration instead of
     * saving a new template.
     */
    private static final boolean ITERATION;

    /**
     * Resource bundle loaded for the context locale; used for messages that take no arguments.
     */
    private static final ResourceBundle rb;

    /**
     * Cabinet name from wt.admin.systemDomain, default "System"; "/" plus this name is the
     * fallback folder path for templates.
     */
    private static final String SYSTEM_CABINET;

    /**
     * Vector of supported class names fetched afresh for each template row; validateSupportedClass
     * reads it, so it must be filled before any supported class is checked.
     */
    private static Vector windchillClasses;

    private static final Logger logger = LogR.getLogger(LoadLifeCycle.class.getName());

    static {
        // Any failure while reading properties or the bundle is logged and rethrown as
        // ExceptionInInitializerError, so the class cannot be used when its settings cannot be
        // loaded.
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.server.verboseServer", false);
            ITERATION = properties.getProperty("wt.lifecycle.iterateOnImport", true);
            SYSTEM_CABINET = properties.getProperty("wt.admin.systemDomain", "System");
            rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
            FolderService folderService = FolderHelper.service;
            FOLDER_SEPARATOR = String.valueOf('/');
            //Turn on debugging output if the wt.server.verboseServer property is on
            if (VERBOSE && !logger.isDebugEnabled()) {
                // The level is raised only when verbose is on and debug is not already enabled, so
                // a level that is already lower is left alone.
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable throwable) {
            logger.error("Error initializing " + (LoadLifeCycle.class.getName()), throwable);
            throw new ExceptionInInitializerError(throwable);
        }
    }

    /**
     * Retrieves, via the LoadServerHelper, a string value from values or context.
     *
     * @param values   The values Hashtable from the csv file.
     * @param context  The context Hashtable from the csv file.
     * @param keyword  The key to search the values and context
     *                 hashtables for.
     * @param optional If this value says blank/null then return a blank string.
     * @return The trimmed string value.
     */
    public static String getStringValue(Hashtable values, Hashtable context,
                                        String keyword, boolean optional)
            throws LifeCycleException {
        String stringValue = null;
        String requestedKey = keyword;
        stringValue = null;
        try {
            // The value comes from the values row, with context as a fallback through the helper.
            stringValue = (String) LoadServerHelper.getValue(keyword, values, context, 2);
            // Turns every unescaped '@' into a newline and every unescaped '#' into a comma before
            // the blank and trim checks. For example the cell "a@b#c" becomes "a", a newline,
            // "b,c".
            stringValue = replaceSpecialCharacters(stringValue);
        } catch (NullPointerException nullpointerexception) {
            // Only a NullPointerException during lookup or translation is softened for optional
            // keys. A null value returned without an exception still reaches the check below and
            // throws message 59, even when optional is true.
            if (optional)
                return "";
        }
        if (stringValue == null) {
            String missingArgs[] = {keyword};
            LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "59", missingArgs));
            throw new LifeCycleException(RESOURCE, "59", missingArgs);
        }
        // The length test runs before trimming, so a cell of only spaces is not blank here. It is
        // trimmed to "" and returned even for a required key.
        if (stringValue.length() == 0) {
            if (!optional) {
                String blankArgs[] = {keyword};
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "61", blankArgs));
                throw new LifeCycleException(RESOURCE, "61", blankArgs);
            }
            logger.debug("LoadLifeCycle: Blank value ok.  Continuing...");
        } else {
            stringValue = stringValue.trim();
            if (logger.isDebugEnabled())
                logger.debug("LoadLifeCycle: Value for '" + requestedKey + "' found: " + stringValue);
        }
        return stringValue;
    }

    /**
     * Returns null for a blank optional cell. Otherwise it resolves the role with getRole; an
     * unknown name either throws a LifeCycleException or, when ignoreerror is true, prints message
     * 63 and returns null.
     */
    public static Role getRoleValue(Hashtable values, Hashtable context,
                                    String keyword, boolean optional,
                                    boolean ignoreerror) throws LifeCycleException {
        String roleName = getStringValue(values, context, keyword, optional);
        if ((roleName == null || roleName.length() == 0)) {
            return null;
        }
        else {
            String roleArgs[] = {roleName};
            Role role = null;
            try {
                // getRole matches names without regard to case and throws
                // WTInvalidParameterException when nothing matches.
                role = getRole(roleName);
            }
            catch (WTInvalidParameterException wtinvalidparameterexception) {
                if (!ignoreerror) {
                    LoadServerHelper.printMessage(wtinvalidparameterexception.getLocalizedMessage());
                    throw new LifeCycleException(wtinvalidparameterexception);
                }
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "63", roleArgs));
            }
            return role;
        }
    }

    /**
     * For example "TRUE" gives true and "yes" gives false; a blank optional cell with defaultValue
     * true prints message 64 and gives true.
     */
    public static boolean getBooleanValue(Hashtable values, Hashtable context,
                                          String keyword, boolean optional,
                                          boolean defaultValue) throws LifeCycleException {
        String booleanText = getStringValue(values, context, keyword, optional);
        // Any text other than a case-insensitive "true" gives false. A blank optional cell, which
        // getStringValue returns as "", uses the default.
        boolean booleanResult = (new Boolean(booleanText)).booleanValue();
        // The default is shown as text in messages 64 and 65.
        String defaultText = (new Boolean(defaultValue)).toString();
        String messageArgs[] = {keyword, defaultText};
        if (booleanText == null || booleanText.length() == 0) {
            if (!(optional)) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "65", messageArgs));
                throw new LifeCycleException(RESOURCE, "65", messageArgs);
            }
            else {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "64", messageArgs));
                booleanResult = defaultValue;
            }
        }
        return booleanResult;
    }

    /**
     * Leaves the container unset so that the full overload resolves it from the context table.
     */
    public static boolean createLifeCycleTemplate(Hashtable values, Hashtable context, Vector csvData) {
        return createLifeCycleTemplate(values, context, csvData, null);
    }

    /**
     * Builds a new LifeCycleTemplate from the row. Depending on ITERATION and what already exists,
     * it saves that template as new, appends it as a new iteration of an existing one, or refuses
     * the row. Each outcome that continues caches the resulting template under its name. Failures
     * are reported through printFailureMessage and yield false.
     */
    public static boolean createLifeCycleTemplate(Hashtable values, Hashtable context, Vector csvData, WTContainerRef containerRef) {
        LifeCycleTemplate p = null;
        String messageArgs[] = new String[2];
        String templateName = null;
        logger.debug("\n+++Beginning createLifeCycleTemplate");
        try {
            //if no context ref, then try to find it from the context hash table.
            if (containerRef == null) {
                // The container comes first from the TARGET_CONTAINER_KEY entry and then from the
                // parentContainerPath lookup; later steps assume one of these succeeds.
                containerRef = (WTContainerRef) context.get("TARGET_CONTAINER_KEY");
                if (containerRef == null)
                    containerRef = LoadServerHelper.getTargetContainer(context, "parentContainerPath");
            }
            // Fetches, through reflection, the list of supported class names for this container
            // into the static field that validateSupportedClass scans below.
            windchillClasses = (Vector) ReflectionHelper.dynamicInvoke("com.ptc.core.lifecycle.admin.client.impl.CClasses", "getShortClasses", new Class[]{wt.inf.container.WTContainerRef.class}, new Object[]{containerRef});
            // Kept in a static field so that later phase begin rows can resolve workflows in the
            // same container.
            LoadLifeCycle.containerContext = containerRef;
            int i = 1;
            LifeCycleTemplate lifeCycleTemplate = null;
            templateName = getStringValue(values, context, "name", false);
            String description = getStringValue(values, context, "description", true);
            String supportedClass = getStringValue(values, context, "supportedClass", false);
            String folderLocation = getStringValue(values, context, "folderLocation", true);
            boolean enabled = getBooleanValue(values, context, "enabled", true, true);
            boolean routing = getBooleanValue(values, context, "routing", true, false);
            boolean basic = getBooleanValue(values, context, "basic", true, false);
            // Later rows key the template cache and per-state phase keys by this name, so it is
            // set before any of the checks below.
            CACHE_LCT = templateName;
            p = LifeCycleTemplate.newLifeCycleTemplate();
            // An unknown supported class does not fail the row: it prints message 140 and falls
            // back to wt.fc.WTObject.
            if (!validateSupportedClass(supportedClass)) {
                messageArgs[0] = supportedClass;
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "140", messageArgs));
                supportedClass = "wt.fc.WTObject";
            }
            // A blank folder location prints message 67 and falls back to the system cabinet path.
            if (folderLocation == null || (folderLocation.length() == 0)) {
                messageArgs[0] = "/" + SYSTEM_CABINET;
                folderLocation = "/" + SYSTEM_CABINET;
                String cabinetMessage = WTMessage.getLocalizedMessage(RESOURCE, "67", messageArgs);
                LoadServerHelper.printMessage(cabinetMessage);
                logger.debug(cabinetMessage);
            }
            // In a container that is not classic, any given folder location is replaced by the
            // system cabinet path.
            if (!WTContainerHelper.isClassicRef(containerRef)) {
                folderLocation = "/" + SYSTEM_CABINET;
            }
            // getFolder returns null when the lookup fails; the row then fails with message 70
            // through the WTException catch below.
            Folder folder = getFolder(containerRef, folderLocation);
            if (folder == null) {
                messageArgs[0] = folderLocation;
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "70", messageArgs));
                throw new WTException(RESOURCE, "70", messageArgs);
            }
            if (logger.isDebugEnabled())
                logger.debug("LCT Location: " + FolderHelper.getFolderPath(folder));
            if (!(PersistenceHelper.isPersistent(p))) {
                FolderHelper.assignLocation(p, folder);
            }
            else {
                FolderHelper.service.changeFolder(p, folder);
            }
            p.setSupportedClass(supportedClass);
            p.setDescription(description);
            p.setName(templateName);
            p.setEnabled(enabled);
            p.setRouting(routing);
            p.setBasic(basic);
            p.setContainerReference(containerRef);
            // With ITERATION on, a name that already has a current template in this container gets
            // a new iteration; otherwise a new template is saved.
            if (ITERATION) {
                lifeCycleTemplate = LifeCycleHelper.service.getLifeCycleTemplate(templateName, containerRef);
                // A template that is found but belongs to another container, as decided by
                // contextCurrent, is treated as absent.
                if (lifeCycleTemplate != null && !contextCurrent(lifeCycleTemplate, containerRef)) {
                    lifeCycleTemplate = null;
                }

                if (lifeCycleTemplate != null) {
                    boolean isPersonalCabinet = FolderHelper.isPersonalCabinet((Cabinet) lifeCycleTemplate.getCabinet().getObject());
                    boolean isCheckedIn = false;
                    // The row is refused, and the existing template is still cached, when the
                    // template is in a personal cabinet or is not checked in. The checked-out
                    // message is left in the method context under "checkedOutMsgValue" for the
                    // caller.
                    isCheckedIn = lifeCycleTemplate.getCheckoutInfo().getState().equals(WorkInProgressState.CHECKED_IN);

                    if (isPersonalCabinet || !isCheckedIn) {
                        LoadServerHelper.setCacheValue(CACHE_LCT, lifeCycleTemplate);
                        messageArgs[0] = templateName;
                        LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "174", messageArgs));
                        String holderName = "";
                        if (isPersonalCabinet) {
                            holderName = lifeCycleTemplate.getCreatorName();
                        }
                        else {
                            holderName = CheckInOutTaskLogic.getCheckedOutBy(lifeCycleTemplate).getName();
                        }
                        String[] msgArgs = new String[2];
                        msgArgs[0] = templateName;
                        msgArgs[1] = holderName;
                        //obtain message
                        WTMessage msg = new WTMessage(RESOURCE, "LIFE_CYCLE_CHECKED_OUT_MSG", msgArgs);
                        String msgValue = msg.getLocalizedMessage();
                        MethodContext.getContext().put("checkedOutMsgValue", msg);
                        return false;
                    }
                    // The new object is appended to the existing branch, with a checked-in
                    // CheckoutInfo set first so that the appended iteration is itself checked in.
                    long branchId = VersionControlHelper.getBranchIdentifier(lifeCycleTemplate);
                    p.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
                    p.getCheckoutInfo().setState(WorkInProgressState.CHECKED_IN);
                    VersionControlServerHelper.service.appendIteration(branchId, p);
                    // Description, enabled, routing and supported class are updated on the shared
                    // master as well; the name and the basic flag are set only on the iteration.
                    LifeCycleTemplateMaster gMaster = (LifeCycleTemplateMaster) lifeCycleTemplate.getMaster();
                    gMaster.setDescription(description);
                    gMaster.setEnabled(enabled);
                    gMaster.setRouting(routing);

                    gMaster.setSupportedClass(supportedClass);
                    final LifeCycleTemplateMaster savedMaster = (LifeCycleTemplateMaster) PersistenceHelper.manager.save(gMaster);
                    // Refreshed so that the cached template reflects the appended and saved
                    // iteration.
                    p = (LifeCycleTemplate) PersistenceHelper.manager.refresh(p);
                    LoadServerHelper.setCacheValue(CACHE_LCT, p);
                    final LifeCycleTemplate savedLCTemplate = p;
                    // Defers a check to the finish of the current transaction. The template is
                    // locked and refreshed, and a query selects its id only when
                    // LifeCycleHelper.noTransition holds for it. Any returned row means the
                    // template has no transitions, so default transitions are created for it
                    // alone.
                    TransactionCommitListener defaultTransitionListener = new TransactionCommitListener() {
                        public void finishTransaction()
                                throws WTException {
                            LifeCycleTemplate lockedTemplate = (LifeCycleTemplate) PersistenceHelper.manager.lockAndRefresh(savedLCTemplate);
                            QuerySpec transitionQuery = new QuerySpec();
                            transitionQuery.setAdvancedQueryEnabled(true);
                            // Only the id column is selected; the query is used just to test
                            // whether any row exists.
                            int j = transitionQuery.appendClassList(LifeCycleTemplate.class, false);
                            transitionQuery.appendSelect(new ClassAttribute(LifeCycleTemplate.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{j}, false);
                            transitionQuery.appendWhere(new SearchCondition(LifeCycleTemplate.class, "thePersistInfo.theObjectIdentifier.id", "=", lockedTemplate.getPersistInfo().getObjectIdentifier().getId()), new int[]{j});
                            transitionQuery.appendAnd();
                            transitionQuery.appendWhere(LifeCycleHelper.noTransition(transitionQuery.getFromClause(), j), new int[]{j});
                            if (PersistenceHelper.manager.find(transitionQuery).hasMoreElements()) {
                                WTCollection templatesWithoutTransitions = new WTHashSet();
                                templatesWithoutTransitions.add(lockedTemplate);
                                LifeCycleHelper.service.createDefaultTransitions(templatesWithoutTransitions, false);
                            }
                        }

                        public void notifyCommit() {
                        }

                        public void notifyRollback() {
                        }

                        public void beforeCompletion() {
                        }
                    };
                    // The listener joins the current transaction; message 168 then reports the
                    // iteration.
                    Transaction.addTransactionListener(defaultTransitionListener);
                    messageArgs[0] = templateName;
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "168", messageArgs));
                }
                else {
                    // No current template was accepted for this container, but if the helper finds
                    // a master with this name the row fails with message 226 instead of saving a
                    // second template of that name.
                    LifeCycleTemplateMaster existingMaster = LifecycleExportImportHelper.findTemplateMasterByName(templateName, containerRef, false);
                    if (existingMaster != null)
                        throw new WTException(RESOURCE, "226", null);
                    lifeCycleTemplate = (LifeCycleTemplate) PersistenceHelper.manager.save(p);
                    LoadServerHelper.setCacheValue(CACHE_LCT, lifeCycleTemplate);
                }
            }
            else {
                // With ITERATION off, a new template is always saved, without looking for an
                // existing one.
                lifeCycleTemplate = (LifeCycleTemplate) PersistenceHelper.manager.save(p);
                LoadServerHelper.setCacheValue(CACHE_LCT, lifeCycleTemplate);
            }
        }
        catch (WTException wtexception) {
            // The template name is passed as both the item and the template name of the failure
            // message.
            printFailureMessage("csvLifeCycleTemplateBegin", "LifeCycleTemplate", templateName, templateName);
            printException("createLifeCycleTemplate", wtexception);
            return false;
        }
        catch (PropertyVetoException propertyvetoexception) {
            // Property vetoes from the setters above are reported the same way as persistence
            // failures.
            printFailureMessage("csvLifeCycleTemplateBegin", "LifeCycleTemplate", templateName, templateName);
            printException("createLifeCycleTemplate", propertyvetoexception);
            return false;
        }
        return true;
    }

    /**
     * Closes a lifecycle. The last phase saved becomes the final phase, all cached successions are
     * persisted, and every per-lifecycle cache entry is cleared. It returns false when no phase
     * was ever created, even though the caches are still cleared. The per-state phase keys of its
     * saved phases are removed as well.
     */
    public static boolean createLifeCycleTemplateEnd(Hashtable values, Hashtable context, Vector csvData) {
        boolean wasPTCreated = false;


        try {
            // Mark the last phase of this lifecycle as the final phase
            PhaseTemplate tmpphasetemplate = (PhaseTemplate) LoadServerHelper.getCacheValue(CACHE_PREVPT);
            if (tmpphasetemplate == null) {
                LoadServerHelper.printMessage(rb.getString("72"));
            }
            else {
                // Refreshed before it is modified, so that the final-phase flag is written against
                // the stored state of the phase.
                tmpphasetemplate = (PhaseTemplate) PersistenceHelper.manager.refresh(tmpphasetemplate);
                tmpphasetemplate.setFinalPhase(true);
                PersistenceHelper.manager.modify(tmpphasetemplate);
                wasPTCreated = true;
            }
            Hashtable successorTable = (Hashtable) LoadServerHelper.getCacheValue(CACHE_SUCCESSORTABLE);
            // Successions are saved only here, once every phase of the template has been saved, so
            // that each succession refers to persisted phases.
            if (successorTable != null) {
                Enumeration successionEnum = successorTable.elements();
                while (successionEnum.hasMoreElements()) {
                    PhaseSuccession phaseSuccession = (PhaseSuccession) successionEnum.nextElement();
                    String transitionText = ((Transition) phaseSuccession.getName()).toString();
                    phaseSuccession = (PhaseSuccession) PersistenceHelper.manager.save(phaseSuccession);
                }
            }
            // Clear all cache values of this lifecycle, starting with the LCT
            LoadServerHelper.removeCacheValue(CACHE_LCT);
            LoadServerHelper.removeCacheValue(CACHE_CRITERIA);
            LoadServerHelper.removeCacheValue(CACHE_PREVPT);
            LoadServerHelper.removeCacheValue(CACHE_CURRENTPT);
            LoadServerHelper.removeCacheValue(CACHE_CURRENTPROJECT);
            LoadServerHelper.removeCacheValue(CACHE_ADHOCACL);
            LoadServerHelper.removeCacheValue(CACHE_SUCCESSORTABLE);
            // Read before its own key is removed, since each saved phase gives the per-state key
            // to clear. For template name T and a state whose text is S, that key is T followed by
            // S.
            Hashtable phases = (Hashtable) LoadServerHelper.getCacheValue(CACHE_PHASES);
            if (phases != null) {
                Enumeration phaseEnum = phases.elements();
                while (phaseEnum.hasMoreElements()) {
                    PhaseTemplate pt = (PhaseTemplate) phaseEnum.nextElement();
                    LoadServerHelper.removeCacheValue(CACHE_LCT + pt.getPhaseState().toString());
                }
            }
            LoadServerHelper.removeCacheValue(CACHE_PHASES);
        }
        catch (WTException wtexception) {
            // A failure during closing is reported against the template name still held in
            // CACHE_LCT.
            printFailureMessage("csvLifeCycleTemplateEnd", "LifeCycleTemplate", CACHE_LCT, CACHE_LCT);
            printException("createLifeCycleTemplateEnd", wtexception);
            return false;
        }
        catch (WTPropertyVetoException wtpropertyvetoexception) {
            printFailureMessage("csvLifeCycleTemplateEnd", "LifeCycleTemplate", CACHE_LCT, CACHE_LCT);
            printException("createLifeCycleTemplateEnd", wtpropertyvetoexception);
            return false;
        }
        return wasPTCreated;
    }

    /**
     * Saves one criterion at once and appends it to the cached vector; the next phase end row
     * links every criterion in that vector to its phase and then clears it.
     */
    public static boolean createCriterion(Hashtable values, Hashtable context, Vector csvData) {
        logger.debug("\n+++Beginning createCriterion");
        String assertionText = null;
        try {
            Criterion criterion = null;
            Vector cachedCriteria = (Vector) LoadServerHelper.getCacheValue(CACHE_CRITERIA);
            criterion = Criterion.newCriterion();
            // The first criterion since the last phase end creates and caches the vector; later
            // ones add to the same cached vector in place.
            if (cachedCriteria == null) {
                logger.debug("   ~~~Starting new Criteria vector.");
                cachedCriteria = new Vector();
                LoadServerHelper.setCacheValue(CACHE_CRITERIA, cachedCriteria);
            }
            else if (logger.isDebugEnabled()) {
                logger.debug("   ~~~Adding to existing vectorCriteria vector.");
                logger.debug(
                        "   ~~~Number of Criterion elements already: " + cachedCriteria.size());
            }
            assertionText = getStringValue(values, context, "assertion", false);
            criterion.setAssertion(assertionText);
            // The satisfied flag is optional and defaults to false.
            boolean isSatisfied = getBooleanValue(values, context, "satisfied", true, false);
            criterion.setSatisfied(isSatisfied);
            if (logger.isDebugEnabled())
                logger.debug("  ~~~Adding satisfied flag: " + isSatisfied + " to Criterion.");
            // The saved copy is the one added to the vector, so that the later DefaultCriterion
            // links refer to a persisted criterion.
            criterion = (Criterion) PersistenceHelper.manager.save(criterion);
            logger.debug("   ~~~Persisting the built Criterion object.");
            cachedCriteria.addElement(criterion);
            logger.debug(
                    "   ~~~Adding the persisted Criterion object to the cached vector.");
        }
        catch (WTException wtexception) {
            printFailureMessage("csvCriterion", "Criterion", assertionText, CACHE_LCT);
            printException("createCriteria", wtexception);
            return false;
        }
        catch (PropertyVetoException propertyvetoexception) {
            printFailureMessage("csvCriterion", "Criterion", assertionText, CACHE_LCT);
            printException("createCriteria", propertyvetoexception);
            return false;
        }
        return true;
    }

    /**
     * Creates a new phase template object in cache memory
     *
     * @param values The values Hashtable from the csv file.
     * @param context The context Hashtable from the csv file.
     * @param csvData The data Vector from the csv file.  This will be in the
     *                format:  type, data1, data2...dataN.
     * @return boolean result of success or failure of this line item.
     */
    public static boolean createPhaseTemplateBegin(Hashtable values, Hashtable context, Vector csvData) {
        String phaseName;
        logger.debug("\n+++Beginning createPhaseTemplateBegin");
        phaseName = null;
        try {
            PhaseTemplate tmpphasetemplate = PhaseTemplate.newPhaseTemplate();
            LifeCycleTemplate lct = (LifeCycleTemplate) LoadServerHelper.getCacheValue(CACHE_LCT);

            /*
             * this check is done only for basic template.
             * */

            phaseName = getStringValue(values, context, "name", false);

            // A phase row with no cached lifecycle template fails with message 79. Duplicate phase
            // names are refused only for basic templates; CACHE_PHASES is filled in
            // createPhaseTemplateEnd.
            if (lct == null) {
                LoadServerHelper.printMessage(rb.getString("79"));
                return false;
            }
            // The name check uses CACHE_PHASES, which holds only phases already ended.
            if(lct.isBasic()) {
                Hashtable phases = (Hashtable) LoadServerHelper.getCacheValue(CACHE_PHASES);
                if ( phases!=null ) {
                    if (phases.get(phaseName) != null) {
                        logger.info("There is a phase with this name, so scoot !");
                        LoadServerHelper.printMessage("Nop ! two phases with same name not allowed !");
                        return false;
                    }
                }
            }

            tmpphasetemplate.setName(phaseName);
            String phaseStateName=getStringValue(values, context, "phaseState", false);
            // A state text for which toState yields null fails the row through the WTException
            // catch.
            State state = State.toState(phaseStateName);
            if(state==null)
                {
                String stateArgs[]= {phaseStateName};
                throw new WTException("No NO NO ");
            }
            tmpphasetemplate.setPhaseState(
                state);
            String phaseWorkflow = getStringValue(values, context, "phaseWorkflow", true);
            String gateWorkflow = getStringValue(values, context, "gateWorkflow", true);
            // Both workflows are optional and are looked up by name in the container of the
            // current template. A name that is not found prints message 134 or 135, and the phase
            // is kept without that workflow.
            if (!(phaseWorkflow.equals(""))) {
                WfProcessDefinition phaseDefinition = WfDefinerHelper.service.getProcessDefinition(phaseWorkflow, containerContext);
                if (phaseDefinition == null) {
                    String workflowArgs[] = {
                        phaseWorkflow};
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE,
                            "134", workflowArgs));
                }
                else {
                    tmpphasetemplate.setPhaseWorkflowIdReference(ObjectReference.newObjectReference(phaseDefinition));
                }
            }
            if (!(gateWorkflow.equals(""))) {
                WfProcessDefinition gateDefinition = WfDefinerHelper.service.getProcessDefinition(gateWorkflow, containerContext);
                if (gateDefinition == null) {
                    String gateWorkflowArgs[] = {
                        gateWorkflow};
                    LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE,
                            "135", gateWorkflowArgs));
                }
                else {
                    tmpphasetemplate.setGateWorkflowIdReference(ObjectReference.newObjectReference(gateDefinition));
                }
            }
            // A fresh empty ACL spec is cached before the current-phase check, so ACL entry rows
            // that follow apply to this phase only.
            LoadServerHelper.setCacheValue(CACHE_ADHOCACL, AdHocAclSpec.newAdHocAclSpec());
            logger.debug("   ~~~Storing new AdHocAclSpec to CACHE_ADHOCACL cache.");
            PhaseTemplate currentPhaseTemplate = (PhaseTemplate) LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
            // A phase that is begun but not yet ended blocks a new one with message 78.
            if (currentPhaseTemplate != null) {
                LoadServerHelper.printMessage(rb.getString("78"));
                return false;
            }
            String seriesSelector = getStringValue(values, context, "seriesSelector", true);
            // Left unset when the cell is blank.
            if (!seriesSelector.equals(""))
                tmpphasetemplate.setSeriesSelector(SeriesRangeSelector.toSeriesRangeSelector(seriesSelector));
            // For a template named T and a phase state whose text is S, the key is T followed by
            // S; createPhaseSuccessionBegin builds the same key from its lifeCycleName and state
            // cells, so the two match only when lifeCycleName equals the template name.
            String phaseKey = CACHE_LCT + tmpphasetemplate.getPhaseState().toString();
            // CACHE_CURRENTPT is set only after this check passes, so a rejected phase never
            // becomes current.
            if ((PhaseTemplate) LoadServerHelper.getCacheValue(phaseKey) != null) {
                String phaseKeyArgs[] = {phaseKey};
                throw new LifeCycleException(RESOURCE, "175", phaseKeyArgs);
            }
            // The phase is cached under both keys: the per-state key for succession rows and the
            // current key for the phase end row.
            LoadServerHelper.setCacheValue(phaseKey, tmpphasetemplate);
            LoadServerHelper.setCacheValue(CACHE_CURRENTPT, tmpphasetemplate);
            logger.debug("   ~~~Storing PhaseTemplate to CACHE_CURRENTPT cache.");
        }
        catch (WTException wtexception) {
            printFailureMessage("csvPhaseTemplateBegin", "PhaseTemplate", phaseName, CACHE_LCT);
            printException("createPhaseTemplateBegin", wtexception);
            return false;
        }
        catch (PropertyVetoException propertyvetoexception) {
            printFailureMessage("csvPhaseTemplateBegin", "PhaseTemplate", phaseName, CACHE_LCT);
            printException("createPhaseTemplateBegin", propertyvetoexception);
            return false;
        }
        return true;
    }

    /**
     * Creates a new phase template in the database.
     *
     * @param values The values Hashtable from the csv file.
     * @param context The context Hashtable from the csv file.
     * @param csvData The data Vector from the csv file.  This will be in the
     *                format:  type, data1, data2...dataN.
     * @return boolean result of success or failure of this line item.
     */
    public static boolean createPhaseTemplateEnd(Hashtable values, Hashtable context, Vector csvData) {
        logger.debug("\n+++Beginning createPhaseTemplateEnd");
        try {
            // Needs a preceding phase begin row; otherwise messages 72 and 82 are printed and the
            // row fails.
            PhaseTemplate tmpphasetemplate = (PhaseTemplate) LoadServerHelper.getCacheValue(CACHE_CURRENTPT);
            if (tmpphasetemplate == null) {
                LoadServerHelper.printMessage(rb.getString("72"));
                LoadServerHelper.printMessage(rb.getString("82"));
                return false;
            }
            // The phase is saved first, so that the link, successions and criterion links below
            // refer to a persisted object.
            tmpphasetemplate = (PhaseTemplate) PersistenceHelper.manager.save(tmpphasetemplate);
            logger.debug("   ~~~Persisting the built PhaseTemplate object.");
            /**
             * Build PhaseLink object
             */
            LifeCycleTemplate lifeCycleTemplate = (LifeCycleTemplate) LoadServerHelper.getCacheValue(CACHE_LCT);
            if (lifeCycleTemplate == null) {
                LoadServerHelper.printMessage(rb.getString("79"));
                return false;
            }
            PhaseLink phaseLink = null;
            // Links the saved phase to the cached template.
            phaseLink = PhaseLink.newPhaseLink(lifeCycleTemplate, tmpphasetemplate);
            phaseLink = (PhaseLink) PersistenceHelper.manager.save(phaseLink);
            logger.debug("   ~~~Creating and persisting PhaseLink link.");
            /**
             * Now, if there is not a previous phase template, stick this newly
             * built one in the LifeCycle object's phasetemplate reference slot.
             * Otherwise, build a PhaseSuccession.
             *
             */
            PhaseTemplate previousPhaseTemplate = (PhaseTemplate) LoadServerHelper.getCacheValue(CACHE_PREVPT);
            // With no previous phase this is the first phase of the template, so the template's
            // phase reference is pointed at it, written, and restored.
            if (previousPhaseTemplate == null) {
                logger.debug("   ~~~No value in cache for previous PhaseTemplate object.");
                logger.debug("   ~~~This must be the first PhaseTemplate.");
                lifeCycleTemplate.setPhaseTemplateId(ObjectReference.newObjectReference(tmpphasetemplate));
                PersistenceServerHelper.manager.update(lifeCycleTemplate, false);
                lifeCycleTemplate = (LifeCycleTemplate) PersistenceServerHelper.manager.restore(lifeCycleTemplate);
                logger.debug("   ~~~Assigned phaseTemplateId to LifeCycleTemplate.");
                logger.debug("   ~~~Repersisting LifeCycleTemplate");
            }
            else {
                // Otherwise a NEXT succession from the previous phase to this one is cached. For
                // phases "A" and "B" the key is "A", then the text of Transition.NEXT, then "B".
                // An entry already stored under that key is kept, and all of them are saved at
                // template end.
                Hashtable successorTable = (Hashtable) LoadServerHelper.getCacheValue(CACHE_SUCCESSORTABLE);
                if (successorTable == null)
                    successorTable = new Hashtable();
                Transition transition = Transition.NEXT;
                String successorLabel = "successor";
                String successionKey = previousPhaseTemplate.getName() + transition + tmpphasetemplate.getName();
                PhaseSuccession phaseSuccession = (PhaseSuccession) successorTable.get(successionKey);
                if (phaseSuccession == null) {
                    phaseSuccession = PhaseSuccession.newPhaseSuccession(previousPhaseTemplate, tmpphasetemplate);
                    phaseSuccession.setName(Transition.NEXT);
                    successorTable.put(successionKey, phaseSuccession);
                    LoadServerHelper.setCacheValue(CACHE_SUCCESSORTABLE, successorTable);
                }
            }
            /**
             * Look for criteria to assign to this phase template.
             */
            Vector cachedCriteria = (Vector) LoadServerHelper.getCacheValue(CACHE_CRITERIA);
            if (cachedCriteria == null) {
                logger.debug("   ~~~No value in cache for criteria vector.");
                logger.debug("   ~~~There are no criteria for this phase.");
            }
            else {
                // Each criterion cached since the last phase end gets its own DefaultCriterion
                // link to this phase.
                Enumeration criteriaEnum = cachedCriteria.elements();
                while (criteriaEnum.hasMoreElements()) {
                    Criterion criterion = (Criterion) criteriaEnum.nextElement();
                    DefaultCriterion defaultCriterion = DefaultCriterion.newDefaultCriterion(tmpphasetemplate, criterion);
                    defaultCriterion = (DefaultCriterion) PersistenceHelper.manager.save(defaultCriterion);
                    if (logger.isDebugEnabled())
                        logger.debug(
                                "   ~~~Creating and persisting DefaultCriterion link for Criterion: " + criterion.getAssertion());
                }
            }
            /**
             * Look for AdHocAclSpecs to assign to this phase template.
             */
            AdHocAclSpec adHocAclSpec = (AdHocAclSpec) LoadServerHelper.getCacheValue(CACHE_ADHOCACL);
            if (adHocAclSpec == null) {
                logger.debug("   ~~~No value in cache for AdHocAclSpec.");
                logger.debug("   ~~~No AdHocAclSpec for this PhaseTemplate.");
            }
            else if (adHocAclSpec.getRoles().hasMoreElements()) {
                adHocAclSpec = (AdHocAclSpec) PersistenceHelper.manager.store(adHocAclSpec);
                logger.debug("   ~~~Persisting AdHocAclSpec");
                AdHocAclLink adHocAclLink = AdHocAclLink.newAdHocAclLink(tmpphasetemplate, adHocAclSpec);
                PersistenceHelper.manager.store(adHocAclLink);
                logger.debug("   ~~~Persisting AdHocAclLink");
            }
            // This phase becomes the one the next phase chains to, and the one template end marks
            // final if no other phase follows.
            LoadServerHelper.setCacheValue(CACHE_PREVPT, tmpphasetemplate);
            /*Remember the phase templates of this lifecycle by name.
            * */
            Hashtable phases = (Hashtable) LoadServerHelper.getCacheValue(CACHE_PHASES);
            if (phases == null)
                phases = new Hashtable();
            // Phases are remembered by name; a later phase with the same name replaces the earlier
            // entry.
            phases.put(tmpphasetemplate.getName(), tmpphasetemplate);
            LoadServerHelper.setCacheValue(CACHE_PHASES, phases);
            // Clears only the per-phase entries; the template, previous phase, phase table,
            // succession table and per-state keys remain for later rows.
            LoadServerHelper.removeCacheValue(CACHE_CURRENTPT);
            LoadServerHelper.removeCacheValue(CACHE_CURRENTPROJECT);
            LoadServerHelper.removeCacheValue(CACHE_CRITERIA);
            LoadServerHelper.removeCacheValue(CACHE_ADHOCACL);
            logger.debug("   ~~~Storing persisted PhaseTemplate to CACHE_PREVPT cache."
                    );
            logger.debug(
                    "   ~~~Clearing all cache values except CACHE_PREVPT and CACHE_LCT");
        }
        catch (WTException wtexception) {
            printFailureMessage("csvPhaseTemplateEnd", "PhaseTemplate", CACHE_CURRENTPT, CACHE_LCT);
            printException("createPhaseTemplateEnd", wtexception);
            return false;
        }
        catch (PropertyVetoException propertyvetoexception) {
            printFailureMessage("csvPhaseTemplateEnd", "PhaseTemplate", CACHE_CURRENTPT, CACHE_LCT);
            printException("createPhaseTemplateEnd", propertyvetoexception);
            return false;
        }
        return true;
    }

    /**
     * Creates a new PhaseSuccession object in the succession cache.
     *
     * @param values The values Hashtable from the csv file.
     * @param context The context Hashtable from the csv file.
     * @param csvData The data Vector from the csv file.  This will be in the
     *                format:  type, data1, data2...dataN.
     * @return boolean result of success or failure of this line item
     */
    public static boolean createPhaseSuccessionBegin(Hashtable values, Hashtable context, Vector csvData) {
        String lifeCycleName = null;
        try {
            lifeCycleName = getStringValue(values, context, "lifeCycleName", false);
            String predecessorState = getStringValue(values, context, "predecessorPhaseState", false);
            String successorState = getStringValue(values, context, "successorPhaseState", false);
            String transitionName = getStringValue(values, context, "phaseTransition", false);
            // Both phases are looked up by lifecycle name plus state, as cached in
            // createPhaseTemplateBegin. An unknown lifecycle or state fails the row with a logged
            // failure.
            PhaseTemplate predecessorPhase = (PhaseTemplate) LoadServerHelper.getCacheValue(lifeCycleName+predecessorState);
            // Both phases must already have been begun under this lifecycle name, since the lookup
            // uses the per-state keys.
            PhaseTemplate successorPhase = (PhaseTemplate) LoadServerHelper.getCacheValue(lifeCycleName+successorState);
            if (predecessorPhase == null || successorPhase == null) {
                printFailureMessage("csvPhaseSuccessionBegin", "PhaseSuccession", "", lifeCycleName);
                return false;
            }
            // The transition cell is converted with Transition.toTransition, and its text becomes
            // part of the succession key.
            Transition transition = Transition.toTransition(transitionName);
            Hashtable successorTable = (Hashtable) LoadServerHelper.getCacheValue(CACHE_SUCCESSORTABLE);
            if (successorTable == null)
                successorTable = new Hashtable();
            String successionKey = predecessorPhase.getName() + transition + successorPhase.getName();
            PhaseSuccession phaseSuccession = (PhaseSuccession) successorTable.get(successionKey);
            // A new succession is added to the cached table only, and is persisted at template
            // end; a succession already stored under the same key, including the implicit NEXT one
            // from phase end, is reused.
            if (phaseSuccession == null) {
                phaseSuccession = PhaseSuccession.newPhaseSuccession(predecessorPhase, successorPhase);
                phaseSuccession.setName(transition);
                successorTable.put(successionKey, phaseSuccession);
                LoadServerHelper.setCacheValue(CACHE_SUCCESSORTABLE, successorTable);
            }
            else if (!phaseSuccession.getName().equals(transition))
            {
                phaseSuccession = PhaseSuccession.newPhaseSuccession(predecessorPhase, successorPhase);
                phaseSuccession.setName(transition);
                successorTable.put(successionKey, phaseSuccession);
                LoadServerHelper.setCacheValue(CACHE_SUCCESSORTABLE, successorTable);
            }
        }
        catch (WTException wtexception) {
            printFailureMessage("csvPhaseSuccessionBegin", "PhaseSuccession", "", lifeCycleName);
            printException("createPhaseTemplateBegin", wtexception);
            return false;
        }
        catch (PropertyVetoException propertyvetoexception) {
            printFailureMessage("csvPhaseSuccessionBegin", "PhaseSuccession", "", lifeCycleName);
            printException("createPhaseTemplateBegin", propertyvetoexception);
            return false;
        }
        return true;
    }

    /**
     * Creates a new wt ACL entry for an AdHocAclSpec.
     *
     * @param values The values Hashtable from the csv file.
     * @param context The context Hashtable from the csv file.
     * @param csvData The data Vector from the csv file.  This will be in the
     * format:  type, data1, data2...dataN.
     * @return boolean result of success or failure of this line item.
     */
    public static boolean createWTAclEntry(Hashtable values, Hashtable context, Vector csvData) {
        logger.debug("\n+++Beginning createAdHocAcl");
        Role role = null;
        try {
            // The spec exists only after a phase begin row; without one the row fails with message
            // 172.
            AdHocAclSpec adHocAclSpec = (AdHocAclSpec) LoadServerHelper.getCacheValue(CACHE_ADHOCACL);
            if (adHocAclSpec == null) {
                LoadServerHelper.printMessage(rb.getString("172"));
                return false;
            }
            // The role is required, and an unknown role fails the row.
            role = getRoleValue(values, context, "role", false, false);
            String permissionName = getStringValue(values, context, "permission", false);
            // The row's permission is added to the role's existing permission vector and the
            // vector is written back, so repeated rows for one role add up.
            Vector permissions = adHocAclSpec.getRolePermissions(role);
            permissions.add(AccessPermission.toAccessPermission(permissionName));
            adHocAclSpec.setRolePermissions(role, permissions);
            LoadServerHelper.setCacheValue(CACHE_ADHOCACL, adHocAclSpec);
            logger.debug("   ~~~Saving AdHocAclSpec to CACHE_ADHOCACL");
        }
        catch (WTException wtexception) {
            printFailureMessage("csvWTAclEntry", "WTAclEntry", (role != null) ? role.getStringValue() : "", CACHE_LCT);
            printException("createWTAclEntry", wtexception);
            return false;
        }
        return true;
    }

    /**
     * Prints message 71 naming the method and logs the full exception at error level.
     */
    protected static void printException(String methodName, Exception exception) {
        String methodArgs[] = {methodName};
        LoadServerHelper.printMessage(WTMessage.getLocalizedMessage(RESOURCE, "71", methodArgs));
        logger.error("", exception);
    }

    /**
     * Scans windchillClasses for an entry equal to the given name after both are trimmed, with
     * case counting. For example " X " matches an entry "X" but not "x". A null name never
     * matches, and an empty list gives false.
     */
    private static boolean validateSupportedClass(String className)
            throws WTException {
        boolean isSupported = false;
        for (int i = 0; i < windchillClasses.size() && !isSupported; i++) {
            if (className == null || !(className.trim().equals(((String) windchillClasses.elementAt(i)).trim()))) {
                continue;
            }
            isSupported = true;
        }

        return isSupported;
    }

    /**
     * Defaults a null path to the system cabinet. Returns null instead of throwing when the folder
     * service fails; the exception is logged at debug level only.
     */
    private static Folder getFolder(WTContainerRef folderContainerRef, String folderPath)
            throws IllegalArgumentException {
        if (folderPath == null) {
            logger.warn(
                    "Warning:  No folder location was specified.  Defaulting to the System Cabinet...");
            folderPath = "/" + SYSTEM_CABINET;
        }
        WTContainer container = (WTContainer) folderContainerRef.getObject();
        Folder folder = null;
        try {

            folder = FolderHelper.service.getFolder(folderPath, folderContainerRef);
        } catch (WTException e) {
            logger.debug("", e);
        }

        return folder;

    }

    private static String getFolderPath(WTContainer folderContainer, String folderPath)
            throws WTException {
        if (folderPath != null && folderPath.indexOf(FOLDER_SEPARATOR) == 0) {
            folderPath.substring(1);
        }
        Cabinet cabinet = folderContainer.getDefaultCabinet();
        return null;
    }

    /**
     * Decides whether a found template belongs to the requested container. With a container given,
     * the two references must be equal. With none given, only a template that also has no
     * container counts.
     */
    private static boolean contextCurrent(LifeCycleTemplate lifeCycleTemplate,
                                          WTContainerRef containerRef) {
        WTContainerRef templateContainerRef = lifeCycleTemplate.getContainerReference();
        if (containerRef != null) {
            return containerRef.equals(templateContainerRef);
        }
        if (templateContainerRef == null) {
            return true;
        }
        return false;
    }

    /**
     * Compares the text of each role in the role set with the name, ignoring case, and returns the
     * first match. When nothing matches, it throws WTInvalidParameterException with the argument
     * "Role." plus the name.
     */
    private static Role getRole(String roleName)
            throws WTInvalidParameterException {
        Role role = null;
        Role[] roles;
        roles = Role.getRoleSet();
        for (int i = 0; i < roles.length && role == null; i++) {
            Role candidateRole = roles[i];
            if (String.valueOf(roles[i]).equalsIgnoreCase(roleName)) {
                return candidateRole;
            }
        }

        if (role == null) {
            String roleKey = "Role." + roleName;
            Object invalidValueArgs[] = {roleKey};
            throw new WTInvalidParameterException("wt.fc.fcResource", fcResource.INVALID_VALUE, invalidValueArgs);
        }

        return role;
    }

    /**
     * The '@' pass runs first, then the '#' pass on its result; each marker can be kept literally
     * by preceding it with a backslash.
     */
    private static String replaceSpecialCharacters(String cellText) {
        if (cellText != null) {
            cellText = unmangleCharacters(unmangleCharacters(cellText, '@','\n'),'#', ',');
        }
        return cellText;
    }

    private static String unmangleCharacters(String remaining, char marker, char replacement) {
        String unmangled = "";
        int i;
        // Consumes remaining left to right, moving the text up to and including each match into unmangled.
        // Whatever is left after the last match is appended after the loop. A match at index 0 has
        // no preceding character to test, so it is always translated, never treated as escaped.
        while (remaining.indexOf(marker) > -1) {
            i = remaining.indexOf(marker);
            if (i > 0)
            {
                // An escaped marker is kept and its backslash dropped. For "a\@b@c" with '@' and a
                // newline: the first match gives "a@", the second gives "b" plus a newline, and
                // the tail "c" is appended after the loop.
                if (remaining.charAt(i-1) == '\\')
                unmangled += remaining.substring(0, i - 1) + remaining.charAt(i);
                else
                unmangled += remaining.substring(0, i) + replacement;
            }
            else {
                unmangled += replacement;
            }
            // i is always less than remaining.length() here, so the else branch is never taken.
            // substring(i + 1) of a trailing marker yields "", which ends the loop.
            if (i != remaining.length())
                remaining = remaining.substring(i + 1, remaining.length());
            else
                remaining = "";
        }
        // Appends the text after the last marker, or the whole input when it had no marker.
        unmangled += remaining;

        return unmangled;
    }

    /**
     * Prints a failure line prefixed with the csv row type. When no template name is known, such
     * as for a row that fails before any template row, the generic message 210 is printed;
     * otherwise message 209 names the item type, the item and the template.
     */
    protected static void printFailureMessage(String csvType, String itemType, String itemName, String lifeCycleTemplateName) {
        if (lifeCycleTemplateName == null) {
            String genericArgs[] = {
                    "LifeCycleTemplate"};
            LoadServerHelper.printMessage("LoadLifeCycle:" + csvType + " " + WTMessage.getLocalizedMessage(
                    RESOURCE, "210", genericArgs));
        }
        else {
            String failureArgs[] = {
                    itemType, itemName, lifeCycleTemplateName};
            LoadServerHelper.printMessage("LoadLifeCycle:" + csvType + " " + WTMessage.getLocalizedMessage(
                    RESOURCE, "209", failureArgs));
        }
    }
}
