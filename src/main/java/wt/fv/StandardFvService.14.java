package wt.fv;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.clients.filevault.Domain;
import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.content.Streamed;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.master.PreferencesModel;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.MethodContext;
import wt.pds.InflateSpec;
import wt.pds.PartialResultException;
import wt.pom.Transaction;
import wt.preference.PreferenceDefinition;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.preference.StandardPreferenceService2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.WTMarkUp;

/**
 * Standard server-side implementation of the file vault service.
 */

public class StandardFvService extends StandardManager implements FvService, FvServiceSvr, Serializable {
    private static boolean forceOneVault = false;
    private static String sitePreferenceDefinitionName;
    private static final Logger logger;

    /**
     *  Finds content that is to be revaulted into a target vault.
     */
    abstract class RevaultFinderAction {
        /**
         * The vault to revault to
         */
        protected FvVault targetVault;

        /**
         * Helper used to find the elements to revault
         */
        protected RevaultElemFinder elemFinder;

        /**
         * The number for this revaulting session.
         */
        protected long revaultSessionId;

        /**
         * Get the session number...
         */
        public long getRevaultSessionId() {
            return revaultSessionId;
        }

        /**
         * @return the target vault
         * @see #targetVault
         */
        public FvVault getTargetVault() {
            return targetVault;
        }

        /**
         * @return the target vault for the given application data; this implementation ignores the argument
         * @see #targetVault
         */
        public FvVault getTargetVault(ApplicationData appData) throws WTException {
            // Subclasses may pick a vault per item. This default ignores the argument.
            return targetVault;
        }

        /**
         * @return the target vault for the given content holder; this implementation ignores the argument
         * @see #targetVault
         */
        public FvVault getTargetVault(ContentHolder holder) throws WTException {
            return targetVault;
        }

        /**
         * Execute the finder to find the next batch of items to be revaulted.
         * @param criteria query information kept between batches
         * @return <b>QueryResult</b> the items found
         */
        public abstract QueryResult executeFinder(Vector criteria) throws WTException, WTPropertyVetoException;

        /**
         * Constructs a new Action of this type.
         * <p>
         * @param targetVault the <b>FvVault</b> that is the target of this action
         * @param number a <b>long</b> that contains the number for this revaulting sesion
         */
        public RevaultFinderAction(FvVault targetVault, long number) {
            // Each action gets its own element finder.
            this.targetVault = targetVault;
            this.revaultSessionId = number;
            elemFinder = new RevaultElemFinder();
        }
    }

    /**
     * The site preference value may change for a user, when Site objects managed by FileVault change in the local site.
     *
     * The rule for this would be as follows:
     * 1. If the site in preference is a replica or local master site and we are trying to change the name of the site,
     *    change the user preferences to reflect the change in site name
     * 2. If the site is being deleted, or is no longer a replica or local master site,
     *    reset the user preferences to the master site.
     * 3. For any other event, do nothing.
     *
     * @param site - site object being changed/deleted
     * @param event - type of change that is being done
     */
    private void updateUserCacheSitePreference(Site site, String event) throws WTException
    {
        // site carries the new values. On PRE_MODIFY the refresh reads the stored values, so
        // currentSite is the state before the change.
        Site currentSite = site;
        if (event.equals("PRE_MODIFY"))
            currentSite = (Site) PersistenceHelper.manager.refresh(site);

        if (event.equals("PRE_MODIFY") && (currentSite.isReplica() || currentSite.isLocalMaster()))
        {
            if (site.getName().equals(currentSite.getName()))
                logger.debug("----names are equal... nothing to do!!!");
            else if (site.isReplica() || site.isLocalMaster()) { // if the sites are being replaced
                updatePreferredSiteName(currentSite.getName(), site.getName());
                if (site.isLocalMaster())
                    ((StandardPreferenceService2) ManagerServiceFactory.getDefault().getManager(StandardPreferenceService2.class))
                                .setDefaultValue(sitePreferenceDefinitionName, site.getName());
            }
            else {
                // The site stops being a replica or local master, so users who chose it fall back
                // to the master site.
                resetPreferredSiteToMaster(site.getName());
            }
        }
        else if (event.equals("PRE_DELETE")) {
            resetPreferredSiteToMaster(site.getName());
        }
    }

    private void resetPreferredSiteToMaster(String sitenname) throws WTException
    {
        updatePreferredSiteName(sitenname, PreferencesModel.getMasterSiteName());
    }
    /**
     * Update the site preference value: users whose preference is the site named
     * oldSiteName get the site named newSiteName as their new preference
     * @param oldSiteName - name of the Site object whose preference values are to be updated
     * @param newSiteName - new site name which will be the value of site preference value
     */
    private void updatePreferredSiteName(String oldSiteName, String newSiteName) throws WTException
    {
        PreferenceInstance instance = null;

        // disable/enable access checking
        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // get the preference definition for the key site
            PreferenceDefinition pref = PreferenceHelper.service.getPreferenceDefinition(sitePreferenceDefinitionName);
            QuerySpec qs = new QuerySpec(PreferenceInstance.class);
            // we are going to be updating the persistent objects so take a lock on item
            qs.setLock(true);
            // get all the preference instances for site pref for all the users
            qs.appendWhere(new SearchCondition(PreferenceInstance.class, "thePreferenceDefinitionReference.key.id",
                                                    "=", PersistenceHelper.getObjectIdentifier(pref).getId()));
            QueryResult qr = PersistenceServerHelper.manager.query(qs);

            while (qr.hasMoreElements()) {
                instance = (PreferenceInstance) qr.nextElement();
                String site = instance.getValue();
                // only if the site is equal to that which is being replaced,
	            // only then will we update the preference
	            if (site != null && site.equals(oldSiteName)) {
                  Object oldobj = null;
                    try{
                     // The "updatingSiteName" flag is put into the method context before each
                     // setValue. Failing to put it is only logged and the update still goes ahead.
                     MethodContext mc=MethodContext.getContext();
                     if(mc !=null)
                      mc.put("updatingSiteName", true);
                    }
                    catch (Exception e){
                          logger.debug("exception occured while placing the value in MC -update of site name might fail due to this. ");
                    }

                    PreferenceHelper.service.setValue(sitePreferenceDefinitionName, newSiteName, instance.getWTUser());
                    }
            }
        }
        catch (WTException e) { // we would like the iteration to end in case of exception
            logger.error("Could not update site preference" + instance + " for user " + (instance == null ? "" : instance.getWTUser().getName()), e);
        } finally { // re enable the old access enforce
            SessionServerHelper.manager.setAccessEnforced(access);
        }
    }

    /**
     * When wt.fv.forceContentToVault is set, check that there is at most one master vault
     * across sites and that it belongs to the local site.
     */
    private void checkForceContentToVaultConditions() throws WTException {
        Vector vaults;
        // disable/enable access checking
        boolean access = SessionServerHelper.manager.setAccessEnforced( false);
        try {
            // The static flag is re-read from server properties on every call.
            forceOneVault = WTProperties.getServerProperties().getProperty("wt.fv.forceContentToVault", false);
            if (forceOneVault) {
                vaults = getAllMasterVaultsAcrossSite();
                // With the property on, zero master vaults pass. Two or more fail. Exactly one
                // fails unless it belongs to the local site.
                if (vaults.size() > 1) {
                    throw new WTException("wt.fv.fvResource", "34", null);
                } else if (vaults.size() > 0) {
                    if (!((Vault) vaults.get(0)).getSite().equals(InterSvrComHelper.service.getLocalSite()))
                        throw new WTException("wt.fv.fvResource", "518", null);
                }
            }
        } catch (IOException e) {
            throw new WTException(e);
        } finally {
            SessionServerHelper.manager.setAccessEnforced( access);
        }
    }

    /**
     *  @return <code>true</code>, if obj is an instance of Derived Image, Markup or Family Table content.
     */
    static boolean isSpecialContent(Object obj) {
        boolean bool = false;
        if (obj instanceof DerivedImage ||
            obj instanceof WTMarkUp ||
            obj instanceof EPMSepFamilyTable) {
            bool = true;
        }
        return bool;

    }

    /**
     * This compares exact class names, so unlike isSpecialContent it does not match subclasses.
     */
    static boolean isSpecialContentClass(Class clazz) {
        boolean bool = false;
        if (clazz.getName().equals("wt.viewmarkup.DerivedImage") ||
            clazz.getName().equals("wt.viewmarkup.WTMarkUp") ||
            clazz.getName().equals("wt.epm.familytable.EPMSepFamilyTable")) {
            bool = true;
        }
        return bool;
    }

    /**
     * Find up to <b>numElemToReturn</b> StreamData or StoredItems in a Vault for
     * vaulting.
     */
    private void getAllRevaultableItems(Vault sourceVault, Class contentHolderClass, Vector queryInfo, Vector returnedItems, String streamedClassName, int firstClassAliasIndex, int numElemToReturn)
            throws WTException, WTPropertyVetoException {
        logger.debug("\n ---- Entering getAllRevaultableItems 2222 ");
        logger.debug("     vault: " + sourceVault.getName() + "; holderClass: " + contentHolderClass);
        logger.debug("     resultItems size: " + returnedItems.size() + "; queryInfo: " + queryInfo );
        logger.debug("     StreamedClass: " + streamedClassName + "; numElemToReturn: " + numElemToReturn );

        int found = 1;
        long maxToDateId = 0;
        long sourceVaultId = 0;
        Class itemClass;
        String revaultQueryInfo = null;
        QuerySpec appDataQS = new QuerySpec();
        QueryResult qr;
        Streamed objectForStreamId;

        // the first element holds "<prefix>,<highest id processed so far>"
        revaultQueryInfo = (String) queryInfo.elementAt(0);
        // queryInfo element 0 has the form "<prefix>,<highest id done>". Only the text after the
        // first comma is parsed as the resume point. For example, "X,500" makes this query fetch
        // only items with id > 500.
        maxToDateId = Long.parseLong(revaultQueryInfo.substring(revaultQueryInfo.indexOf(",") + 1));

        appDataQS.setAdvancedQueryEnabled(true);

        // add EBUs, EBRs, and PolicyItems to our search criteria
        try {
            itemClass = Class.forName(streamedClassName);
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
        // Only the streamed item class is selected. Every other class only joins, so each result
        // row holds the item at index 0.
        int itemIndex = appDataQS.addClassList(itemClass, true);
        int holderIndex = appDataQS.addClassList(contentHolderClass, false);
        int appIndex = appDataQS.addClassList(ApplicationData.class, false);
        int h2cIndex = appDataQS.addClassList(HolderToContent.class, false);
        int ruleIndex = appDataQS.addClassList(FvPolicyItem.class, false);

        sourceVaultId = PersistenceHelper.getObjectIdentifier(sourceVault).getId();

        // link the content link to the application data
        appDataQS.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id",
                ApplicationData.class, "thePersistInfo.theObjectIdentifier.id"), new int[]
                {
                    h2cIndex, appIndex
                });

         appDataQS.appendAnd();

        // link the correct holder objects together
        appDataQS.appendWhere(new SearchCondition(contentHolderClass, "thePersistInfo.theObjectIdentifier.id",
                HolderToContent.class, "roleAObjectRef.key.id"), new int[]
                {
                    holderIndex, h2cIndex
                });
        appDataQS.appendAnd();

        // only application data streamed in the given class
        appDataQS.appendWhere(new SearchCondition(ApplicationData.class,
                "streamData.key.classname", "=", streamedClassName), new int[]
                {
                    appIndex, -1
                });

       // match the holder's domain to the policy item
       appDataQS.appendAnd();
       appDataQS.appendWhere(new SearchCondition(contentHolderClass, "domainRef.key.id",
               FvPolicyItem.class, "selector.ownerRef.key.id"), new int[]
                        {
                            holderIndex, ruleIndex
                        });

       appDataQS.appendAnd();

       // match the holder's type to the policy item
       appDataQS.appendWhere(new SearchCondition(contentHolderClass, "thePersistInfo.theObjectIdentifier.classname",
               FvPolicyItem.class, "selector.typeId"), new int[]
                        {
                            holderIndex, ruleIndex
                        });

       appDataQS.appendAnd();

       // The policy item is matched on the holder's domain, type and life cycle state together.
       // This limits the result to content whose policy maps to the source vault.
       appDataQS.appendWhere(new SearchCondition(contentHolderClass, "state.state",
               FvPolicyItem.class, "selector.stateName"), new int[]
                        {
                            holderIndex, ruleIndex
                        });
       appDataQS.appendAnd();

       appDataQS.appendWhere(new SearchCondition(FvPolicyItem.class, "vaultReference.key.id",
               "=", sourceVaultId), new int[]
                        {
                            ruleIndex, -1
                        });
        appDataQS.appendAnd();

        // link the correct storage-manager objects together
        appDataQS.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id",
                itemClass, "thePersistInfo.theObjectIdentifier.id"), new int[]
                {
                    appIndex, itemIndex
                });
        appDataQS.appendAnd();

        // only holders of exactly the given class
        appDataQS.appendWhere(new SearchCondition(contentHolderClass,
                "thePersistInfo.theObjectIdentifier.classname", "=", contentHolderClass.getName()), new int[]
        {
        holderIndex, -1
        });
        appDataQS.appendAnd();

        // don't bother repeating ourselves
        appDataQS.appendWhere(new SearchCondition(itemClass,
                "thePersistInfo.theObjectIdentifier.id", ">", maxToDateId),
                new int[]
                {
                    itemIndex, -1
                });

        appDataQS.setQueryLimit(numElemToReturn);

        logger.debug( "  !!!   query string is " + appDataQS );

        try {
            qr = PersistenceHelper.manager.find(appDataQS);
        } catch (PartialResultException e) {
            // On a partial result, the rows that were fetched are still processed.
            qr = e.getQueryResult();
        }
        logger.debug( "     size of query result is " + qr.size() );

        Persistable resultArray[];
        // This starts again from the stored resume id. Only items that survive the refresh can
        // raise it.
        maxToDateId = Long.parseLong(revaultQueryInfo.substring(revaultQueryInfo.indexOf(",") + 1));
        while (qr.hasMoreElements()) {
            found = 1;
            resultArray = (Persistable[]) qr.nextElement();
            // Did we get a valid item? Was it previously deleted? If so, then simply ignore.
            objectForStreamId = (Streamed) resultArray[0];
            try {
                // Rows that were deleted after the query ran are dropped silently.
                objectForStreamId = (Streamed) PersistenceHelper.manager.refresh(objectForStreamId);
            } catch (ObjectNoLongerExistsException e) {
                found = 0;
            }
            if (found != 0) {
                // StreamData items are returned as a Long stream id and FvItem items as a String
                // sequence number, so callers must handle both types.
                if (objectForStreamId instanceof StreamData)
                    returnedItems.addElement(new Long(objectForStreamId.getStreamId()));
                if (objectForStreamId instanceof FvItem)
                    returnedItems.addElement("" + ((FvItem) objectForStreamId).getUniqueSequenceNumber());
                long thisId = PersistenceHelper.getObjectIdentifier(objectForStreamId).getId();
                if (maxToDateId < thisId)
                    maxToDateId = thisId;
            }
        }
        // Update the query info

        revaultQueryInfo = (String) queryInfo.elementAt(0);
        // The prefix is kept and the resume id is replaced. For example, "X,500" with live results
        // up to id 520 becomes "X,520". Items that vanished before the refresh do not advance the
        // id.
        queryInfo.setElementAt(revaultQueryInfo.substring(0, revaultQueryInfo.indexOf(",")) + "," + maxToDateId, 0);
        logger.debug( " --- leaving getAllRevaultableItems 2222...queryInfo: " + queryInfo + "; size of returned: " + returnedItems );
    }

    /**
     * @return Vector of class names (Strings)
     */
    private Vector findAllContHolderClasses(Vault vault) throws WTException {
        Vector result = new Vector();

        QuerySpec qs = new QuerySpec();
        int ruleAliasIndex = qs.appendClassList(FvPolicyRule.class, false);
        qs.setAdvancedQueryEnabled(true);

        // Each policy rule for the vault contributes its selector type. Rules naming the same type
        // add nothing new, because accumulateAllConcreteHolders skips names already collected.
        qs.appendSelectAttribute("selector.typeId", ruleAliasIndex, false);
        qs.appendWhere(new SearchCondition(FvPolicyRule.class, "vaultReference.key.id", "=",
                PersistenceHelper.getObjectIdentifier(vault).getId()), new int[] {ruleAliasIndex, -1});

        QueryResult rr = PersistenceHelper.manager.find(qs);
        while (rr.hasMoreElements()) {
            Object[] line = (Object[]) rr.nextElement();
            String selector_TypeClass = (String) line[0];
            logger.debug( "++++  className: " + (String) selector_TypeClass );
            accumulateAllConcreteHolders(selector_TypeClass, result);
        }
        return result;
    }

    /**
     *  Recursive method to get concret children of the class <code>className</code> and store them into
     *  vetor <code>v</code>.
     */
    private void accumulateAllConcreteHolders(String className, Vector v) throws WTException {
        try {
            // The holder class list is rebuilt on every recursive call.
            Vector inputClassHolders = getAllContentHolderClassesInfo();
            // wt.fc.WTObject stands for every life-cycle-managed content holder class, so each of
            // them is expanded in turn.
            if (className.equals("wt.fc.WTObject"))  {
  		      for (int j=0; j<inputClassHolders.size();j++) {
                  accumulateAllConcreteHolders(((String) inputClassHolders.elementAt(j)).trim(), v );
              }
            }

            if (!isHolderClassASubClassOf(className, inputClassHolders))
                return;

            ClassInfo contentHolderClassInfo = WTIntrospector.getClassInfo("wt.content.ContentHolder");
            ClassInfo classInfo = WTIntrospector.getClassInfo(className);
            // Only concrete classes are collected, at most once each. Abstract classes are still
            // walked so their concrete descendants are reached.
            if (classInfo.isConcrete() && !v.contains(className)) {
                logger.debug( "    **** ADD " + className );
                v.addElement(className);
            }

            // terminator condition
            ClassInfo[] classInfos = classInfo.getDirectDescendentInfos();
            if (classInfos == null || classInfos.length == 0)
                return;
            for (int i = 0; i < classInfos.length; i++) {
                // The walk only descends into children that are ContentHolder subtypes.
                if (contentHolderClassInfo.isSuperclassOf(classInfos[i])) {
                    accumulateAllConcreteHolders(classInfos[i].getBusinessClass().getName(), v);
                }
            }
        } catch (Exception e) {
            throw new WTException(e);
        }
    }


    /**
     * This method checks whether the class represented by the fully qualified name <code>className</code> is a subclass
     * of any fo the classes represented by the class names in the <code>inputClassHolders</code> vector.
     * @param className - String - the fully qualified name of the class that is to be checked.
     * @param inputClassHolders - Vector - Vector of strings representing class names
     * @return boolean - true if classNmae represents a class which is a subclass of one of the input classes.
     */
     private boolean isHolderClassASubClassOf(String className, Vector inputClassHolders) throws WTException {
        try {
            Class clazz = Class.forName(className);
            Class superClass = null;
            for (int i = 0; i < inputClassHolders.size(); i++) {
                superClass = Class.forName(((String) inputClassHolders.elementAt(i)).trim());
                // isAssignableFrom is true for the class itself, so a class counts as a subclass
                // of itself. An empty list always gives false.
                if (superClass.isAssignableFrom(clazz)) {
                    return true;
                }
            }
            return false;
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        }
    }

    /**
     * @return names of the classes that are both life cycle managed and content holders, without wt.fc.WTObject
     */
    private Vector getAllContentHolderClassesInfo() throws Exception {
        Vector classInfos = new Vector();
        Vector result = new Vector();
        Vector directSubclasses = Domain.getClassesTree( "wt.lifecycle.LifeCycleManaged" );
        Vector classesTree = Domain.getClassesTree("wt.content.ContentHolder");
        Enumeration e = directSubclasses.elements(), ee;

        while (e.hasMoreElements()) {
            String type = (String) e.nextElement();
            ee = classesTree.elements();
            String type2 = type.trim();
            while (ee.hasMoreElements()) {
                // Both names are compared after trimming. The untrimmed name from the life-cycle
                // tree is what gets stored and checked for duplicates.
                if (type2.equals(((String) ee.nextElement()).trim())) {
                    if (!classInfos.contains(type)) {
                        classInfos.addElement(type);

                    }
                }
            }
        }
        // Only an entry exactly equal to "wt.fc.WTObject" is removed.
        if (classInfos.contains("wt.fc.WTObject")) {
            classInfos.removeElement("wt.fc.WTObject");
        }


        return classInfos;
    }

    /**
     * Revault a step of the action (this may be either a save or an evacuation).
     * <p>
     * @param action the <code>RevaultFinderAction</code> that will perform the step
     * @param sessionNumber the <b>long</b> item indicating the number of <code>RevaultingSession</code> currently working on this.
     * @param eventDesc the <b>String</b> containing the event type the <code>RevaultingEvent</code> should use
     * @param consumed used as the per-batch counter; the value passed in is not used
     * @param session the <code>RevaultingSession</code> working on this
     * @param queryInfo the query information passed to the finder
     * @return the number of items queued
     */
    private int revaultStep(RevaultFinderAction action, long sessionNumber, String eventDesc, int consumed, RevaultingSession session, Vector queryInfo)
            throws WTException, WTPropertyVetoException {

        boolean moreRemaining = true;
        int total = 0;
        int failCount = 0;
        FvTimer uploadTimer = new FvTimer();

        // Abort is checked only between batches. A batch already started runs to commit or
        // rollback.
        while (moreRemaining && !isAbortRevaulting(session)) {
            uploadTimer.startTimer();

            // The consumed parameter is ignored and reused as the per-batch counter.
            consumed = 0;

            QueryResult result = null;
            try {
                result = action.executeFinder(queryInfo);
            } catch (PartialResultException e) {
                result = e.getQueryResult();
            }

            if (result == null)
                break;

            int fetchCount = result.size();

            // a short batch means there is nothing more to fetch
            if (fetchCount < FvProperties.REVAULT_QUERY_SIZE)
                moreRemaining = false;

            if (fetchCount > 0) {
                /*************************
                 *
                 *  Try a block transaction
                 *
                 ************************/

                Object[] pairs;
                Object[] oa, appoids = new Object[fetchCount];
                Enumeration appData = null;

                // Get OIDS of App Data.
                for (int k = 0; k < fetchCount; ++k) {
                    pairs = (Object[]) result.nextElement();
                    oa = new Object[2];
                    oa[0] = "wt.content.ApplicationData";
                    oa[1] = pairs[0];
                    appoids[k] = oa;
                }

                // Refresh App Data
                QueryResult queryResult = PersistenceServerHelper.manager.query(new InflateSpec(appoids));
                appData = queryResult.getEnumeration();

                Transaction appTrx = new Transaction();
                try {
                    appTrx.start();
                    while (appData.hasMoreElements()) {
                        ObjectReference streamedOref;
                        Streamed streamed = null;
                        ApplicationData appDataObj;
                        boolean doit = true;
                        appDataObj = (ApplicationData) appData.nextElement();
                        streamedOref = appDataObj.getStreamData();

                        try {
                            // If the stream data reference can no longer be resolved, the item is
                            // skipped rather than failing the batch.
                            streamed = (Streamed) streamedOref.getObject();
                        } catch (WTRuntimeException e) {
                            doit = false;
                        }

                        // Update the app Data only if it is not claimed by another session.
                        if (doit) {
                            // A stream stamped with a higher session id belongs to a later
                            // revaulting session and is left alone. Claiming means lock, stamp
                            // with our session id, save, then fire the event. Only items claimed
                            // this way count toward consumed.
                            if (streamed.getRevaultSessionId() <= sessionNumber) {
                                // Attempt to lock the object for a decent time frame
                                PersistenceServerHelper.manager.lock(streamed, FvProperties.REVAULTING_LOCK_TIME,
                                        1);

                                // Now, attempt to update it with our session number
                                streamed.setRevaultSessionId(sessionNumber);
                                streamed = (Streamed) PersistenceHelper.manager.save(streamed);

                                // Fire an event for further processing by revault implementations
                                RevaultingEvent event = RevaultingEvent.newRevaultingEvent(new Long(
                                        PersistenceHelper.getObjectIdentifier(streamed).getId()).toString(), eventDesc, new Serializable[] {
                                            streamedOref, ObjectReference.newObjectReference(appDataObj),
                                            ObjectReference.newObjectReference(action.getTargetVault(appDataObj))
                                        }, session);
                                getManagerService().dispatchVetoableEvent(event, event.getEventKey());

                                ++consumed;
                            }
                        }
                    }
                    // This runs before commit, so it is inside the batch transaction together with
                    // the claims.
                    session = updateNumElemInRevSession(session, consumed, false, false);
                    appTrx.commit();
                    appTrx = null;
                    uploadTimer.endTimer("Finder. Retrieved/Queued set of [" + consumed + "] items.");
                } catch (WTException e) {
                    e.printStackTrace();
                    // failCount is never reset between batches. The first failed batch in the
                    // whole step is rolled back and the loop goes on to the next finder call. The
                    // second failure, however far apart, is rethrown.
                    failCount++;
                    if (failCount > 1) {
                        throw e;
                    }
                } finally {
                    // appTrx is null only after a successful commit. Any other exit rolls back
                    // every claim in the batch, including runtime exceptions that are not caught
                    // above. consumed is then zeroed, so the total never counts rolled-back items.
                    if (appTrx != null) {
                        appTrx.rollback();
                        appTrx = null;
                        consumed = 0;
                        uploadTimer.endTimer("Finder. Batch Failed.");
                    }
                }
            } else {
                uploadTimer.endTimer("Finder. Retrieved/Queued set of [" + consumed + "] items.");
            }
            total = total + consumed;
        }
        return total;
    }

    /**
     * @return application data for the given holder and content
     */
    private ApplicationData getAppData(ContentHolder holder, Streamed content) throws WTException {
        ApplicationData appData = null;
        QuerySpec qs = new QuerySpec();
        qs.setAdvancedQueryEnabled(true);
        int h2cIndex = qs.appendClassList(HolderToContent.class, false);
        // Only ApplicationData is selected, so obs[0] is the match.
        int appDataIndex = qs.appendClassList(ApplicationData.class, true);
        // H2C pointing to the holder given
        qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id",
                "=", PersistenceHelper.getObjectIdentifier(holder).getId()), new int[]
                {
                    h2cIndex, -1
                });
        qs.appendAnd();
        // link H2C and App Data
        qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id",
                ApplicationData.class, "thePersistInfo.theObjectIdentifier.id"), new int[]
                {
                    h2cIndex, appDataIndex
                });
        qs.appendAnd();
        // App Data liked to the given content
        qs.appendWhere(new SearchCondition(ApplicationData.class, "streamData.key.id",
                "=", PersistenceHelper.getObjectIdentifier(content).getId()), new int[]
                {
                    appDataIndex, -1
                });
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        // Only the first match is returned, and null is returned when the holder has no
        // application data for this content.
        if (qr.hasMoreElements()) {
            Object[] obs = (Object[]) (Object[]) qr.nextElement();
            appData = (ApplicationData) obs[0];
        }
        return appData;
    }

    /**
     * @return the fv mount  for the given folder from the cache
     * @param folder - the folder for which the search is to be performed
     * @param fvHost - the fv host whose association is to be searched in the mounts for this folder
     */
    public static FvMount getFvMountFromCache(FileFolder folder, FvHost fvHost) throws WTException {
        logger.debug("getFvMountFromCache: get mount for folder : " + PersistenceHelper.getObjectIdentifier(folder) +
                " on host " + fvHost);
        FvMount foundMount = null;
        Vector mounts = getFvMountsFromCache(folder);
        if (mounts != null) {
            Iterator mountIter = mounts.iterator();
            ObjectIdentifier hostId = PersistenceHelper.getObjectIdentifier(fvHost);
            while (mountIter.hasNext() && foundMount == null) {
                FvMount mount = (FvMount) mountIter.next();
                // For FvMount the host is the role B side. A null cache entry or no match gives
                // null.
                if ( hostId.equals(mount.getRoleBObjectId()))
                    foundMount = mount;
            }
        }
        logger.debug("getFvMountFromCache: found mount " + foundMount);
        return foundMount;
    }

    /**
     * @return the root mount for the given root folder from the cache
     * @param rootFolder - the root folder for which the search is to be performed
     * @param fvHost - the fv host whose association is to be searched in the root mounts of this root folder
     */
    private static RootMount getMountForRootFolder(RootFolder rootFolder, FvHost fvHost) throws WTException {
        logger.debug("getFvMountFromCache: get mount for folder : " + PersistenceHelper.getObjectIdentifier(rootFolder));
        RootMount foundRootMount = null;
        Vector mounts = getMountsToRootFolder( rootFolder);
        if (mounts != null) {
            Iterator mountIter = mounts.iterator();
            ObjectIdentifier hostId = PersistenceHelper.getObjectIdentifier(fvHost);
            while (mountIter.hasNext() && foundRootMount == null) {
                RootMount mount = (RootMount) mountIter.next();
                // For RootMount the host is the role A side, unlike FvMount.
                if ( hostId.equals(mount.getRoleAObjectId()))
                    foundRootMount = mount;
            }
        }
        logger.debug("getMountForRootFolder: found mount " + foundRootMount);
        return foundRootMount;
    }

    /**
     * This  method removes the fvMount specified in <code>mount</code> from the
     * correct fv mount cache
     * @param mount - FvMount - a valid object to be removed
     */
    private static void removeFvMountFromCache(FvMount mount) throws WTException {
        if (getFvMountCache() != null)
            removeFvMountFromCache(PersistenceHelper.getObjectIdentifier(mount.getFolder()));
    }

}
