package wt.effectivity.engine;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.TypeIdentifierUtilityHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

import wt.change2.Action;
import wt.change2.ActionState;
import wt.change2.Addresses;
import wt.change2.CIDSDelegate;
import wt.change2.Change2DelegateFactory;
import wt.change2.ChangeAction;
import wt.change2.ChangeException2;
import wt.change2.ChangeHelper2;
import wt.change2.ChangeService2;
import wt.change2.Impacts;
import wt.change2.WTChangeDirective;
import wt.changeAction.ChangeActionCandidates;
import wt.changeAction.ChangeActionHelper;
import wt.changeAction.ChangeActionIntent;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.eff.CalculatedEffRecordable;
import wt.eff.CalculatedMSNEffectivity;
import wt.eff.EffContext;
import wt.eff.EffGroup;
import wt.eff.EffGroupAssistant;
import wt.eff.EffHelper;
import wt.eff.EffRecord;
import wt.eff.EffRecordable;
import wt.eff.form.MSNEffForm;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManager;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.part.EffectivityCalculationStatus;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.LatestConfigSpec;
import wt.vc.struct.StructHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardEffectivityEngineService extends StandardManager implements EffectivityEngineService, Serializable {
   
    
    private static final String RESOURCE = "wt.effectivity.engine.engineResource";
	private static final String CLASSNAME = wt.effectivity.engine.StandardEffectivityEngineService.class.getName();
    private Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * This counter belongs to each instance, and it feeds generateChangeActionNumber.
     */
    private int tempNumber = 0;
    /**
     * Static and never set within this class, so every instance uses direct storage.
     */
    private static boolean xmlStorage = false;
	/**
	 * @return String CLASSNAME
	 **/
	public String getConceptualClassname() {
		return CLASSNAME;
	}

    /**
     * Must be called after instantiation in order to properly initialize the
     * service.
     * 
     * @throws WTException
     * @return StandardEffectivityEngineService instance
     */
    public static StandardEffectivityEngineService newStandardEffectivityEngineService()
            throws WTException {
        StandardEffectivityEngineService instance = new StandardEffectivityEngineService();

        // initialize must run before use, which is why this factory method exists in addition to
        // the constructor.
        instance.initialize();

        return instance;
    }
    
    /**
     * The change service. This is normally initialized to ChangeHelper2.
     * This attribute exists for unit testing purposes.
     */
    private static ChangeService2 changeService;
    
    /**
     * The persistence service. This is normally initialized to PersistenceHelper.
     * This attribute exists for unit testing purposes.
     */
    private static PersistenceManager persistenceService;
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#calculateConfiguration(wt.part.WTPartMaster)
     */
    public void calculateConfiguration(WTPartMaster targetCI)
            throws WTException {
        try {
            
            // Get set of change directives for CI
            Vector changeDirectives = getSetOfCIN(targetCI);
            
            AATLight currentAATLight = null;
            
            // Only the first directive's type selects the AAT delegate data. All directives of the
            // CI are assumed to share that type's AAT.
            if (changeDirectives.size() > 0) {
                TypeIdentifier aChangeDirectiveTypeIdentifier =
                    TypeIdentifierUtilityHelper.service.getTypeIdentifier(changeDirectives.get(0));
                currentAATLight = getAATLight(aChangeDirectiveTypeIdentifier);
            } else {
                // With no directives, an empty AATLight still lets the calculation and the
                // snapshot run, which clears requirements left from earlier runs.
                currentAATLight = new AATLight(); // empty
            }

            // Create set of CINs
            Vector craftedCIN = createSetOfCIN(changeDirectives, currentAATLight);
            
            // Load the effectivity configuration for the CI
            EffectivityConfiguration storedConfiguration =
                readConfiguration(targetCI);

            // If no prior calc has been done (i.e. no requirement tree available),
            // provide an empty effectivity configuration.
            if (storedConfiguration == null) {
                // A CI that has never been calculated starts from a fresh configuration named
                // after the CI number.
                storedConfiguration = new EffectivityConfiguration(targetCI.getNumber());
            }
            
            // Calculate effectivity configuration with CIN set
            storedConfiguration.calculateConfiguration(craftedCIN);
            storedConfiguration.saveAATSnapshot(currentAATLight);
            
            // Everything up to this point is in memory. The database work that follows is
            // all-or-nothing, which keeps the requirements, the stored configuration, the link
            // effectivity and the CI status consistent with each other.
            Transaction aTransaction = getTransaction();
        
            aTransaction.start();
        
            try {
                // Store WTRequirements
                storeWtRequirements(targetCI, storedConfiguration);
                
                // Save effectivity configuration
                saveConfiguration(targetCI, storedConfiguration);
                
                // Propagate effectivity to the usage links of the CI
                propagateEffectivityToUsageLinks(targetCI);
                
                // Mark the CI as calculated
                targetCI.setEffCalculationStatus(EffectivityCalculationStatus.OK);
                getPersistenceManager().save(targetCI);
        
                // If everything successful, commit.
                aTransaction.commit();
                // Clearing the reference after commit tells the finally block not to roll back.
                aTransaction = null;
                
                // Write result file
                writeEffectivityLog(targetCI, storedConfiguration,currentAATLight);
            } finally {
                if (aTransaction != null) { // if exception was thrown
                    aTransaction.rollback();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.error(e.getMessage());
            // Every failure, including a WTException, is wrapped again, so callers receive a
            // WTException whose cause is the original exception.
            throw new WTException(e);
        }
    } // calculateConfiguration

    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#createCinFromWtCin(wt.change2.WTChangeDirective, wt.effectivity.engine.Effectivity)
     */
    public CIN createCinFromWtCin(WTChangeDirective wtCin, Effectivity wtReqEffectivity) throws WTException {
        
        CIN newCin = new CIN();
        
        try {
            newCin.setName(wtCin.getNumber());
            
            if (wtReqEffectivity != null) {
                newCin.setEffectivity(wtReqEffectivity);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
                
        return newCin;
    } // createCinFromWtCin
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#createWtRequirement(wt.part.WTPartMaster, wt.effectivity.engine.Requirement)
     */
    public ChangeAction createWtRequirement(WTPartMaster targetCI, Requirement newReq) throws WTException {
        
        ChangeAction newWtReq = null;
        
        try {
            String requirementNumber = newReq.getName();
            
            newWtReq = ChangeAction.newChangeAction();
            newWtReq.setNumber(requirementNumber);
            
            // Common Part CI
            newWtReq.setAddressedPartMaster(targetCI);
            
            newWtReq.setActionState(ActionState.toActionState("TOBESTUDIED"));
            
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

        return newWtReq;
    } // createWtRequirement
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#findWtCIN(java.lang.String)
     */
    public WTChangeDirective findWtCIN(String cinNumber) throws WTException {
        
        WTChangeDirective result = null;
       
        QuerySpec qs = new QuerySpec(WTChangeDirective.class);
        
        // Matches the directive number exactly. When several rows match, the first returned row is
        // used.
        qs.appendWhere(new SearchCondition(WTChangeDirective.class, "number" , "=", cinNumber, false));

        QueryResult qr = null;
        
        /*
         * Exceptions not caught here. Strict approach.
         */
        qr = PersistenceHelper.manager.find(qs);
        
        if (qr.size() > 0) {
            result = (WTChangeDirective) qr.nextElement();
        } else {
            // A missing directive is an error and not a null result, so callers can use the return
            // value directly.
            throw new WTException("Windchill CIN " + cinNumber + " not found in DB");
        }
        
        return result;
        
    } // findWtCIN

    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getAATLight(com.ptc.core.meta.common.TypeIdentifier)
     */
    public AATLight getAATLight(TypeIdentifier wtCinTypeId) throws WTException {
        
        EffectivityEngineDelegateFactory delegateFactory = new EffectivityEngineDelegateFactory();
        
        return delegateFactory.getAATLightDelegate().getAATLight(wtCinTypeId);
        
    } // getAATLight
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getSetOfCIN(wt.part.WTPartMaster)
     */
    public Vector getSetOfCIN(WTPartMaster targetCI) throws WTException {
        // Validate params
        if (targetCI == null) throw new NullPointerException();
        
        if (logger.isDebugEnabled()) logger.debug("Querying for change directives associated to configuration item " + targetCI.getIdentity());
        
        QueryResult changeDirectiveQR = getChangeService().getDirectivesImpactedBy(targetCI);
        
        Vector changeDirectivesVector = new Vector();
        
        while (changeDirectiveQR.hasMoreElements()) {
            changeDirectivesVector.add((WTChangeDirective)changeDirectiveQR.nextElement());
        }

        assert (changeDirectivesVector != null);
        
        return changeDirectivesVector;
    } // getSetOfCIN
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getSetOfReq(wt.part.WTPartMaster)
     */
    public Hashtable getSetOfReq(WTPartMaster targetCI) throws WTException {
        
        QueryResult changeActionQR = getChangeService().getActionsAddressedBy(targetCI);
        Hashtable changeActionHash = new Hashtable();

        while (changeActionQR.hasMoreElements()) {
            ChangeAction anAction = (ChangeAction)changeActionQR.nextElement();
            // Keys are change action numbers. Two actions with the same number keep only the last
            // one returned.
            changeActionHash.put(anAction.getNumber(), anAction);
        }
        
        return changeActionHash;
        
    } // getSetOfReq

    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#readConfiguration(wt.part.WTPartMaster)
     */
    public EffectivityConfiguration readConfiguration(WTPartMaster targetCI) throws WTException {

        if (logger.isDebugEnabled()) logger.debug("Querying for effectivity configuration associated to configuration item " + targetCI.getIdentity() + ".");
        
        QueryResult qr = getPersistenceManager().navigate(targetCI,"effConfigHolder", CIEffConfigHolderLink.class);
        
        EffectivityConfiguration result = null;
        
        if (qr.size() > 0) { // Old effectivity configuration exists. Load it.
            
            if (logger.isTraceEnabled()) logger.trace("An effectivity configuration for configuration item " + targetCI.getIdentity() + " exists; reading it now.");
            
            EffectivityConfigurationHolder holder = (EffectivityConfigurationHolder)qr.nextElement();
            
            // The configuration is read from direct storage only when XML storage is off. With XML
            // storage on, this method always returns null.
            if (!xmlStorage) {
                if (logger.isTraceEnabled()) logger.trace("Attempting to read effectivity configuration associated to configuration item " + targetCI.getIdentity() + " from direct storage.");
                
                result = holder.getConfigForRequirement();
                
                if (logger.isTraceEnabled()) logger.trace("Effectivity configuration associated to configuration item " + targetCI.getIdentity() + " successfully loaded from direct storage and is:\n" + result);
                
            }
        }
        
        if (result != null && logger.isDebugEnabled()) logger.debug("Effectivity configuration associated to configuration item " + targetCI.getIdentity() + " successfully loaded.");
        
        return result;
    } // readConfiguration

    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#saveConfiguration(wt.part.WTPartMaster, wt.effectivity.engine.EffectivityConfiguration)
     */
    public void saveConfiguration(WTPartMaster targetCI, EffectivityConfiguration targetConfiguration) throws WTException {

        if (logger.isDebugEnabled()) {
            logger.debug("Storing effectivity configuration associated to configuration item " + targetCI.getIdentity() + ".");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Effectivity configuration associated to configuration item " + targetCI.getIdentity() + " being stored is:\n" + targetConfiguration);
        }
        
        try {
            QueryResult qr = getPersistenceManager().navigate(targetCI,"effConfigHolder", CIEffConfigHolderLink.class);
            EffectivityConfigurationHolder holder = null;
            if (qr.size() > 0) { // This is an update
                if (logger.isTraceEnabled()) {
                    logger.trace("Existing effectivity configuration associated to configuration item " + targetCI.getIdentity() + " found; updating it.");
                }
                
                holder = (EffectivityConfigurationHolder)qr.nextElement();
                
            } else { // This is an insert
                if (logger.isTraceEnabled()) {
                    logger.trace("No effectivity configuration was found associated to configuration item " + targetCI.getIdentity() + "; creating a new instance.");
                }
                
                // In XML mode the holder is created empty. In direct mode it is created holding
                // the configuration.
                if(xmlStorage){
                    holder = EffectivityConfigurationHolder.newEffectivityConfigurationHolder();
                }else{
                    holder = EffectivityConfigurationHolder.newEffectivityConfigurationHolder(targetConfiguration);
                }
                
                holder = (EffectivityConfigurationHolder)getPersistenceManager().save(holder);
                CIEffConfigHolderLink link = CIEffConfigHolderLink.newCIEffConfigHolderLink(targetCI, holder);
                link = (CIEffConfigHolderLink)getPersistenceManager().save(link);
            }
            
            // In direct mode the configuration is set and saved again even on insert, so the
            // update and insert paths end in the same state.
            if (!xmlStorage) {
                holder.setConfigForRequirement(targetConfiguration);
                holder = (EffectivityConfigurationHolder)getPersistenceManager().save(holder);
            }
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } catch (Exception e) {
            throw new WTException(e);
        }
    } // saveConfiguration

    /**
     * @return PersistenceManager
     */
    private PersistenceManager getPersistenceManager() {
        // Singleton instance
        if (persistenceService == null) {
            persistenceService = PersistenceHelper.manager;
        }
        return persistenceService;
    }

    /**
     * Setter required for unit testing purposes.
     * 
     * @param pService
     */
    void setPersistenceManager(PersistenceManager pService) {
        persistenceService = pService;
    }

    /**
     * @see wt.effectivity.engine.EffectivityEngineService#storeWtRequirements(wt.part.WTPartMaster, wt.effectivity.engine.EffectivityConfiguration)
     */
    public void storeWtRequirements(WTPartMaster targetCI, EffectivityConfiguration targetConfig) throws WTException {

        Hashtable storedWtReqs = getSetOfReq(targetCI);
        // Starts by assuming every stored requirement is obsolete. Requirements that are still in
        // the tree are taken out of this set in the loop, and whatever is left is deleted at the
        // end.
        HashSet wtReqToBeDeleted = new HashSet(storedWtReqs.values());
        
        Requirement req;
        
        String reqName;
        
        /*
         * Traverse the tree 
         */
        DefaultMutableTreeNode root = targetConfig.getRequirementTree();
        // Preorder order guarantees that a parent requirement is handled, and put into
        // storedWtReqs, before its children look it up as their old action.
        Enumeration requirementTreeEnum = root.preorderEnumeration();
        
        while (requirementTreeEnum.hasMoreElements()) {
            
            DefaultMutableTreeNode aTreeNode = (DefaultMutableTreeNode)requirementTreeEnum.nextElement();
            Object aUserObject = aTreeNode.getUserObject();
            
            if (Requirement.class.isAssignableFrom(aUserObject.getClass())) {
                req = (Requirement)aUserObject;
                
                // Each requirement's master CIN must exist in the database. findWtCIN throws
                // otherwise, which aborts the whole store.
                WTChangeDirective storedExistingWtCin = findWtCIN(req.getMasterCin().getName());
                
                try {
                    reqName = req.getName();
                    
                    ChangeAction existingWtReq = (ChangeAction) storedWtReqs.get(reqName);
                    ChangeAction theChangeAction;
                    
                    // Only new requirements get linked to a parent. Existing ones keep their
                    // stored parent and only have their owning directive refreshed.
                    if (existingWtReq == null) {
                        ChangeAction newWtReq = createWtRequirement(targetCI, req);
                        
                        // Hashtable entry needs to be put immediately since
                        // it's a different Object in the DB.
                        storedWtReqs.put(reqName, newWtReq);
                        
                        // Associate the requirement to the cin
                        newWtReq.setOwningChangeDirective(storedExistingWtCin);
                        
                        // Associate the requirements to each other
                        DefaultMutableTreeNode theParent = (DefaultMutableTreeNode) aTreeNode.getParent();

                        if (theParent != null) {
                            Object theParentNode = theParent.getUserObject();
                            if (Requirement.class.isAssignableFrom(theParentNode.getClass())) {
                                Requirement parentReq = (Requirement)theParentNode;
                                String reqParentName = parentReq.getName();

                                ChangeAction existingParentWtReq = (ChangeAction)storedWtReqs.get(reqParentName);
                                newWtReq.setOldAction(existingParentWtReq);
                            }
                        }
                        theChangeAction = (ChangeAction)PersistenceHelper.manager.save(newWtReq);
                    } else {
                        // Remove the wt requirement from the list of wt requirements to be deleted
                        wtReqToBeDeleted.remove(existingWtReq);
                        existingWtReq.setOwningChangeDirective(storedExistingWtCin);
                        theChangeAction = (ChangeAction)PersistenceHelper.manager.save(existingWtReq);
                    }
                    
                    // Set effectivity on wt requirement from the requirement
                    setEffectivityOnWtReqFromRequirement(theChangeAction,req);
                    
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
            }
        }
        
        // Delete the wtrequirements that are not part of the configuration
        WTSet changeActionSetToBeDeleted = new WTHashSet();
        for (Iterator setIter = wtReqToBeDeleted.iterator(); setIter.hasNext(); ) {
            ChangeAction tmpAct = (ChangeAction)setIter.next();
            changeActionSetToBeDeleted.add(tmpAct);
        }
        // Requirements that are no longer in the tree are deleted in one batch. An empty set
        // results in an empty delete.
        PersistenceHelper.manager.delete(changeActionSetToBeDeleted);
    } // storeWtRequirements
    
    /**
     * @param aDesignSolution Design solution that was just created, uploaded or
     * checked in.
     * @param aThisRealAddress Change action addressed by the design solution.
     * @throws WTException 
     */
    public void fulfillChangeAction(WTPart aDesignSolution, ChangeAction aThisRealAddress) throws WTException {
        fulfillChangeAction((WTPartMaster)aDesignSolution.getMaster(), aThisRealAddress);       
    } // end method fulfillChangeAction
    
    /**
     * @param aMaster Master object of the design solution solving changeAction.
     * @param changeAction Change action addressed by the design solution.
     * @throws WTException 
     */
    public void fulfillChangeAction(WTPartMaster aMaster, ChangeAction changeAction) throws WTException {
        Transaction aTx = new Transaction();
        try {
            aTx.start();
            
            WTPartMaster preBuiltPartMaster  = changeAction.getAddressedPartMaster();
        
            // Before computing the effectivity, check whether there is any
            // checked out version of the CI
            WTPart thePart = null;
            QueryResult change2Result = VersionControlHelper.service.allVersionsOf(preBuiltPartMaster);
        
            while (change2Result.hasMoreElements()) {
                thePart = (WTPart) change2Result.nextElement();
                // Any checked-out version of the CI blocks fulfilment. This check runs inside the
                // transaction, so the rollback in finally undoes nothing yet.
                if (WorkInProgressHelper.isCheckedOut(thePart)) {
                    Object[] modificationArgs = {changeAction.getNumber(), preBuiltPartMaster.getNumber()};
                    throw new WTException(WTMessage.getLocalizedMessage(RESOURCE,engineResource.FULFILL_CI_CHECKED_OUT, modificationArgs));
                }
            }
            
            // Reset the existing candidate links to prevent multiple candidates from being used to trigger the state change
            ChangeActionHelper.service.setCandidateLinksIntent(changeAction, null, ChangeActionIntent.CANDIDATE);
            
            // An existing candidate link for this master is reused and promoted. A new link is
            // created only when none exists.
            QueryResult qr = ChangeActionHelper.service.getCandidateLinks(changeAction, aMaster, null);
            if (qr.hasMoreElements()) {
                ChangeActionCandidates candidateLink = (ChangeActionCandidates)qr.nextElement();
                ChangeActionHelper.service.setCandidateLinkIntent(candidateLink, ChangeActionIntent.FULFILL);
            } else {
                ChangeActionHelper.service.createCandidateLink(changeAction, aMaster, ChangeActionIntent.FULFILL);
            }
            
            // Mark the change action as solved
            if (logger.isDebugEnabled()) logger.debug("Solving change action " + changeAction.getNumber() + " with design solution " + aMaster.getIdentity() + ".");
            changeAction.setActionState(ActionState.SOLVED);
            changeAction = (ChangeAction)ChangeHelper2.service.saveChangeAction(changeAction);
            
            // Propagate effectivity to the usage links of the CI
            propagateEffectivityToUsageLinks(preBuiltPartMaster);
            
            aTx.commit();
            aTx = null;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (aTx != null) {
                aTx.rollback();
            }
        }
    } // end method fulfillChangeAction
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getCalculatedEffectivityRange(wt.eff.CalculatedEffRecordable)
     */
    public String getCalculatedEffectivityRange(CalculatedEffRecordable recordable) throws WTException {
    	
        String range = null;
        
        EffGroup group = getCalculatedEffectivityGroup(recordable);
        if (group != null) {
            range = group.getRange();
        }
        
        return range;
        
    } // end method getCalculatedEffectivityRange
    
    /**
     * @see wt.effectivity.engine.EffectivityEngineService#updateCalculatedEffectivity(wt.eff.CalculatedEffRecordable, wt.eff.EffContext, java.lang.String)
     */
    public CalculatedEffRecordable updateCalculatedEffectivity(
            CalculatedEffRecordable recordable, EffContext context, String range)
            throws WTPropertyVetoException, WTException {

        // Validate arguments.
        if (recordable == null) {
            throw new NullPointerException();
        }

        // A null, empty or blank range means "remove the calculated effectivity for this context".
        boolean removeContext = range == null || range.trim().equals("");
        
        boolean validRange = true;
        
        // Don't validate in case of removing an effectivity
        if (!removeContext) {
            validRange = EffUtil.isValidRange(range);
        }
        
        if (!validRange) {
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, engineResource.INVALID_RANGE, new String[]{range}));
        }
        
        // The object populated is a copy of the user-provided object.
        recordable = (CalculatedEffRecordable) EffGroupAssistant.populateEffVector(recordable);
        if (recordable.getEffVector() == null) {
           recordable.setEffVector(new Vector());
        }

        EffGroup localizedGroup = null;
        // Used to hold onto the index of the effGroup when removing it from
        // the effVector when the removeContext flag is set to true.
        int killIndex = -1;

        for (int i = 0; i < recordable.getEffVector().size(); i ++) {

            EffGroup contextGroup = (EffGroup)recordable.getEffVector().get(i);
            // Finds the group that is both a calculated MSN type and bound to the same context.
            // Groups of other types or contexts are left untouched.
            if (isCalculatedEffGroup(contextGroup, context)) {
                localizedGroup = contextGroup;
                killIndex = i;
                break;
            }
        }
      
        // Synchronize 
        if (localizedGroup == null && !removeContext) {
            // Create new group
            localizedGroup =
                new EffGroup(EffHelper.getWTReference(recordable),
                        EffHelper.getWTReference(context),
                        CalculatedMSNEffectivity.class, range);

            localizedGroup.setTarget(recordable);
            assert PersistenceHelper.isEquivalent(localizedGroup.getTarget(),
                    recordable);
        } else if (localizedGroup != null && !removeContext) {
            // Update existing group
            localizedGroup.setRange(range);
            
        } else if (localizedGroup != null && removeContext) {
            // Remove existing group
            // killIndex is the index within this.getEffVector()
            assert (recordable.getEffVector() != null);
            assert (killIndex >= 0 && killIndex < recordable.getEffVector().size()); 
            recordable.getEffVector().remove(killIndex);
        }
        
        // Writes the edited vector back. This is how the create, update and remove decided above
        // reach the database.
        recordable = (CalculatedEffRecordable) EffGroupAssistant.replaceEffVector(recordable);
        
        return recordable;
        
    } // updateCalculatedEffectivity

    
    public void propagateEffectivityToUsageLinks(WTPartMaster targetMaster) throws WTException {
        if (targetMaster == null)
            throw new NullPointerException();
        
        if (logger.isDebugEnabled()) logger.debug("Propagating effectivity to usage links for configuration item " + targetMaster.getIdentity());
        
        // Load the effectivity configuration for the CI
        EffectivityConfiguration storedConfiguration = readConfiguration(targetMaster);

        // Propagation needs a stored configuration. calculateConfiguration must have run for this
        // CI first, otherwise this throws.
        if (storedConfiguration == null) {
            throw new IllegalStateException();
        }
        
        // Iterate over the requirements
        HashMap mapping = storedConfiguration.getSetOfRequirementNodes();
    
        // Get the change actions from the DB
        QueryResult queryResult = getChangeActionsAndDesignSolutions(targetMaster);
        
        // Just to be sure ...
        if (logger.isDebugEnabled()) {
            // The counts are compared only when debug logging is on. A mismatch is only logged and
            // never stops propagation.
            boolean USE_ASSERT = (queryResult!= null) && (mapping!=null)
                   && (queryResult.size() == mapping.size());
            if (USE_ASSERT) {
                logger.debug("Size of change action query and change actions stored in effectivity configuration match (" + String.valueOf(queryResult.size()) + ").");
            } else {
                logger.warn("Size of change action query and change actions stored in effectivity configuration do not match (" + String.valueOf(queryResult.size()) + " <> " + mapping.size() + ").");
            }
        }
            
        // Update the Requirements tree with the latest ChangeActions from Windchill
        // return a Hashtable of Effectivity on every Usage Link
        Hashtable linkToChangeRequirement = null;
        
        try {
            // The order matters. Requirement statuses must be refreshed first, because the warning
            // calculation in the next step reads them.
            linkToChangeRequirement = updateJavaReqTree(queryResult, mapping, targetMaster);
            
            // Calculate MSN Effectivity on Usage Links
            calculateMSNEffectivityForUsageLinks(linkToChangeRequirement, mapping);
            
            // Update the usage links with no change action
            updateEffOnUsageLinksWithNoChangeAction(targetMaster);
        
            // Update the effectivity configuration in the DB
            storedConfiguration.setSetOfRequirementNodes(mapping);
            // Saves the configuration again so that the requirement statuses just refreshed are
            // persisted.
            saveConfiguration(targetMaster, storedConfiguration);
            
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
        if (logger.isDebugEnabled()) logger.debug("Propagation of effectivity to usage links for configuration item " + targetMaster.getIdentity() + " complete.");
        
    } // propagateEffectivityToUsageLinks
    
   

    /*
     * (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getRollupForDesignSolution(wt.part.WTPart)
     */
    public EffectivityRollupInfo getRollupForDesignSolution(WTPart designSolution) throws WTException {
        return getRollupForDesignSolution(designSolution, false);
    }

    /*
     * (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getRollupForDesignSolution(wt.part.WTPart,
     * boolean)
     */
    public EffectivityRollupInfo getRollupForDesignSolution(WTPart designSolution, boolean returnLinkPartMasterInMap)
            throws WTException {

        if (designSolution == null) {
            throw new NullPointerException();
        }

        // Get Configuration Items Solved by this Design Solution
        CIDSDelegate delegate = (new Change2DelegateFactory()).getCIDSDelegate();

        assert delegate != null;

        Set dsciInfoSet = delegate.getDSCIInfoForDS(designSolution);

        assert dsciInfoSet != null;

        // Return an empty EffectivityRollupInfo object if no Configuration
        // Items are solved by this Design Solution.
        if (dsciInfoSet.isEmpty()) {
            return new EffectivityRollupInfo();
        }
        
        // Get calculated effectivity values for all EffRecordables.
        Set effRecordableSet = new HashSet(dsciInfoSet.size());
        Iterator dsciInfoIter = dsciInfoSet.iterator();
        while (dsciInfoIter.hasNext()) {
            effRecordableSet.add(((DSCIInfo) dsciInfoIter.next())
                    .getEffectivityLink());
        }

        Map effRecordableMap;
        try {
            effRecordableMap = getCalculatedEffectivity(effRecordableSet);
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }

        // Get the effectivity prefix for this part's type.
        TypeIdentifier designSolutionTypeIdentifier = getTypeIdentifier(designSolution);
        String prefix = getEffectivityTypePrefix(designSolutionTypeIdentifier);

        assert prefix != null;

        EffectivityRollupInfo rollupInfo = new EffectivityRollupInfo();
        try {
            // Rollups from this method always include warning effectivity, so the flag is set
            // before any map is filled.
            rollupInfo.setIsWarningEffectivityIncluded(true);
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }

        Effectivity rollupEffectivity = new Effectivity();
        Effectivity warningRollupEffectivity = new Effectivity();
        dsciInfoIter = dsciInfoSet.iterator();
        while (dsciInfoIter.hasNext()) {
            DSCIInfo dsciInfo = (DSCIInfo) dsciInfoIter.next();
            Effectivity dsciEffectivity = (Effectivity) effRecordableMap
                    .get(dsciInfo.getEffectivityLink());
            assert dsciEffectivity != null;

            String dsciDisplayEffectivity = dsciEffectivity.getRange();

            rollupEffectivity = EffUtil.union(rollupEffectivity, dsciEffectivity);
            Object key;

            // The boolean picks the key set. When true, entries are keyed by the DSCIInfo. When
            // false, they are keyed by the usage-link part, or by the CI part when there is no
            // link, so two DSCIInfos sharing that part overwrite each other.
            if (returnLinkPartMasterInMap) {
                key = dsciInfo;
                rollupInfo.getEffectivityMapWithLinkInfo().put(dsciInfo,
                        prependEffectivityTypePrefix(prefix, dsciDisplayEffectivity));
            } else {
                // Check for Usage link
                key = (dsciInfo.getLinkObject() != null) ? (Object)dsciInfo.getLinkObject()
                        : (Object)dsciInfo.getConfigurationItem();
                rollupInfo.getEffectivityMap().put((WTPart)key,
                    prependEffectivityTypePrefix(prefix, dsciDisplayEffectivity));
            }

            // Calculate the warning effectivity for this DSCIInfo.
            Effectivity warningEffectivity;
            // Without a link object, the design solution itself is the building block for the
            // warning. Otherwise the linked part is used.
            if (dsciInfo.getLinkObject() == null) {
                warningEffectivity = getWarningEffectivity(
                        dsciInfo.getConfigurationItem(), designSolution);
            } else {
                warningEffectivity = getWarningEffectivity(
                        dsciInfo.getConfigurationItem(), dsciInfo
                                .getLinkObject());
            }

            assert !rollupInfo.getWarningEffectivityMap().containsKey(key);

            dsciDisplayEffectivity = warningEffectivity.getRange();
            // A null warning range is shown as an empty string, so the warning maps always hold
            // non-null values.
            dsciDisplayEffectivity = (dsciDisplayEffectivity == null) ? ""
                    : dsciDisplayEffectivity;

            if (returnLinkPartMasterInMap) {
                rollupInfo.getWarningEffectivityMapWithLinkInfo().put((DSCIInfo)key,
                        prependEffectivityTypePrefix(prefix, dsciDisplayEffectivity));
            } else {
                rollupInfo.getWarningEffectivityMap().put((WTPart) key,
                        prependEffectivityTypePrefix(prefix, dsciDisplayEffectivity));
            }

            warningRollupEffectivity = EffUtil.union(warningRollupEffectivity, warningEffectivity);
        }

        try {
            rollupInfo.setEffectivityRollup(prependEffectivityTypePrefix(prefix, (rollupEffectivity.getRange() == null)
                    ? "" : rollupEffectivity.getRange()));
            rollupInfo.setWarningEffectivityRollup(prependEffectivityTypePrefix(prefix,
                    (warningRollupEffectivity.getRange() == null) ? "" : warningRollupEffectivity
                            .getRange()));
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
        return rollupInfo;
    }
    
    /**
     * Finds the first usage link from the given part to the given master.
     * 
     * @param targetPart
     * @param solutionMaster
     * @return the usage link, or null if there is none
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    private WTPartUsageLink getWTPartUsageLink(WTPart targetPart, WTPartMaster solutionMaster)
            throws WTPropertyVetoException, WTException {
        
        WTPartUsageLink targetLink = null;

        // Run a query to get all the links
        QuerySpec qs = new QuerySpec();
        int linkSearchIdx = qs.addClassList(WTPartUsageLink.class, true);
        SearchCondition ocondb = new SearchCondition(WTPartUsageLink.class, "roleBObjectRef.key.id",
                "=", solutionMaster.getPersistInfo().getObjectIdentifier()
                        .getId());
        qs.appendWhere(ocondb, new int[] { linkSearchIdx });
        qs.appendAnd();
        ocondb = new SearchCondition(WTPartUsageLink.class, "roleAObjectRef.key.id",
                "=", targetPart.getPersistInfo().getObjectIdentifier().getId());
        qs.appendWhere(ocondb, new int[] { linkSearchIdx });
        qs.setQuerySet(false);
        // Only the first usage link from the part to the master is returned, even when several
        // exist.
        QueryResult links = PersistenceHelper.manager.find((StatementSpec)qs);
        if (links.hasMoreElements()) {
            // This is the link we're looking for
            targetLink = (WTPartUsageLink)links.nextElement();
        }
        return targetLink;
    }
    
    public Map<CIDSInfo, String> getBreakdownForConfigurationItem(
            WTPart configurationItemVersion) throws WTException {
        
        if (configurationItemVersion == null) {
            throw new NullPointerException();
        }
        
        CIDSDelegate delegate = (new Change2DelegateFactory()).getCIDSDelegate();
        
        assert delegate != null; 
        
        Set cidsInfoSet = delegate.getCIDSInfoForCI(configurationItemVersion);
        
        // Return an empty map if this configuration item is not solved by any
        // Design solutions.
        if (cidsInfoSet.isEmpty()) {
            // A CI with no design solutions returns an empty, modifiable map.
            return new HashMap<CIDSInfo, String>();
        }
        
        // Get calculated effectivity values for all CIDSInfo effectivity links.
        Set effRecordableSet = new HashSet(cidsInfoSet.size());
        Iterator cidsInfoIter = cidsInfoSet.iterator();
        while (cidsInfoIter.hasNext()) {
            effRecordableSet.add(((CIDSInfo)cidsInfoIter.next()).getEffectivityLink());
        }
        Map effRecordableMap;
        try {
            effRecordableMap = getCalculatedEffectivity(effRecordableSet);
        } catch (WTPropertyVetoException e) {
            throw new WTRuntimeException(e);
        }
        
        // Get the effectivity prefix for this part's type.
        TypeIdentifier ciTypeIdentifier = getTypeIdentifier(configurationItemVersion);
        String prefix = getEffectivityTypePrefix(ciTypeIdentifier);

        assert prefix != null;

        Map effectivityMap = new HashMap();
        cidsInfoIter = cidsInfoSet.iterator();
        while (cidsInfoIter.hasNext()) {
            CIDSInfo cidsInfo = (CIDSInfo) cidsInfoIter.next();
            Effectivity cidsEffectivity = (Effectivity) effRecordableMap
                    .get(cidsInfo.getEffectivityLink());

            assert cidsEffectivity != null; 
            assert !effectivityMap.containsKey(cidsInfo);

            String cidsDisplayEffectivity = cidsEffectivity.getRange();
            // A null range is shown as an empty string before the prefix is applied, so the prefix
            // is never added to it.
            if (cidsDisplayEffectivity == null) {
                cidsDisplayEffectivity = "";
            }

            effectivityMap.put(cidsInfo, prependEffectivityTypePrefix(prefix, cidsDisplayEffectivity));                    
            
        }
        
        assert effectivityMap != null;
        
        return effectivityMap;        
    }
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#undoFulfillChangeAction(wt.change2.ChangeAction)
     */
    public void undoFulfillChangeAction(ChangeAction aThisRealAddress)
            throws WTException {
        
        WTPartMaster preBuiltPartMaster  = aThisRealAddress.getAddressedPartMaster();
        
        // Before computing the effectivity, check whether there is any
        // checked out version of the CI
        QueryResult change2Result = VersionControlHelper.service.allVersionsOf(preBuiltPartMaster);
    
        while (change2Result.hasMoreElements()) {
            Workable theWorkable = (Workable)change2Result.nextElement();
            // The checked-out test runs before the transaction starts, so a refusal leaves nothing
            // to roll back.
            if (WorkInProgressHelper.isCheckedOut(theWorkable)) {
                Object[] modificationArgs = {aThisRealAddress.getNumber(), preBuiltPartMaster.getNumber()};
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, engineResource.UNDO_CI_CHECKED_OUT, modificationArgs));
            }
        }
                
        Transaction aTx = getTransaction();
    
        aTx.start();
    
        try {
            // Unlink the design solution from the change action
            ChangeActionHelper.service.setCandidateLinksIntent(aThisRealAddress, null, ChangeActionIntent.CANDIDATE);
            
            // Reset the change action state
            aThisRealAddress.setActionState(ActionState.TOBESTUDIED);
            aThisRealAddress = (ChangeAction)ChangeHelper2.service.saveChangeAction(aThisRealAddress);
            
            // Propagate effectivity to the usage links of the CI
            propagateEffectivityToUsageLinks(preBuiltPartMaster);
    
            // If everything successful, commit.
            aTx.commit();
            aTx = null;
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (aTx != null) { // if exception was thrown
                aTx.rollback();
            }
        }
    } // undoFulfillChangeAction
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#generateChangeActionsForAllCIs()
     */
    public void generateChangeActionsForAllCIs() throws WTException {
        
        CalculateAllCIsDelegate delegate = (new EffectivityEngineDelegateFactory()).getCalculateAllCIsDelegate();
        
        List partMasters = delegate.getAllCIsToBeCalculated();
        
        if (logger.isDebugEnabled()) {
            logger.debug("partMasters size = " + partMasters.size());
        }
        
        for(Iterator iter = partMasters.iterator(); iter.hasNext(); ){
            
            WTPartMaster partMaster = (WTPartMaster)iter.next();
            
            calculateConfiguration(partMaster);
        }
       
    } // end method generateChangeActionsForAllCIs
    
   /**
     * Obtain the calculated effectivity for the given recordable for the
     * context of the current user.
     * 
     * @param recordable
     *            Object whose display effectivity within the context of the
     *            current user is desired.
     * @return Display String
     * @throws WTException
     */
    public String getCalculatedEffectivityDisplay(CalculatedEffRecordable recordable)
            throws WTException {
        String displayString = "";
        String range = "";
        String prefix = "";

        if (recordable != null) {
            prefix = getEffectivityTypePrefix(recordable);
            range = getCalculatedEffectivityRange(recordable);
            if (range != null && !range.equals("")) {
                if (!"".equals(prefix)) {
                    displayString = prefix + " " + range;
                } else {
                    displayString = range;
                }

            }
        }
        return displayString;
    }

   /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getCalculatedEffectivity(java.util.Set)
     */
    public Map<EffRecordable, Effectivity> getCalculatedEffectivity(
            Set<EffRecordable> recordables) throws WTException,
            WTPropertyVetoException {
        
        if (recordables == null) {
            // A null input returns the shared immutable empty map, so callers must not modify the
            // result.
            return Collections.EMPTY_MAP;
        }
        
        Map map = new HashMap(recordables.size());
        // The set is wrapped in a WTHashSet so that populateEffVector can fill the eff vectors of
        // all recordables in one batch call, not one call per object.
        WTHashSet recordableSet = new WTHashSet(recordables);
        EffGroupAssistant.populateEffVector(recordableSet);
        // Iterates the persistables, resolving the references held by the WTHashSet. The resolved
        // objects carry the populated eff vectors, and those objects are used as map keys.
        Iterator recordableIter = recordableSet.persistableIterator(EffRecordable.class, true);
        while (recordableIter.hasNext()) {
            EffRecordable effRecordable = (EffRecordable)recordableIter.next();
            map.put(effRecordable, getCalculatedEffectivity(effRecordable.getEffVector()));
        }
        
        assert map != null;
        
        return map;
    }
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getRollupForLowerLevelPart(wt.part.WTPart)
     */
    public EffectivityRollupInfo getRollupForLowerLevelPart(WTPart lowerLevelPart) throws WTException {

        if (lowerLevelPart == null) {
            throw new NullPointerException();
        }

        // Get the effectivity prefix for this part's type.
        TypeIdentifier lowerLevelPartTypeIdentifier = getTypeIdentifier(lowerLevelPart);
        String prefix = getEffectivityTypePrefix(lowerLevelPartTypeIdentifier);

        assert prefix != null;

        EffectivityRollupInfo rollupInfo = new EffectivityRollupInfo();
        List dsParts;
        try {
            dsParts = getAllDSsForLowerLevelPart(lowerLevelPart);

            if (dsParts.isEmpty()) {
                return rollupInfo;
            }

            Effectivity rollupEffectivity = new Effectivity();
            Iterator dsIter = dsParts.iterator();
            // Each design solution's display rollup carries the type prefix. The prefix is
            // stripped before union, and the prefix for the lower-level part is applied once to
            // the total.
            while (dsIter.hasNext()) {
                WTPart dsPart = (WTPart) dsIter.next();
                String displayEffectivity = getRollupForDesignSolution(dsPart).getEffectivityRollup();
                displayEffectivity = (displayEffectivity == null) ? "" : displayEffectivity;
                rollupInfo.getEffectivityMap().put(dsPart, displayEffectivity);
                // The whole rollup depends on this round trip between display text and range: the
                // design solution rollup is prefixed text, and getRangeFromDisplayRange turns it
                // back into a range that can be unioned.
                Effectivity dsEffectivity = new Effectivity(getRangeFromDisplayRange(displayEffectivity));
                rollupEffectivity = EffUtil.union(rollupEffectivity, dsEffectivity);
            }
            rollupInfo.setEffectivityRollup(prependEffectivityTypePrefix(prefix, (rollupEffectivity.getRange() == null)
                    ? "" : rollupEffectivity.getRange()));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }

        return rollupInfo;
    }
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#writeEffectivityLog(wt.part.WTPartMaster, wt.effectivity.engine.EffectivityConfiguration, wt.effectivity.engine.AATLight)
     */
    public void writeEffectivityLog(WTPartMaster targetCI, EffectivityConfiguration targetConfig, AATLight currentAATLight) throws WTException {

        QueryResult qr = PersistenceHelper.manager.navigate(targetCI,"effConfigHolder", CIEffConfigHolderLink.class);
        
        if(qr.size()>0){
            EffectivityConfigurationHolder holder = (EffectivityConfigurationHolder)qr.nextElement();
            
            try {
                TransformConfigurationLogElements tclObj = getTransformConfigurationLogElements();
                
                // Transform to XML
                Document doc = tclObj.createConfigLogDocument(targetConfig);
               
                
                // Export System ChangeDirectives to XML Log files.
                ConfigurationLogReadAndWriteHelper configurationLogReadAndWriteHelper = new ConfigurationLogReadAndWriteHelper(tclObj);
                ArrayList cinList = new ArrayList();
                cinList.addAll(targetConfig.getListOfCin());
                // The directives are added to the same document under a "ChangeDirectives"
                // element, which getEffectivityLog later copies into each step.
                Element cinElement  = configurationLogReadAndWriteHelper.addXMLRepresentation((List)cinList,"ChangeDirectives",currentAATLight);
                doc.getRootElement().add(cinElement.detach());
                
                // The file name carries the step count, for example "Step-3.xml".
                // getEffectivityLog picks files by the "Step-" prefix and orders them by step
                // number.
                String fileName = "Step-"+targetConfig.getLogCount()+".xml";
                
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                XMLWriter writer = new XMLWriter(os);
                writer.write(doc);
                writer.close();
                setContent(holder,os.toString(),fileName);
               
            } catch (Exception e) {
                throw new WTException(e); 
            }
        }
        
    }
    
    /* (non-Javadoc)
     * @see wt.effectivity.engine.EffectivityEngineService#getEffectivityLog(wt.part.WTPartMaster)
     */
    public Document getEffectivityLog(WTPartMaster targetCI) throws WTException {

        Document doc = null;
        InputStream is = null;
        Element stepElem = null;
        try {
            QueryResult qr = PersistenceHelper.manager.navigate(targetCI,"effConfigHolder", CIEffConfigHolderLink.class);
            if(qr.size()>0){
                EffectivityConfigurationHolder holder = 
                    (EffectivityConfigurationHolder)qr.nextElement();
                ContentHolder contentHolder = ContentHelper.service.getContents(holder);
                ApplicationData aData = null;
                Vector ietmList = ContentHelper.getContentList(contentHolder);
                Collections.sort(ietmList, new StepNumberComparator());
                if(ietmList!=null){
                    doc = DocumentHelper.createDocument();
                    Element root = doc.addElement("ROOT");
                    Element cinElem = root.addElement("CIName");
                    cinElem.addText(targetCI.getName());
                    for(int j=0;j<ietmList.size();j++){
                        aData =(ApplicationData)ietmList.elementAt(j);
                        String fileName = aData.getFileName();
                        if(fileName.startsWith("Step-")){
                            is = ContentServerHelper.service.findContentStream(aData);
                            if(is!=null){
                                Document stepDoc;
                                try {
                                    SAXReader xmlReader = new SAXReader();
                                    // Do not resolve external entities or external DTDs
                                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                                    stepDoc = xmlReader.read(is);
                                } finally {
                                    is.close();
                                }
                                Element tmpElem = stepDoc.getRootElement();
                                stepElem = root.addElement("STEP");
                                stepElem.addAttribute("id", fileName);
                                
                                for (Iterator i = tmpElem.elementIterator(); i.hasNext(); ) {
                                    Element elem = (Element) i.next();
                                    String name = elem.getName();
                                    // Only the directives and the generation date are kept from
                                    // each step in the combined document.
                                    if("ChangeDirectives".equals(name) || "LogGenerationDate".equals(name)){
                                        stepElem.add(elem.detach());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
           throw new WTException(e);
        }
        return doc;
    }


   
    /*
     * (non-Javadoc)
     * @see wt.services.StandardManager#performStartupProcess()
     */
    protected void performStartupProcess() throws ManagerException {

        /*
         * Listener for PersistenceManagerEvent.INSERT. This is to handle the
         * case of when an EffectivityCalculationStatus on a new CI is set to
         * NOT_CALC by inserting an CalculatedMSNEffectivity record.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException {

                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTCollection col = (WTCollection) event.getEventTarget();
                // Keeps only CalculatedMSNEffectivity records, resolved, in a set with a load
                // factor of 1. Events that carry no such record skip the status update entirely.
                WTCollection effCol = new WTHashSet(col.subCollection(
                        CalculatedMSNEffectivity.class, true), 1);
                // Only notify if there is at least one relevant effectivity
                // record.
                if (!effCol.isEmpty()) {
                    updateCICalculationStatusCausedByEffectivity(effCol);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("INSERT"));

        /*
         * Listener for PersistenceManagerEvent.UPDATE. Same handling as
         * PersistenceManagerEvent.INSERT occurs here.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException {

                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTCollection col = (WTCollection) event.getEventTarget();
                WTCollection effCol = new WTHashSet(col.subCollection(
                        CalculatedMSNEffectivity.class, true), 1);
                // Only notify if there is at least one relevant effectivity
                // record.
                if (!effCol.isEmpty()) {
                    updateCICalculationStatusCausedByEffectivity(effCol);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("UPDATE"));

        /*
         * Listener for PersistenceManagerEvent.REMOVE. Same handling as
         * PersistenceManagerEvent.INSERT occurs here.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException {

                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTCollection col = (WTCollection) event.getEventTarget();
                WTCollection effCol = new WTHashSet(col.subCollection(
                        CalculatedMSNEffectivity.class, true), 1);
                // Only notify if there is at least one relevant effectivity
                // record.
                if (!effCol.isEmpty()) {
                    updateCICalculationStatusCausedByEffectivity(effCol);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("REMOVE"));

        /*
         * Listener for PersistenceManagerEvent.REMOVE. This is to handle the
         * case of when an EffectivityCalculationStatus on a CI is set to NOT_CALC
         * by removing an Impacts record.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException {

                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTCollection col = (WTCollection) event.getEventTarget();
                WTCollection impactsCol = new WTHashSet(col.subCollection(
                        Impacts.class, true), 1);
                // Only notify if there is at least one relevant impacts
                // record.
                if (!impactsCol.isEmpty()) {
                    updateCICalculationStatusCausedByImpacts(impactsCol);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("REMOVE"));

        /*
         * Listener for PersistenceManagerEvent.INSERT. This is to handle the
         * case of when an EffectivityCalculationStatus on a new CI is set to
         * NOT_CALC by inserting an Impacts record.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException {

                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTCollection col = (WTCollection) event.getEventTarget();
                WTCollection impactsCol = new WTHashSet(col.subCollection(
                        Impacts.class, true), 1);
                // Only notify if there is at least one relevant impacts
                // record.
                if (!impactsCol.isEmpty()) {
                    updateCICalculationStatusCausedByImpacts(impactsCol);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("INSERT"));

        /*
         * Listener for PersistenceManagerEvent.COPY_LINK. This is used to
         * recreate the effectivity for cut and pasted usage links.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTPropertyVetoException, WTException {

                KeyedEvent event = (KeyedEvent) e;
                WTKeyedMap map = (WTKeyedMap) event.getEventTarget();
                // The event maps each source object to a reference to its copy. Only usage-link
                // sources are handled, and each is paired with the resolved target link.
                WTCollection sources = ((WTSet) map.keySet()).subCollection(
                        WTPartUsageLink.class);
                Map linkMap = new HashMap(sources.size());
                Iterator sourceIter = sources.persistableIterator();
                while (sourceIter.hasNext()) {
                    WTPartUsageLink source = (WTPartUsageLink)sourceIter.next();
                    assert map.containsKey(source);
                    linkMap.put(source, (WTPartUsageLink) ((WTReference) map.get(source)).getObject());
                }

                copyEffectivityForward(linkMap);
            }
        }, PersistenceManagerEvent.generateEventKey("COPY_LINK"));

        /*
         * Listener for PersistenceManagerEvent.CLEANUP_LINK. This is used to
         * remove the effectivity records on cut objects.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException, WTPropertyVetoException {

                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTKeyedMap map = (WTKeyedMap) event.getEventTarget();
                WTCollection objects = new WTHashSet(16, 1);
                // Gathers the dependents of every cut WTPart, then keeps only those that can carry
                // calculated effectivity. Nothing is deleted when none remain.
                Iterator partIter = map.wtKeySet().subCollection(WTPart.class).iterator();
                while (partIter.hasNext()) {
                    WTReference partRef = (WTReference) partIter.next();
                    objects.addAll((WTSet)map.get(partRef));
                }

                objects = objects.subCollection(CalculatedEffRecordable.class, true);
                if (!objects.isEmpty()) {
                    removeEffectivity(objects);
                }
            }
        }, PersistenceManagerEvent.generateEventKey("CLEANUP_LINK"));

        /*
         * Listener for PersistenceManagerEvent.PRE_DELETE. Used to prevent
         * deletion of usage links used in reqs.
         */
        getManagerService().addEventListener(new ServiceEventListenerAdapter(
                getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object e)
                    throws WTException {

                // validate objects against business rules...
                PersistenceManagerEvent event = (PersistenceManagerEvent) e;
                WTCollection objects = (WTCollection) event.getEventTarget();
                // Runs before deletion, so a WTException here vetoes deleting any usage link that
                // is still used by a fulfilled change action.
                validateLinks(objects);
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    } // end method performStartupProcess

    /**
     * This method updates the EffectivityCalculationStatus flag of all CIs
     * impacted by the change notices that have impacts.
     * 
     * @param impactsCol
     *            WTCollection of Impacts objects.
     * @throws WTException
     */
    private void updateCICalculationStatusCausedByImpacts(WTCollection impactsCol)
            throws WTException {

        // Need to set EffectivityCalculationStatus to NOT_CALC to the CIs impacted by
        // this change
        WTSet ciSet = new WTHashSet(impactsCol.size());
        Iterator impactIter = impactsCol.persistableIterator();
        while (impactIter.hasNext()) {
            Impacts impactsRecord = (Impacts)impactIter.next();
            WTPartMaster impactedPartMaster = (WTPartMaster) impactsRecord.getImpactedPartMaster();
            try {
                EffectivityCalculationStatus ciStatus =
                    impactedPartMaster.getEffCalculationStatus();
                // Only CIs not already marked NOT_CALC are changed and collected, so CIs that are
                // already flagged are not saved again.
                if (ciStatus == null
                        || !ciStatus.equals(EffectivityCalculationStatus.NOT_CALC)) {
                    impactedPartMaster.setEffCalculationStatus(EffectivityCalculationStatus.NOT_CALC);
                    ciSet.add(impactedPartMaster);
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
        }
        getPersistenceManager().save(ciSet);
    } // end method updateCICalculationStatusCausedByImpacts
    
    /**
     * This method updates the EffectivityCalculationStatus flag of all CIs
     * impacted by the change notices that have been effectivized.
     * 
     * @param effectivityCol
     *            WTCollection of CalculatedMSNEffecitivity objects.
     * @throws WTException
     */
    private void updateCICalculationStatusCausedByEffectivity(WTCollection effectivityCol)
            throws WTException {

        // Need to set EffectivityCalculationStatus to NOT_CALC to the CIs impacted by
        // this change
        Iterator cinIter = effectivityCol.persistableIterator();
        while (cinIter.hasNext()) {
             CalculatedMSNEffectivity cmsne = (CalculatedMSNEffectivity)cinIter.next();
             WTReference cmsneRefCI = cmsne.getTargetReference();
             Class cmsneTargetClass = cmsneRefCI.getReferencedClass();
             // Only effectivity that targets a change directive marks CIs stale. Calculated
             // effectivity on usage links or change actions is ignored here.
             if (WTChangeDirective.class.isAssignableFrom(cmsneTargetClass)) {
                 WTChangeDirective cin = (WTChangeDirective)cmsneRefCI.getObject();
                 QueryResult impactedCIs = ChangeHelper2.service.getImpactedItems(cin);
                 WTSet ciSet = new WTHashSet(impactedCIs.size());
                 while (impactedCIs.hasMoreElements()) {
                     WTPartMaster impactedCI = (WTPartMaster) impactedCIs.nextElement();
                     try {
                         EffectivityCalculationStatus ciStatus = impactedCI.getEffCalculationStatus();
                         if (ciStatus == null
                                 || !ciStatus.equals(EffectivityCalculationStatus.NOT_CALC)) {
                             impactedCI.setEffCalculationStatus(EffectivityCalculationStatus.NOT_CALC);
                             ciSet.add(impactedCI);
                         }
                     } catch (WTPropertyVetoException e) {
                         throw new WTException(e);
                     }
                 }
                 getPersistenceManager().save(ciSet);
             }
        }
    } // end method updateCICalculationStatusCausedByEffectivity
   

    /**
     * Stores the given XML text as secondary content of the holder.
     * 
     * @param holder
     * @param xmlStream
     * @param fileName
     * @throws WTException
     */
    private void setContent(ContentHolder holder,String xmlStream,String fileName) throws WTException{
    
        try{
            Transaction aTransaction = new Transaction();
            try {
                aTransaction.start();
            
                ApplicationData appData = ApplicationData.newApplicationData(holder);
                appData.setFileName(fileName);
                appData.setRole(ContentRoleType.SECONDARY);
                appData.setUploadedFromPath(holder.toString());
          
                InputStream is = new BufferedInputStream(
                    new ByteArrayInputStream(xmlStream.getBytes()));
          
                if(is != null){ 
              
                    // The holder is locked before the content update so that concurrent writers of
                    // log content are serialised.
                    PersistenceServerHelper.manager.lock(holder);
              
                    ContentServerHelper.service.updateContent(holder,appData,is);
              
                    // Refreshes the holder after the content change so that later saves in this
                    // transaction do not use a stale copy.
                    PersistenceHelper.manager.refresh(holder,false,true);
              
                    aTransaction.commit();
              
                    aTransaction = null;
                }else{
                    throw new WTException("setContent : no content to set for file " + fileName);
                }
            }catch (WTPropertyVetoException e){
                throw new WTException(e);
            } finally {
                if (aTransaction != null) {
                    aTransaction.rollback();
                }
            }
        }catch(Exception e){
            throw new WTException(e);
        }
    }
    
    
    /**
     * Prevents deletion of usage links that are used by fulfilled change actions.
     * 
     * @param objectVector
     * @throws WTException
     */
    private void validateLinks(WTCollection objectVector) throws WTException {
        
        Iterator objectIter = objectVector.persistableIterator();
        while (objectIter.hasNext()) {
            
            Persistable thePersistable = (Persistable) objectIter.next();
            if (!(thePersistable instanceof WTPartUsageLink)) {
                continue;
            }
        
            CIDSDelegate delegate = (new Change2DelegateFactory()).getCIDSDelegate();
        
            WTPartUsageLink theUsageLink = (WTPartUsageLink)thePersistable;
        
            // Get the Configuration Item compromised
            WTPart targetCI = delegate.getCIForUsageLink(theUsageLink);
            if (targetCI == null) {
                continue;
            }
            WTPartMaster ciMaster = (WTPartMaster)targetCI.getMaster();
        
            WTPartMaster buildingBlockMaster = theUsageLink.getUses();

            if (logger.isDebugEnabled()) logger.debug("validateLinks " + buildingBlockMaster.getIdentity());
        
            WTPart buildingBlockPartLatestIteration =
                getLatestIterationOfPart(buildingBlockMaster);
            QueryResult impactingDesignSolutions = null;
        
            if (logger.isDebugEnabled()) logger.debug("validateLinks " + ciMaster.getIdentity());
        
            // When the used part is itself a design solution, its own FULFILL candidacy for the CI
            // is checked. Otherwise its direct children are checked, one level deep.
            if (delegate.isDesignSolution(buildingBlockPartLatestIteration)) {
                QuerySpec checkLinkQS =
                    getSatisfyQuerySpecForAction(ciMaster, buildingBlockMaster);
                impactingDesignSolutions = PersistenceHelper.manager.find((StatementSpec)checkLinkQS);
            } else { // Regular Part - Check all Usage below this part for Design Solutions
                WTPart latestConfigObj =
                    (WTPart)ConfigHelper.service.filteredIterationsOf(buildingBlockMaster,
                            new LatestConfigSpec()).nextElement();
                if (logger.isDebugEnabled()) logger.debug("validateLinks " + latestConfigObj.getName());
                // Search for any usage link
                QueryResult usesResult = WTPartHelper.service.getUsesWTParts(latestConfigObj, new LatestConfigSpec());
                while (usesResult.hasMoreElements()) {
                    Persistable[] usageLinkParts = (Persistable[])usesResult.nextElement();
                    WTPart subPart = (WTPart)usageLinkParts[1];
                    if (delegate.isDesignSolution(subPart)) {
                        QuerySpec checkLinkQS =
                            getSatisfyQuerySpecForAction(ciMaster, (WTPartMaster)subPart.getMaster());
                        // The loop stops at the first child design solution with a result.
                        // The reported number becomes the intermediate part's master.
                        impactingDesignSolutions = PersistenceHelper.manager.find((StatementSpec)checkLinkQS);
                        buildingBlockMaster = (WTPartMaster)latestConfigObj.getMaster();
                        if (impactingDesignSolutions.hasMoreElements()) {
                            break;
                        }
                    }
                }
            }
            
            if (impactingDesignSolutions != null &&
            impactingDesignSolutions.hasMoreElements()) {
                Object[] objArray = { buildingBlockMaster.getNumber() };
                if (logger.isDebugEnabled()) logger.debug("validateLinks " + buildingBlockMaster.getIdentity());
                // Message key 1 of the engine resource carries the building block number. Throwing
                // here vetoes the whole delete.
                throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, engineResource.USAGE_FULFILS_CHANGE_ACTION, objArray));
            }
        } // end while objectIter.hasNext()
    } // end method validateLinks
    
    /**
     * @param ciMaster WTPartMaster
     * @param buildingBlocMaster WTPartMaster
     * @return QuerySpec
     * @throws WTException
     * @throws ChangeException2
     */
    private QuerySpec getSatisfyQuerySpecForAction(WTPartMaster ciMaster, WTPartMaster buildingBlocMaster) throws WTException, ChangeException2
    {
        
        // Check all links for Solution to this change.
        QuerySpec satisfyQualification = new QuerySpec();
        int actionID = satisfyQualification.addClassList(ChangeAction.class, true);
        int candidateID =
            satisfyQualification.addClassList(ChangeActionCandidates.class,
                    false);
        ClassAttribute solvesLinkActionId =
            new ClassAttribute(
                    (java.lang.Class)ChangeActionCandidates.class,
                    "roleAObjectRef.key.id");
        ClassAttribute actionIDAtt =
            new ClassAttribute(
                    (java.lang.Class)ChangeAction.class,
                    "thePersistInfo.theObjectIdentifier.id");
        SearchCondition joinCondi =
            new SearchCondition(actionIDAtt, "=", solvesLinkActionId);
        // Joins the change action to its candidate links through the candidate's role-A id, then
        // restricts the results to this building block, this CI and FULFILL intent.
        satisfyQualification.appendWhere(joinCondi, new int[] { actionID,
                candidateID });
    
        satisfyQualification.appendAnd();
        SearchCondition sc =
            new SearchCondition(ChangeActionCandidates.class,
                    "roleBObjectRef.key.id",
                    "=",
                    buildingBlocMaster.getPersistInfo().getObjectIdentifier()
                            .getId());
        satisfyQualification.appendWhere(sc, new int[] { candidateID });
        satisfyQualification.appendAnd();
        SearchCondition addressedPartMaster =
            new SearchCondition(ChangeAction.class,
                    "addressedPartMasterReference.key.id",
                    "=",
                    ciMaster.getPersistInfo().getObjectIdentifier().getId());
        satisfyQualification.appendWhere(addressedPartMaster,
                new int[] { actionID });
        satisfyQualification.appendAnd();
        SearchCondition effCondition =
            new SearchCondition(ChangeActionCandidates.class, "Intent", "=",
                    ChangeActionIntent.FULFILL);
        satisfyQualification.appendWhere(effCondition, new int[] { candidateID });
        
        if (logger.isDebugEnabled()) logger.debug("QuerySpec : " + satisfyQualification);
        
        return satisfyQualification;
    }
    
    /**
     * 
     * @param targetLink WTPartUsageLink
     * @param effectivity Set
     * @throws WTException 
     * @throws WTPropertyVetoException 
     */
    private void propagateEffectivityFromCAs(WTPartUsageLink targetLink, Set effectivity) throws WTException, WTPropertyVetoException{
        
        WTSet effRecords = new WTHashSet(effectivity.size());
        Iterator efEntry = effectivity.iterator();
        while (efEntry.hasNext()) {
            EffRecord anEffEntry = (EffRecord)efEntry.next();
            // Each record is turned into a new, non-persistent copy so that saving it inserts a
            // fresh row on the target link and leaves the original record untouched.
            PersistenceHelper.makeNonPersistent(anEffEntry);
            anEffEntry.setTarget(targetLink);
            effRecords.add(anEffEntry);
        }
        PersistenceHelper.manager.save(effRecords);
    } // end method propagateEffectivityFromCAs

    /**
     * Check whether the effectivity group matches a calculated MSN.
     * 
     * @param group
     *            Group to be checked.
     * @param associatedContext
     *            Context to match
     * @return True, if it matches.
     */
    private boolean isCalculatedEffGroup(EffGroup group, EffContext associatedContext) {

        assert (group != null);
        // Has to be a calculated MSN
        boolean validType = CalculatedMSNEffectivity.class.equals(group.getType());
        // Context matching follows these rules. When both contexts are present they must be
        // persistence-equivalent. When both are null they match. When only one is null they never
        // match.
        boolean validContext = false;

        if (associatedContext != null) {
            if (group.getEffContext() != null) {

                validContext = PersistenceHelper.isEquivalent(associatedContext,
                        group.getEffContext());
            }

        } else {
            // Both contexts are null
            validContext = (group.getEffContext() == null);

        }
        return (validType && validContext);
    }

    /**
     * @param recordable
     * @return EffContext
     * @throws WTException
     */
    protected EffContext getCalculatedEffRecordableContext(
            CalculatedEffRecordable recordable)
            throws WTException {

        return EffHelper.getCalculatedMSNEffectivityContextDelegate().getContext(recordable);
    }

    /**
     * Obtain the Change Directives for targetCI
     * 
     * @param targetCI
     * @return QueryResult
     * @throws WTException
     */
    protected QueryResult getImpactingDirectives(WTPartMaster targetCI)
            throws WTException {
        QueryResult impactingDirectives = null;
        try {
            impactingDirectives = ChangeHelper2.service.getDirectivesImpactedBy(targetCI);
        } catch (ChangeException2 e) {
            throw new WTException(e);
        }
        return impactingDirectives;
    }

    /**
     * Obtain the Change Actions for a Change Directive
     * 
     * @param changeDirective
     * @return WTHashSet
     * @throws WTException
     */
    protected WTHashSet getChangeActions(WTChangeDirective changeDirective)
            throws WTException {
        WTHashSet actions = new WTHashSet();
        try {
            actions.addAll(ChangeHelper2.service.getActionsOwnedBy(changeDirective));
        } catch (ChangeException2 e) {
            throw new WTException(e);
        }
        return actions;
    }

    /**
     * Obtain the change actions given a PartMaster
     * 
     * @param targetCI
     * @return WTHashSet
     * @throws WTException
     */
    protected WTHashSet getChangeActions(WTPartMaster targetCI)
            throws WTException {
        WTHashSet actions = new WTHashSet();
        try {
            actions.addAll(ChangeHelper2.service.getActionsAddressedBy(targetCI));
        } catch (ChangeException2 e) {
            throw new WTException(e);
        }
        return actions;
    }

    /**
     * Obtain previously created change actions
     * 
     * @param targetCI
     * @param aChangeDirective
     * @return Collection
     * @throws WTException
     */
    protected Collection getPreviouslyCreatedChangeActions(WTPartMaster targetCI,
            WTChangeDirective aChangeDirective) throws WTException {
        WTHashSet intersection = new WTHashSet();
        WTHashSet actionsFromCin = getChangeActions(aChangeDirective);
        WTHashSet actionsFromPart = getChangeActions(targetCI);
        intersection.addAll(actionsFromCin);
        intersection.retainAll(actionsFromPart);
        return intersection;
    }

    /**
     * Simple Case
     * 
     * @param targetCI
     * @throws WTException
     */
    protected void simpleCase(WTPartMaster targetCI) throws WTException {
        QueryResult cins = getImpactingDirectives(targetCI);
        while (cins.hasMoreElements()) {
            WTChangeDirective aChangeDirective =
                (WTChangeDirective)cins.nextElement();
            Collection changeActions =
                getPreviouslyCreatedChangeActions(targetCI, aChangeDirective);
            if (changeActions.isEmpty()) {
                try {
                    createNewChangeAction(targetCI, aChangeDirective);
                } catch (WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
            } else {
                updateChangeAction();
            }
        }
    }

    /**
     * TODO -- To Be Implemented
     */
    protected void updateChangeAction() {
        // This is intended to update an existing Change Action
        logger.debug("TODO Implement Update Logic");
    }

    /**
     * New Change Actions must be created
     * 
     * @param targetCI
     * @param aChangeDirective
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    protected void createNewChangeAction(WTPartMaster targetCI,
            WTChangeDirective aChangeDirective) throws WTException,
            WTPropertyVetoException {
        ArrayList wtChangeDirectiveEff =
            getWTChangeDirectiveEffectivity(aChangeDirective);
        // A directive without pure calculated MSN effectivity gets no change action at all.
        if (false == wtChangeDirectiveEff.isEmpty()) {
           Transaction aTransaction = new Transaction();
           try {
            aTransaction.start();
            // Create the ChangeAction
            ChangeAction cAction =
                makeChangeAction(targetCI,
                        generateChangeActionNumber(targetCI, aChangeDirective));
            // Apply Effectivity on CA
            // The aim of this call is to make the ChangeAction have the same
            // effectivity as the ChangeNotice
            setChangeActionEffectivity(targetCI, cAction, wtChangeDirectiveEff);
            // to relate the Directive to the Change Action
            associateChangeActionToWTChangeDirective(cAction, aChangeDirective);
            // This associates the PartMaster with the Change Action
            cAction = (ChangeAction)PersistenceHelper.manager.refresh(cAction);
            WTPartMaster refreshedTargetCI =
                associateChangeActionToWTPartMaster(cAction, targetCI);
            refreshedTargetCI.setEffCalculationStatus(EffectivityCalculationStatus.OK);
            refreshedTargetCI = (WTPartMaster)PersistenceHelper.manager.save(refreshedTargetCI);
            aTransaction.commit();
            aTransaction = null;

          } finally {
            if (aTransaction != null) { // if exception was thrown
               aTransaction.rollback();
            }
          }
        } // END if (false == wtChangeDirectiveEff.isEmpty())
    } // END method createNewChangeAction

    /**
     * This method returns the Effectivity of the Change Directive
     * 
     * @param changeNotice
     * @return ArrayList
     * @throws WTException
     */
    protected ArrayList<CalculatedMSNEffectivity> getWTChangeDirectiveEffectivity(
            WTChangeDirective changeNotice) throws WTException {
        ArrayList effectivityRecords = new ArrayList();
        // Get Effectivity of the MSN
        QueryResult effQR = EffHelper.service.getEffectivity(changeNotice);
        while (effQR.hasMoreElements()) {
            EffRecord eRecord = (EffRecord)effQR.nextElement();
            // A single record that is not a calculated MSN one empties the whole list. The
            // directive is then treated as having no usable effectivity.
            if (eRecord instanceof CalculatedMSNEffectivity) {
                CalculatedMSNEffectivity cMSNRecord =
                    (CalculatedMSNEffectivity)eRecord;
                effectivityRecords.add(cMSNRecord);
            } else {
                // Keep empty in this case
                effectivityRecords = new ArrayList();
                // No Effectivity - Abort.
                break;
            }
        }
        return effectivityRecords;
    }

    /**
     * This method associates a change action to a specified CIN
     * 
     * @param changeAction
     * @param changeNotice
     * @return WTChangeDirective
     * @throws WTException
     */
    protected WTChangeDirective associateChangeActionToWTChangeDirective(
            ChangeAction changeAction, WTChangeDirective changeNotice)
            throws WTException {
        Action nAction = Action.newAction(changeNotice, changeAction);
        savePersistable(nAction);

        changeNotice = (WTChangeDirective)refreshPersistable(changeNotice);
        return changeNotice;
    }

    /**
     * Associate Change Action to Configuration Item
     * 
     * @param changeAction
     * @param targetCI
     * @return WTPartMaster
     * @throws WTException
     */
    protected WTPartMaster associateChangeActionToWTPartMaster(
            ChangeAction changeAction, WTPartMaster targetCI)
            throws WTException {
        Addresses addresses =
            Addresses.newAddresses(targetCI, changeAction);
        addresses = (Addresses)savePersistable(addresses);
        targetCI = (WTPartMaster)refreshPersistable(targetCI);
        return targetCI;
    }

    /**
     * Creates a Change Action
     * 
     * @param targetCI
     * @param changeActionId
     * @return ChangeAction
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    protected ChangeAction makeChangeAction(WTPartMaster targetCI,
            String changeActionId) throws WTException,
            WTPropertyVetoException {
        ChangeAction cAction = null;
        try {
            cAction =
                ChangeAction.newChangeAction();
            cAction.setNumber(changeActionId);
            cAction.setActionState(ActionState.TOBESTUDIED);
            // Saving through the change service allows the actionState of
            // cAction to be indexed.
            cAction = (ChangeAction)ChangeHelper2.service.saveChangeAction(cAction);
        } catch (ChangeException2 cEx) {
            throw new WTException(cEx);
        }
        return cAction;
    }

    /**
     * Copies the change notice effectivity onto the change action.
     * 
     * @param targetCI
     * @param cAction
     * @param cnEffectivity
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    protected void setChangeActionEffectivity(WTPartMaster targetCI,
            ChangeAction cAction, ArrayList<CalculatedMSNEffectivity> cnEffectivity) throws WTException,
            WTPropertyVetoException {
        // Get Effectivity of the Change Notice
        for (Iterator iterator = cnEffectivity.iterator(); iterator.hasNext();) {
            CalculatedMSNEffectivity mEffectivity =
                (CalculatedMSNEffectivity)iterator.next();
            // Inherit CIN Effectivity and put on Change Action
            CalculatedMSNEffectivity caEffectivity = CalculatedMSNEffectivity.newCalculatedMSNEffectivity();
            caEffectivity.setTarget(cAction);
            caEffectivity.setEffContext((wt.eff.EffContext)targetCI);
            caEffectivity.setRange(mEffectivity.getRange());
            // Each directive record gives one new record on the action, with the CI as its context
            // and the same range.
            caEffectivity = (CalculatedMSNEffectivity)savePersistable((Persistable)caEffectivity);
        }
    }

    /**
     * 
     * @param pObj
     * @return Persistable
     * @throws WTException
     */
    protected Persistable savePersistable(Persistable pObj) throws WTException {
        return PersistenceHelper.manager.save(pObj);
    }

    /**
     * 
     * @param objToBeRefreshed
     * @return Persistable
     * @throws WTException
     */
    protected Persistable refreshPersistable(Persistable objToBeRefreshed)
            throws WTException {
        return PersistenceHelper.manager.refresh(objToBeRefreshed);
    }

    /**
     * Generates a Change Action number
     * 
     * @param targetCI
     * @param aChangeDirective
     * @return String
     */
    protected String generateChangeActionNumber(WTPartMaster targetCI,
            WTChangeDirective aChangeDirective) {
        // This function will be used to abstract the process of generating a
        // number for a change action.
        if (tempNumber == 99) {
            tempNumber = 0;
        } else {
            tempNumber++;
        }
        Integer temp = new Integer(tempNumber);
        return aChangeDirective.getNumber() + temp.toString();
    }

    /**
     * Retrieves the current ChangeService implementation. If this service has
     * not been initialized, the ChangeService is initialized to
     * ChangeHelper2.service.
     * 
     * @return ChangeService2 implementation.
     */
    private ChangeService2 getChangeService() {
        // Initialize the service, if it isn't already.
        if (changeService == null) {
            changeService = ChangeHelper2.service;
        }
        return changeService;
    }

    /**
     * Setter to facilitate unit testing.
     * 
     * @param service
     *            Change service to use.
     */
    void setChangeService2(ChangeService2 service) {
        changeService = service;
    }
    
    /**
     * @return Transaction
     */
    protected Transaction getTransaction() {
        // A new transaction per call. It is protected, so a subclass can supply a different one.
        return new Transaction();
    }
    
    /**
     * 
     * @param cinVector
     * @param currentAATLight
     * @return Vector
     */
    Vector<CIN> createSetOfCIN(Vector<WTChangeDirective> cinVector, AATLight currentAATLight) throws WTException, WTPropertyVetoException {

        Vector<CIN> vectorOfCIN = new Vector<CIN>();

        AATLightDelegate delegate = getAATLightDelegate();
        
        Set validityCINSet = new HashSet(); // Set of all CINs that have validity
        
        Set rangeCINSet = new HashSet();    // Set of all CINs that are range based
        
        WTReference newContextReference = null;
        
        for (WTChangeDirective wtCin : cinVector) {
            TypeIdentifier cinTypeId = getTypeIdentifier(wtCin);

            // Sort each CIN based on whether it's validity based or not
            if (delegate.canHaveValidityForType(cinTypeId)) {
                validityCINSet.add(wtCin);                              
                
                // All validity-based CINs share the context of the first one found. It is resolved
                // only once.
                if (newContextReference == null) {
                    EffContext wtReqPartMaster = getCalculatedEffRecordableContext(wtCin);
                    ReferenceFactory factory = new ReferenceFactory();
                    newContextReference = factory.getReference(wtReqPartMaster);  
                }
            } else { // We need to find out what the range for this CIN is from Windchill
                rangeCINSet.add(wtCin);
            }
        }
        
        /*
         * Create CIN objects from the validity based CINs.
         */
        if (!validityCINSet.isEmpty()) {
                            
            Iterator validityCINIter = validityCINSet.iterator();
            
            while (validityCINIter.hasNext()) {
                WTChangeDirective wtCin = (WTChangeDirective) validityCINIter.next();
                EffTypeValidity[] validities = delegate.getEffTypeValidityArray(wtCin);
                CIN newCIN = new CIN(wtCin.getNumber(), validities);
                // Turns the type validities into an MSN vector using the current AAT data, then
                // stamps the shared context on the result.
                EffUtil.calculateMsnVector(newCIN, currentAATLight);
                newCIN.getEffectivity().setEffContextReference(newContextReference);
                
                vectorOfCIN.add(newCIN);
            }
        }
        
        /*
         * Run through the range based CINs and add it to the CIN set.
         */
        if (!rangeCINSet.isEmpty()) {
            Map rangeMap;
            try {
                // Range-based CINs reuse the calculated effectivity already stored in the
                // database. This call goes through the service helper and not through this
                // instance.
                rangeMap = EffectivityEngineHelper.service.getCalculatedEffectivity(rangeCINSet);
            } catch (WTPropertyVetoException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            
            Iterator rangeCINIter = rangeMap.keySet().iterator();
            while (rangeCINIter.hasNext()) {
                WTChangeDirective wtCin = (WTChangeDirective) rangeCINIter.next();
                Effectivity wtCinEffectivity = (Effectivity) rangeMap.get(wtCin);             
                CIN newCIN = createCinFromWtCin(wtCin, wtCinEffectivity);
                vectorOfCIN.add(newCIN);
            }
        }
        
        return vectorOfCIN;
    }

    /**
     * 
     * @return AATLightDelegate
     */
    protected AATLightDelegate getAATLightDelegate() {
        EffectivityEngineDelegateFactory delegateFactory = new EffectivityEngineDelegateFactory();
        AATLightDelegate delegate =
            delegateFactory.getAATLightDelegate();
        return delegate;
    }
    
    protected TransformConfigurationLogElements getTransformConfigurationLogElements(){        
        EffectivityEngineDelegateFactory delegateFactory = new EffectivityEngineDelegateFactory();
        return delegateFactory.getTransformConfigLogElementsDelegate();
    }
    
    /**
     * Set the effectivity on the Windchill requirement from the requirement
     * 
     * @param wtReq
     *            Windchill requirement to be updated.
     * @param req
     *            Requirement that has the effectivity to set
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    protected void setEffectivityOnWtReqFromRequirement(ChangeAction wtReq, Requirement req)
            throws WTPropertyVetoException, WTException {
        
        String effString;
        
        // A missing effectivity or range becomes an empty string, which
        // updateCalculatedEffectivity treats as a removal.
        if ((req.getEffectivity() == null) || (req.getEffectivity().getRange() == null)) {
            effString = "";
        } else {
            effString = req.getEffectivity().getRange().trim();
        }
        
        EffContext effContext = null;
        
        if(req.getEffectivity() != null && req.getEffectivity().getEffContextReference()!=null){
            effContext = (EffContext)req.getEffectivity().getEffContextReference().getObject();
        }
        
        // When the requirement has no context, the context delegate supplies one for the change
        // action.
        if(effContext == null){
            effContext = getCalculatedEffRecordableContext(wtReq);
        }
        
        // Set the effectivity using the MSN range.
        updateCalculatedEffectivity(wtReq, effContext, effString);
        
    } // setEffectivityOnWtReqFromRequirement
    
    /**
     * Obtain the set of change action and usage links appropriately
     * 
     * @param masterLibraryItem
     * @return QueryResult
     */
    protected QueryResult getChangeActionsAndDesignSolutions(WTPartMaster masterLibraryItem) {
        if (logger.isDebugEnabled()) logger.debug("BEGIN - getChangeActionsAndDesignSolutions");
        QueryResult fulfillsResults = null;
        try {
            QuerySpec fulfillQS = new QuerySpec();
            String name = "sortId";
            // appendClassList is used for the action table while addClassList is used for the
            // candidate table. Only attributes chosen with appendSelect are returned, so each row
            // is an Object[] and not a persisted object.
            int t2=fulfillQS.appendClassList(ChangeAction.class,false);
            int t3=fulfillQS.addClassList(ChangeActionCandidates.class,false);
            ClassAttribute solvesLinkActionId = new ClassAttribute(ChangeActionCandidates.class,"roleAObjectRef.key.id");
            ClassAttribute actionIDAtt = new ClassAttribute(ChangeAction.class,"thePersistInfo.theObjectIdentifier.id");
            ClassAttribute solvesLinkPartId = new ClassAttribute(ChangeActionCandidates.class,"roleBObjectRef.key.id");
            ClassAttribute solvesLinkPartMasterClassName = new ClassAttribute(ChangeActionCandidates.class,"roleBObjectRef.key.classname");
            ClassAttribute actionOId = new ClassAttribute(ChangeAction.class,"thePersistInfo.theObjectIdentifier.id");
            ClassAttribute actionOClass = new ClassAttribute(ChangeAction.class,"thePersistInfo.theObjectIdentifier.classname");
            ClassAttribute actionNName =new ClassAttribute(ChangeAction.class, "number");
            ClassAttribute actionStatus =new ClassAttribute(ChangeAction.class, "theActionState");
            // The number column gets an alias so the ORDER BY below can refer to it.
            actionNName.setColumnAlias(name);
            fulfillQS.appendSelect(solvesLinkPartMasterClassName,new int[]{t3},false); //role_BRef
            fulfillQS.appendSelect(solvesLinkPartId,new int[]{t3},false); //role_BRef
            fulfillQS.appendSelect(actionOId,new int[]{t2},false); //persistInfo
            fulfillQS.appendSelect(actionOClass,new int[]{t2},false); //persistInfo
            fulfillQS.appendSelect(actionNName,new int[]{t2},false); //number
            fulfillQS.appendSelect(actionStatus,new int[]{t2},false); // actionState
            // Outer join
            SearchCondition joinCondi = new SearchCondition(solvesLinkActionId,"=",actionIDAtt);
            try {
                // Marks this join as an outer join, so change actions without candidate links are
                // still returned.
                joinCondi.setOuterJoin(1);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            fulfillQS.appendWhere(joinCondi,new int[]{t3,t2});
            fulfillQS.appendAnd();
            // Add intent to the query
            joinCondi = new SearchCondition(ChangeActionCandidates.class,"Intent", "=", ChangeActionIntent.FULFILL);
            try {
                // The intent filter is outer-joined as well. A plain condition on the candidate
                // table would drop actions that have no candidate row, which would undo the outer
                // join.
                joinCondi.setOuterJoin(1);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            fulfillQS.appendWhere(joinCondi,new int[]{t3});
            //Restrain on addressed change action
            SearchCondition sc = new SearchCondition(ChangeAction.class,"addressedPartMasterReference.key", "=",PersistenceHelper.getObjectIdentifier(masterLibraryItem) );
            fulfillQS.appendAnd();
            fulfillQS.appendWhere(sc,new int[]{t2});
            // Rows come back sorted by change action number.
            fulfillQS.appendOrderBy(new OrderBy(actionNName,false),new int[]{t2}); // number
            if (logger.isDebugEnabled()) logger.debug("QuerySpec : " + fulfillQS);
            fulfillsResults = PersistenceHelper.manager.find((StatementSpec)fulfillQS);
        } catch (Exception e) {
            logger.error("Error in getChangeActionsAndDesignSolution query: ", e);
            throw new WTRuntimeException(e);
        }
        finally{
            if (logger.isDebugEnabled()) logger.debug("END - getChangeActionsAndDesignSolutions");
        }
        return fulfillsResults;
    }

    protected Hashtable updateJavaReqTree(QueryResult fulfillsResults, HashMap mapping, WTPartMaster targetCI) throws WTException, WTPropertyVetoException {
        // Build up the map of assigned requirements per usage link
        Hashtable assignedRequirementsLinks = new Hashtable();
        while (fulfillsResults.hasMoreElements()) {
           Object[] objs = (Object [])fulfillsResults.nextElement();
           // There should be 6 attributes for each row. if not skip it
           if (objs != null && objs.length == 6) {
              String reqNumber = (String)objs[4];
              String status = (String)objs[5];
              WTPartMaster solutionMaster = null;
              // Since the table join in the query has been outer joined
              // we need to check if the link objects are not null and skip if it is not
              if (objs[0] != null && objs[1] != null) {  
                // Relation is defined by two objects
                try {
                    // The row has the candidate's role-B class name in column 0 and its numeric id
                    // in column 1. The database returns the id as a BigDecimal, so it is narrowed
                    // to long to rebuild the object identifier and fetch the design solution
                    // master.
                    solutionMaster = (WTPartMaster) ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(Class.forName((String)objs[0]), ((BigDecimal)objs[1]).longValue())).getObject();
                } catch (ClassNotFoundException e) {
                    logger.error("Exception thrown while constructign design object : ", e);
                }
                 //Find Usage Link
                WTPart latestCI = getLatestIterationOfPart(targetCI);
                WTPart latestDS = getLatestIterationOfPart(solutionMaster);
                WTPartUsageLink usesLink = getUsageLinkBetweenCIDS(latestCI, latestDS);
                // The map keys are usage links, and each value collects the requirement numbers of
                // every change action fulfilled through that link. For example, actions CA1 and
                // CA2 solved by the same design solution under one CI give the entry link -> [CA1,
                // CA2].
                Vector requirements = (Vector) assignedRequirementsLinks.get(usesLink);
                if (requirements == null) {
                  requirements = new Vector();
                }
                requirements.add(reqNumber); 
                // Map with the associated requirements to link
                assignedRequirementsLinks.put(usesLink, requirements);
              }
              // Update the requirement as needed
              // if a WTChangeAction is not find outer join will fill with null and not cause
              // an error, hence we can iterate through the whole set
              RequirementNode node = (RequirementNode) mapping.get(reqNumber);
              if (node != null) {
                  Requirement req = (Requirement) node.getUserObject();
                  req.setStatus(status);
                  if (logger.isDebugEnabled()) logger.debug("Requirement " + reqNumber + " status is updated.");
              }
           }
        }
        return assignedRequirementsLinks;
    }

    public WTPart getLatestIterationOfPart(WTPartMaster aMaster) throws WTException {
       // Get the latest iteration of the build block
       QueryResult iterationQR = ConfigHelper.service.filteredIterationsOf(aMaster, new LatestConfigSpec());
       WTPart latestConfigObj = null;
       // Returns null when the master has no iteration under the latest config spec.
       if (iterationQR.hasMoreElements()) {
         latestConfigObj = (WTPart)iterationQR.nextElement();
       }
       return latestConfigObj;
    }

    public WTPartUsageLink getUsageLinkBetweenCIDS(WTPart latestCI, WTPart latestDS) throws WTException {
       // Get Usage link between CI and DS by checking if CI uses the DS
       WTPartUsageLink usesLink = null;
       WTPartMaster solutionMaster;
       try {
         solutionMaster = (WTPartMaster)latestDS.getMaster();
         usesLink = getWTPartUsageLink(latestCI, solutionMaster);
       } catch (WTPropertyVetoException e) {
       }
       return usesLink;
    }

    /**
     * Calculate the warning effectivity from the assigned change actions and
     * the linked requirements.
     * 
     * @param reqNode
     *            Node to decide which of its children are unfulfilled.
     * @return MSN Range representing the remaining unfulfilled requirement
     */
    private Effectivity calculateMSNWarning(RequirementNode reqNode) {
        
        if (logger.isTraceEnabled()) logger.trace("Calculating warning effectivity for requirement " + ((Requirement)reqNode.getUserObject()).getName() + ".");
        
        // Starts from an empty BitSet so a node with no children, or only fulfilled children,
        // yields an empty warning.
        Effectivity msnEffectivity = new Effectivity(new java.util.BitSet());
        Vector theReqChilds = reqNode.getChildren();                
        if (theReqChilds != null) {
            for (int j = 0; j < theReqChilds.size(); j ++) {
                RequirementNode reqNodeChild = (RequirementNode) theReqChilds.elementAt(j);
                Requirement reqChild = (Requirement) reqNodeChild.getUserObject();
                // Solved and no-solution-needed children add nothing to the warning, and neither
                // do their descendants.
                if (ActionState.SOLVED.toString().equals(reqChild.getStatus())) {
                    continue;
                }
                if (ActionState.NOSOLUTIONNEEDED.toString().equals(reqChild.getStatus())) {
                    continue;
                }
                
                Effectivity childMsnEffectivity = reqChild.getEffectivity();
                // Recursion collects the unfulfilled requirements at every depth below an
                // unfulfilled child. The warning for a node is the union of the effectivities of
                // its still-open descendants. For example, an open child with MSN 1-5 and an open
                // grandchild with MSN 8 give a warning of 1-5,8.
                Effectivity grandChildMsnEffectivity = calculateMSNWarning(reqNodeChild);
                msnEffectivity = EffUtil.union(msnEffectivity, EffUtil.union(childMsnEffectivity, grandChildMsnEffectivity));
            }
        }
        
        if (logger.isTraceEnabled()) logger.trace("Warning effectivity for requirement " + ((Requirement)reqNode.getUserObject()).getName() + " is \"" + msnEffectivity.getRange() + "\".");
        
        return msnEffectivity;
    }

    /**
     * Calculate the MSN Effectivity for each usage link
     * 
     * @param linkToChangeRequirement
     * @param mapping
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    void calculateMSNEffectivityForUsageLinks(Hashtable linkToChangeRequirement, HashMap mapping) throws WTPropertyVetoException, WTException {
        
        if (logger.isTraceEnabled()) logger.trace("Calculating effectivity for usage links.");
        
        // Iterate on the links
        Enumeration key = linkToChangeRequirement.keys();
        String tmpProp = "";
        if (key != null) {
            while (key.hasMoreElements()) {
                WTPartUsageLink link = (WTPartUsageLink)key.nextElement();
                if (logger.isDebugEnabled()) {
                    StringBuilder usageLinkMessage = new StringBuilder();
                    usageLinkMessage.append("Calculating effectivity for usage link between ");
                    usageLinkMessage.append(IdentityFactory.getDisplayIdentifier(link.getUsedBy()).getLocalizedMessage(WTContext.getContext().getLocale()));
                    usageLinkMessage.append(" and ");
                    usageLinkMessage.append(IdentityFactory.getDisplayIdentifier(link.getUses()).getLocalizedMessage(WTContext.getContext().getLocale()));
                    usageLinkMessage.append(".");
                    logger.debug(usageLinkMessage.toString());
                }
                Effectivity calculatedEff = new Effectivity(new java.util.BitSet());
                Effectivity totalWarningEff = new Effectivity(new java.util.BitSet());
                Vector reqs = (Vector) linkToChangeRequirement.get(link);
                for (int j = 0; j < reqs.size(); j ++) {
                    // Each requirement number in the link map is expected to have a node in the
                    // mapping. A missing number fails on getUserObject.
                    RequirementNode theReq = (RequirementNode)mapping.get((String)reqs.elementAt(j));
                    Requirement theRealReq = (Requirement)theReq.getUserObject();
                    Effectivity msnEff = theRealReq.getEffectivity();
                    if (logger.isDebugEnabled()) logger.debug("Adding effectivity of " + msnEff.getRange() + " from change action " + theRealReq.getName() + " to usage link.");
                    calculatedEff = EffUtil.union(calculatedEff,msnEff);
                    // The context of the last requirement processed wins. Line 2415 dereferences
                    // it, so every requirement mapped to a link must carry a context reference.
                    calculatedEff.setEffContextReference(theRealReq.getEffectivity().getEffContextReference());
                    Effectivity msnWarning = calculateMSNWarning(theReq);
                    if (logger.isDebugEnabled()) {
                        if (!msnWarning.isEmpty()) {
                            logger.debug("Also adding warning effectivity of \"" + msnWarning.getRange() + "\" to usage link.");
                        } else {
                            logger.debug("There is no warning effectivity to add to the usage link.");
                        }
                    }
                    totalWarningEff = EffUtil.union(totalWarningEff, msnWarning);                  
                }
                // Now we have to add the calculated and warning effectivity to generate resulting range
                tmpProp = EffUtil.union(calculatedEff, totalWarningEff).getRange();
                if (logger.isDebugEnabled()) logger.debug("Updating usage link effectivity to " + tmpProp + ".");
                updateCalculatedEffectivity(link, (EffContext)calculatedEff.getEffContextReference().getObject(), tmpProp);
                
                if (logger.isDebugEnabled()) logger.debug("Effectivity updated for usage link.");
            } // end while-loop
        }
    }

    /**
     * Finds the calculated effectivity group of the given recordable.
     * 
     * @param recordable
     * @return EffGroup
     * @throws WTException
     */
    EffGroup getCalculatedEffectivityGroup(CalculatedEffRecordable recordable)
            throws WTException {
        
        recordable = (CalculatedEffRecordable) 
        	EffGroupAssistant.populateEffVector(recordable);
        return findCalculatedEffectivityGroup(recordable.getEffVector());
    }

    /**
     * @param vector
     * @return EffGroup
     */
    EffGroup findCalculatedEffectivityGroup(Vector vector) {
        // Only a group whose form class is MSNEffForm counts as calculated effectivity. The first
        // such group wins and any later ones are ignored.
        if (vector != null) {
            for (int i = 0; i < vector.size(); i++) {
                EffGroup testGroup = (EffGroup) vector.get(i);
                if (testGroup != null &&
                        MSNEffForm.class.equals(testGroup.getEffFormClass())) {
                    return testGroup;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    // Builds the calculated effectivity from an already populated eff vector
    Effectivity getCalculatedEffectivity(Vector vector) throws WTPropertyVetoException {
        Effectivity result = null;
        
        EffGroup group = findCalculatedEffectivityGroup(vector);
            
        if (group != null) {
            result = new Effectivity(group.getRange());
            result.setEffContextReference(group.getEffContextReference());
        } else {
            // When no calculated group is found, an empty Effectivity is returned, never null.
            // Callers can therefore union the result without a null check.
            result = new Effectivity();
        }
        
        return result;
    }
    
    
    /**
     * Propagates effectivity from the source to the target.
     * 
     * @param sourceToTarget
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    private void copyEffectivityForward(Map<WTPartUsageLink, WTPartUsageLink> sourceToTarget) throws WTPropertyVetoException, WTException {

        WTCollection sourceSet = new WTHashSet(sourceToTarget.keySet());

        WTCollection effLinks = findEffectedLinksAndPopulateGroups(sourceSet);
        if (effLinks.isEmpty()) {
            return;
        }

        // Persist targets.
        WTHashSet updatedTargets = new WTHashSet();

        Iterator linkIter = effLinks.persistableIterator(WTPartUsageLink.class, true);
        while (linkIter.hasNext()) {
            WTPartUsageLink link = (WTPartUsageLink) linkIter.next();
            assert link.getEffVector() != null;
            assert !link.getEffVector().isEmpty();

            WTPartUsageLink targetLink = (WTPartUsageLink) sourceToTarget.get(link);
            assert targetLink != null;

            // Walks the vector backwards because setTarget moves each group from the source link's
            // vector to the target link's vector. A forward index would skip entries as the source
            // vector shrinks. The assertions below rely on the source vector being emptied this
            // way.
            for (int i = link.getEffVector().size()-1; i >= 0; i--) {
                EffGroup group = (EffGroup) link.getEffVector().get(i);
                group.setTarget(targetLink);
            }
            updatedTargets.add(targetLink);
            
            assert link.getEffVector().isEmpty();
            assert !targetLink.getEffVector().isEmpty();
        }

        // Persists the moved groups in one batch for every target link, so all the targets are
        // written only after every source has handed over its groups.
        EffGroupAssistant.replaceEffVector(updatedTargets);
    }

    /**
     * Finds effectivity-containing links in CalculatedEffRecordable object
     * within the given WTSet and pre-populates the effVector field on each.
     * 
     * @param recordables
     *            WTSet which may have EffRecords on them according to Windchill
     * @return WTSet of EffRecordable
     * @throws WTException
     */
    private WTCollection findEffectedLinksAndPopulateGroups(Collection<EffRecordable> recordables) throws WTException {
        WTCollection linksWSet = EffGroupAssistant.populateEffVector(new WTHashSet(recordables));

        WTCollection usageSet = new WTHashSet();

        Iterator linkIter = linksWSet.persistableIterator(EffRecordable.class, true);
        while (linkIter.hasNext()) {
            EffRecordable link = (EffRecordable) linkIter.next();
            if (link.getEffVector() != null && !link.getEffVector().isEmpty()) {
                usageSet.add(link);
            }
        }      
        return usageSet;
    }

   
    /**
     * Bulk remove of the effectivities from the id list
     * 
     * @param targets
     *            Source objects with effectivity to be removed.
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    private void removeEffectivity(WTCollection targets) throws WTPropertyVetoException, WTException {

        // Get target ids.
        long[] ids = new long[targets.size()];
        int count = 0;
        Iterator refIter = targets.referenceIterator();
        while (refIter.hasNext()) {
            // The ids come from the reference keys, so the targets do not have to be loaded to be
            // removed.
            ids[count] = ((ObjectIdentifier) ((WTReference) refIter.next())
                    .getKey()).getId();
            count++;
        }

        assert ids[0] != 0L;
        assert ids[ids.length - 1] != 0L;

        DeleteBatchSpec spec = new DeleteBatchSpec();

        spec.setTarget(new ClassTableExpression(CalculatedMSNEffectivity.class));
        // Deletes every CalculatedMSNEffectivity row that targets any of the collected ids in one
        // statement, without loading the records.
        spec.setWhere(new SearchCondition(CalculatedMSNEffectivity.class, "targetReference.key.id", ids));
        PersistenceServerHelper.manager.execute(spec);
    }
    
    private void updateEffOnUsageLinksWithNoChangeAction(WTPartMaster configurationItemMaster) throws WTException, WTPropertyVetoException {
        Map breakdownMap = getBreakdownForConfigurationItem(getLatestIterationOfPart(configurationItemMaster));
        Iterator breakdownIter = breakdownMap.keySet().iterator();
        while (breakdownIter.hasNext()) {
            CIDSInfo cidsInfo = (CIDSInfo) breakdownIter.next();
            WTPart ds = (cidsInfo.getLinkObject() != null) ? cidsInfo.getLinkObject() : cidsInfo.getDesignSoltution();
            boolean updateDS = true;
            // Check for change actions associated to design solution
            WTPartMaster dsMaster = (WTPartMaster)ds.getMaster();
            QueryResult changeActionQR = ChangeHelper2.service.getActionsSatisfiedBy(dsMaster);
            // A design solution keeps its link effectivity when any change action it satisfies
            // addresses this CI.
            if (changeActionQR.size() > 0 ) {
                // Only if change actions are returned check which actions apply
                for (int i = 0; i < changeActionQR.size(); i ++) {
                    ChangeAction changeAction = 
                        (ChangeAction) changeActionQR.nextElement();
                    WTPartMaster nextPartMaster = changeAction.getAddressedPartMaster();
                    //If the partMasters are the same end the traversal of change actions
                    if (nextPartMaster.equals(configurationItemMaster)) {
                        // If one applies end the traversal
                        updateDS = false;
                        break;
                    }
                }
            }
            // If the DS is not linked to any change action for this CI then remove the effectivity 
            if (updateDS) {
                WTPart latestCIPart = getLatestIterationOfPart(configurationItemMaster);
                WTPartUsageLink link = getUsageLinkBetweenCIDS(latestCIPart, ds);
                // A null range removes the calculated group for the link's context.
                updateCalculatedEffectivity(link, getCalculatedEffRecordableContext(link), null);
            }
        }        
    }
    
    public List<WTPart> getDSsForCI(WTPartMaster cImaster) throws WTException {
        CIDSDelegate delegate = (new Change2DelegateFactory()).getCIDSDelegate();
        return delegate.getDSsForCI(cImaster);
    }
    
    public List<WTPart> getAllDSsForLowerLevelPart(WTPart lowerLevelPart) throws WTException, WTPropertyVetoException {
        List designSolutions = new ArrayList();
        EffectivityEngineDelegateFactory factory = new EffectivityEngineDelegateFactory();
        CalculateEffConfigSpecDelegate delegate = factory.getCalculateEffConfigSpecDelegate();
        ConfigSpec configSpec = delegate.getConfigSpecForPart(lowerLevelPart);
        return traversePartStructure(designSolutions, lowerLevelPart, configSpec);
    }

    TypeIdentifier getTypeIdentifier(Object obj) throws WTException {
        TypeIdentifier typeId = null;
        try {
            typeId = TypeIdentifierUtilityHelper.service.getTypeIdentifier(obj);
        } catch (RemoteException e) {
            throw new WTException(e);
        }
        return typeId;
    }

    List<WTPart> traversePartStructure(List<WTPart> designSolutions, WTPart lowerLevelPart, ConfigSpec configSpec) throws WTException, WTPropertyVetoException {
        // Walks upward through the parts that use this part. A design solution found on the way is
        // recorded, and the walk stops climbing at configuration items, so only design solutions
        // below the nearest CI are collected.
        QueryResult usesParts = StructHelper.service.navigateUsedByToIteration(lowerLevelPart, WTPartUsageLink.class, true, configSpec);
        CIDSDelegate delegate = (new Change2DelegateFactory()).getCIDSDelegate();
        while (usesParts.hasMoreElements()) {
            WTPart usesPart = (WTPart) usesParts.nextElement();
            if (delegate.isDesignSolution(usesPart)) {
                // This assumes no design solution is reached twice through different usage paths
                // under the config spec.
                assert !designSolutions.contains(usesPart);
                designSolutions.add(usesPart);
            }
            // Only recursively traverse structure if the part is not a configuration item
            if (!delegate.isConfigurationItem(usesPart)) {
                traversePartStructure(designSolutions, usesPart, configSpec);
            } 
            
        }
        return designSolutions;
    }
    
    /**
     * Calculates the warning effectivity between a particular configuration
     * item and a particular design solution representing a building block.
     * 
     * @param configurationItem
     * @param buildingBlock
     * @return Effectivity
     * @throws WTException
     */
    private Effectivity getWarningEffectivity(WTPart configurationItem, WTPart buildingBlock)
            throws WTException {
        assert configurationItem != null;
        assert buildingBlock != null;

        WTPartMaster configurationItemMaster = (WTPartMaster)configurationItem.getMaster();

        if (logger.isDebugEnabled()) logger.debug("Reading effectivity configuration for configuration item \"" +
            configurationItemMaster.getIdentity() + "\".");
        
        // Load the stored configuration
        EffectivityConfiguration storedConfiguration = readConfiguration(configurationItemMaster);

        // A CI that has never been calculated has no stored configuration and therefore gets an
        // empty warning, not an error.
        if (storedConfiguration == null) {
            return new Effectivity(new java.util.BitSet());
        }
        
        HashMap requirementNodeMap = storedConfiguration.getSetOfRequirementNodes();        
        
        Set changeActions = getAssociatedChangeActionNames(configurationItemMaster, (WTPartMaster)buildingBlock.getMaster());

        Effectivity warningEffectivity = computeWarningEffectivity(changeActions, requirementNodeMap);
        assert warningEffectivity !=null;

        if (logger.isDebugEnabled()){
            String warningEffectivityRange = warningEffectivity.getRange();
            warningEffectivityRange = (warningEffectivityRange == null) ? "" : warningEffectivityRange;        
            assert warningEffectivityRange != null;
            if (warningEffectivityRange.length() == 0 ){
                warningEffectivityRange = "<none>";
            }            
            logger.debug("Warning effectivity computed for configuration item \"" + configurationItemMaster.getIdentity() 
                    + "\" is: " + warningEffectivityRange + ".");
        }
        return warningEffectivity;
    }
    
    /**
     * Queries for and returns the set of Change Action names which solve
     * the configuration item in the specified context of the building block
     * design solution.
     * 
     * @param configurationItemMaster
     * @param buildingBlockMaster
     * @return Set of change action numbers
     */
    Set<String> getAssociatedChangeActionNames(WTPartMaster configurationItemMaster,
            WTPartMaster buildingBlockMaster) {
        if (logger.isDebugEnabled()) logger.debug("Querying for change actions associated to configuration item \"" +
                configurationItemMaster.getIdentity() + "\" and solved by design solution \"" + buildingBlockMaster.getIdentity() + "\".");
        
        try {
            // Get change actions for CI
            QuerySpec changeActionSearchQS = new QuerySpec();
            int t2=changeActionSearchQS.addClassList(ChangeAction.class,false);
            int t3=changeActionSearchQS.addClassList(ChangeActionCandidates.class,false);
            ClassAttribute solvesLinkActionId = new ClassAttribute(ChangeActionCandidates.class,"roleAObjectRef.key.id");
            ClassAttribute actionIDAtt = new ClassAttribute(ChangeAction.class,"thePersistInfo.theObjectIdentifier.id");
            changeActionSearchQS.appendSelectAttribute("number",t2, false);
            // Join
            SearchCondition joinCondi = new SearchCondition(solvesLinkActionId,"=",actionIDAtt);
            changeActionSearchQS.appendWhere(joinCondi,new int[]{t3,t2});
            changeActionSearchQS.appendAnd();
            //Restrain on addressed change action
            SearchCondition addressed = new SearchCondition(ChangeAction.class,"addressedPartMasterReference.key.id", "=",PersistenceHelper.getObjectIdentifier(configurationItemMaster).getId());
            changeActionSearchQS.appendWhere(addressed,new int[]{t2});
            changeActionSearchQS.appendAnd();
            // Relation is defined by two objects
            SearchCondition splitCondition = new SearchCondition(ChangeActionCandidates.class,"roleBObjectRef.key.id", "=",buildingBlockMaster.getPersistInfo().getObjectIdentifier().getId());
            changeActionSearchQS.appendWhere(splitCondition,new int[]{t3});
            changeActionSearchQS.appendAnd();
            // Add intent to the query
            SearchCondition intentCondi = new SearchCondition(ChangeActionCandidates.class,"Intent", "=", ChangeActionIntent.FULFILL);
            changeActionSearchQS.appendWhere(intentCondi,new int[]{t3});
            Set changeActions = new HashSet();
            if (logger.isDebugEnabled()) logger.debug("QuerySpec : " + changeActionSearchQS);
            // Only the number column was selected, so each row is a one-element Object[].
            QueryResult qr = (QueryResult)PersistenceHelper.manager.find((StatementSpec)changeActionSearchQS);
            while (qr.hasMoreElements()) {
              Object[] objs = (Object [])qr.nextElement();
              String number = (String)objs[0];
              changeActions.add(number);
            }
            return changeActions;
          
        } catch (Exception qrpve)
        {
            logger.error("Error querying for change actions: " + qrpve.getMessage());
            throw new WTRuntimeException(qrpve);
        }
        
    } // getAssociatedChangeActionNames
    
    /**
     * Computes the warning effectivity between given a list of change actions
     * and a set of requirement nodes.
     * 
     * @param changeActionNames
     * @param requirementNodeMap
     * @return Effectivity
     * @throws WTException
     */
    Effectivity computeWarningEffectivity(Set changeActionNames, HashMap requirementNodeMap)
            throws WTException {
        if (logger.isTraceEnabled()) logger.trace("Computing warning effectivity.");
        
        Effectivity warningEffectivity = new Effectivity(new java.util.BitSet());
        
        for (Iterator requirementIter = changeActionNames.iterator(); requirementIter.hasNext();) {
            String requirementName = (String) requirementIter.next();
            // Every change action name is expected to have a node in the stored configuration. A
            // missing one passes null to calculateMSNWarning.
            RequirementNode requirementNode = (RequirementNode)requirementNodeMap.get(requirementName);
            
            Effectivity requirementWarningEffectivity = calculateMSNWarning(requirementNode);
            warningEffectivity = EffUtil.union(warningEffectivity, requirementWarningEffectivity);
        }      
        
        assert warningEffectivity != null;
        
        return warningEffectivity;
    }
    
    /**
     * Returns the prefix string which is prepended to the displayable effectivity
     * for objects of the specified type, or the empty string if there is none.
     * 
     * @param typeIdentifier
     *            TypeIdentifier of the object whose prefix will be returned.
     * @return String The prefix.
     * @throws WTException
     */
    private String getEffectivityTypePrefix(TypeIdentifier typeIdentifier) throws WTException {
        String prefix = "";

        if (typeIdentifier != null) {
            EffRangePrefixDelegate delegate = (new EffectivityEngineDelegateFactory())
                    .getClientEffectivityDelegate();
            prefix = delegate.getEffectivityRangePrefix(typeIdentifier);
            // A null prefix from the delegate is normalised to an empty string, so callers never
            // have to check for null.
            prefix = (prefix == null) ? "" : prefix;
        }

        assert prefix != null;

        return prefix;
    }
    
    private String getEffectivityTypePrefix(CalculatedEffRecordable recordable) throws WTException {
        return getEffectivityTypePrefix(recordable, null);
    }
    
    private String getEffectivityTypePrefix(CalculatedEffRecordable recordable, EffRangePrefixDelegate delegate)
            throws WTException {
        String prefix = "";
        if (recordable != null) {
            // A caller that passes a delegate can reuse it across many recordables, as
            // getEffectivityTypePrefixes does.
            if (delegate == null) {
                delegate = (new EffectivityEngineDelegateFactory()).getClientEffectivityDelegate();
            }
            if (delegate != null) {
                prefix = delegate.getEffectivityRangePrefix(recordable);
                prefix = (prefix == null) ? "" : prefix;
            }
        }
        assert prefix != null;
        return prefix;
    }
    
    private Map<CalculatedEffRecordable, String> getEffectivityTypePrefixes(Set<CalculatedEffRecordable> recordables) throws WTException {
        Map prefixMap = new HashMap();
        EffRangePrefixDelegate delegate = (new EffectivityEngineDelegateFactory()).getClientEffectivityDelegate();
        if (recordables != null) {
            Iterator recordablesIter = recordables.iterator();
            while (recordablesIter.hasNext()) {
                CalculatedEffRecordable recordable = (CalculatedEffRecordable) recordablesIter.next();
                String prefix = getEffectivityTypePrefix(recordable, delegate);
                assert prefix != null;
                prefixMap.put(recordable, prefix);
            }
        }
        
        assert prefixMap != null;
        
        return prefixMap;
    }
    
    private String getRangeFromDisplayRange(String displayRange) {
        // Strips the leading word, which is taken to be the type prefix added by
        // prependEffectivityTypePrefix. For example, a display range of "MSN 1-5" gives "1-5",
        // while "1-5" has no space and is returned trimmed. A value containing a space but no
        // prefix would also lose its first word.
        if (displayRange != null && !displayRange.trim().equals("")) {
            String[] displayRangeArray = displayRange.split(" ");
            if (displayRangeArray.length > 1) {
                int prefixLength = displayRangeArray[0].length();
                return displayRange.substring(prefixLength).trim();
            } else {
                return displayRange.trim();
            }
        }
        return displayRange;
    }

    
    /**
     * Prepends the given prefix string to the given displayable effectivity.
     * 
     * @param prefix
     *            Prefix to prepend.
     * @param displayEffectivity
     *            Displayable effectivity.
     * @return String The prefixed effectivity.
     */
    private String prependEffectivityTypePrefix(String prefix, String displayEffectivity) {
        String prefixedEffectivity = displayEffectivity;

        // The prefix is added only when both the prefix and the effectivity are non-blank.
        // Otherwise the effectivity is returned as given, which may be null.
        if (displayEffectivity != null && !displayEffectivity.trim().equals("")
                && prefix != null && !prefix.trim().equals("")) {
            prefixedEffectivity = prefix + " " + displayEffectivity;
        }

        return prefixedEffectivity;
    }
    
} // StandardEffectivityEngineService
