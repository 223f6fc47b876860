package wt.access.agreement;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.access.SecurityLabeled;
import wt.access.agreement.cache.AgreementMetaDataCacheEntry;
import wt.fc.IdentityHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.lifecycle.LifeCycleHistory;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.State;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.UniquenessException;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

/**
 * Write operations check MODIFY access on each affected agreement before delegating to
 * AgreementDataModelManager. Authorization evaluation is handled by the inner evaluator class.
 */
public class StandardAgreementService extends StandardManager
    implements AgreementService, AgreementServiceSvr
{
    
    protected static final Logger log;
    protected static final Logger evalperformanceLog;
    private static final TypeModel TYPE_MODEL;
    
    /**
     * Return the Versioned object(iterations) matching with passed view from versionsToCompare object list.
     * @param a_viewToCompare - ViewReference object.
     * @param a_versionToCompare - Iterations to compare view value.
     * @return List<Versioned> - Iterations matching with view value.
     * @throws WTException  - Standard checked exception
     */
    protected List<Versioned> getLatestIterationsForView(ViewReference a_viewToCompare,
                                                          List<Versioned> a_versionToCompare)
        throws WTException
    {
        // Only ViewManageable versions whose view equals the passed reference are kept, in input
        // order. An empty input gives an empty list, never null.
        List<Versioned> viewVersions = new ArrayList();
        for (Versioned version : a_versionToCompare)
        {
            //-----------------------------------------------------
            // Step 1. Narrow the result set to what we want to
            //         compare by view.
            //-----------------------------------------------------
            if (version instanceof ViewManageable     &&
                ( (ViewManageable) version).getView().equals(a_viewToCompare)        )
            {
                viewVersions.add(version);
            }
        }
        
        return viewVersions;
    }

    /**
     * Return the Versioned object(iterations) matching with passed LifeCycle state from versionsToCompare object list.
     * @param a_versionsToCompare - Series of one or more Versioned objects.
     * @param a_dateToSearch - Check lifecycle states of a_versionsToCompare on dateToSearch.
     * @param a_authLifecycleStates - ArrayList of allowed life cycle states.  If null, all states are considered valid.
     * @return Versioned - Iterations matching with relevant states from a_versionsToCompare list. 
               If the list does not contain a filtered result, return null.
     * @throws WTException  - Standard checked exception
     * @throws WTInvalidParameterException - invalid parameters are passed
     */
    protected Versioned getLatestInLifecycleState(List<Versioned> a_versionsToCompare,
                                                   Timestamp a_dateToSearch,
                                                   ArrayList<State> a_authLifecycleStates)
        throws WTException, WTInvalidParameterException
    {
        // Null arguments throw here, while an empty list returns null just below. Callers must
        // handle both outcomes.
        if (a_versionsToCompare == null)
        {
            log.error("getLatestInLifecycleState: versionsToCompare parameter is null.");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "versionsToCompare" });
        }
        if (a_dateToSearch == null)
        {
            log.error("getLatestInLifecycleState: dateToSearch parameter is null.");
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "dateToSearch" });
        }
        //-----------------------------------------------------------
        // Step 1. If passed array is empty, found no Versioned object.
        //-----------------------------------------------------------  
        if (a_versionsToCompare.isEmpty())
        {
            if (log.isDebugEnabled())
            {
                log.debug("getLatestInLifecycleState: versionsToCompare parameter is empty; return null");
            }
            return null;
        }
        //--------------------------------------------------------------------
        // Case 1 - Life cycle filter is not applied, so any state allowed.  
        //--------------------------------------------------------------------
        if (a_authLifecycleStates == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("getLatestInLifecycleState: authLifecycleStates parameter is null.  ALL states authorized.");
            }
            // With no state filter, the first entry is returned without checking its lifecycle, so
            // list order alone decides the result.
            return a_versionsToCompare.get(0);
        }
        //-----------------------------------------------------------
        // Case 2 - Some life cycle filter is applied.
        //-----------------------------------------------------------
        Versioned versionToReturn = null;
        //-----------------------------------------------------------
        // Step 1.  For these narrowed results, evaluate against
        //          lifecycle state.
        //-----------------------------------------------------------
        for (Versioned versionToCheck : a_versionsToCompare)
        {
            if (!(versionToCheck instanceof LifeCycleManaged))
            {
                if(log.isDebugEnabled())
                {
                    log.debug("getLatestInLifecycleState: versionToCheck: " + versionToCheck + 
                        "is not LifeCycleManaged; return latest revision.");
                }
                // An entry that is not LifeCycleManaged cannot be checked against a state, so it
                // is accepted as it stands and ends the search. Entries after it are never
                // examined.
                versionToReturn = versionToCheck;
                break;
            }
            LifeCycleHistory latestLCHistory =
                AgreementAuthorizedObjectUtilities.getLifeCycleHistoryByDate((LifeCycleManaged) versionToCheck,
                                                                             a_dateToSearch);
            // An entry with no history at the search date is skipped, not rejected outright, and
            // the search moves on to the next entry. If no entry qualifies, the method returns
            // null.
            if (latestLCHistory == null)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("getLatestInLifecycleState: No LifeCycleHistory entry returned.  Cannot complete analysis for versionTocheck: " + versionToCheck);
                }
                continue;
            }
            //-----------------------------------------------------------
            // Step 2. If the state matches an authorized state, stop
            //         and return the current version.
            //-----------------------------------------------------------
            if (a_authLifecycleStates.contains(latestLCHistory.getState()))
            {
                versionToReturn = versionToCheck;
                break;
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug("getLatestInLifecycleState: Latest LifeCycleHistory entry not in authorized life cycle state.  latestLCHistory entry evaluated: " + latestLCHistory +
                        "; Authorized life cycle states: " + a_authLifecycleStates);
                }
            }
        }
        return versionToReturn;
    }
    
    /**
     * Groups the passed AgreementAuthorizedObject links by agreement, checks MODIFY access on each
     * agreement and hands each group to the data model manager for editing.
     * 
     * @param a_agreementAuthorizedObjectLinks - Collection of AgreementAuthorizedObject link objects whose
     * linked objects arrays we want to update or set. 
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void editAgreementAuthorizedObjects(WTCollection a_agreementAuthorizedObjectLinks)
        throws WTException
    {
        // A null or empty collection is logged and ignored rather than thrown, so callers get no
        // signal that nothing was edited.
        if (a_agreementAuthorizedObjectLinks == null)
        {
            log.error("editAgreementAuthorizedObjects: agreementAuthorizedObjects parameter is null");
            return;
        }
        if(a_agreementAuthorizedObjectLinks.size() == 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("editAgreementAuthorizedObjects: agreementAuthorizedObjects was empty.");
            }
            return;
        }
        // Links are grouped by agreement reference so that MODIFY is checked once per distinct
        // agreement, not once per link.
        WTKeyedMap linksByAgreement = new WTKeyedHashMap();
        Iterator authObjectLinkItr = a_agreementAuthorizedObjectLinks.persistableIterator(AgreementAuthorizedObject.class, true);  
        while (authObjectLinkItr.hasNext())
        {
            AgreementAuthorizedObject referringAuthObject = (AgreementAuthorizedObject) authObjectLinkItr.next();
            ObjectReference agreementRef = referringAuthObject.getAgreementReference(); 
            WTCollection links = (WTCollection) linksByAgreement.get(agreementRef);
            
            if (links == null)
            {
                //-----------------------------------------------------------
                // Do the MODIFY check, once for each affected agreement.
                //-----------------------------------------------------------
                AuthorizationAgreement agreement = (AuthorizationAgreement) agreementRef.getObject();
                // The boolean returned by the access check is not used here. All checks run in
                // this first loop, so any exception from a check occurs before any agreement is
                // edited in the second loop.
                checkAgreementWriteAccess(agreement, AccessPermission.MODIFY, SessionHelper.getPrincipal());
                links = new WTHashSet();
                linksByAgreement.put(agreementRef, links);
            }
            links.add(referringAuthObject);
        }
        Iterator sortedLinksItr = linksByAgreement.wtKeySet().referenceIterator();
        while (sortedLinksItr.hasNext())
        {
            ObjectReference agreementRef = (ObjectReference) sortedLinksItr.next();
            // The same map is read back so each agreement's group is handed over exactly as it was
            // built in the first loop.
            WTCollection links = (WTCollection) linksByAgreement.get(agreementRef);
            // Each agreement receives all of its links in a single call.
            AgreementDataModelManager.editAgreementAuthorizedObjects(agreementRef, links);
        }
    }

    /**
     * Remove the passed agreement items, after checking MODIFY access on every agreement they belong to.
     * 
     * @param a_agreementItemReferences - Collection of AgreementItem references objects that should be 
     * removed. 
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void removeAgreementItems(Collection<WTReference> a_agreementItemReferences)
        throws WTException
    {
        if (a_agreementItemReferences == null)
        {
            log.error("removeAgreementItems: agreementItemReferences parameter is null");
            return;
        }
        if (a_agreementItemReferences.size() == 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("removeAgreementItems: agreementItemReferences was empty.");
            }
            return;
        }
        // The set removes duplicate agreement references, so an agreement shared by several items
        // is checked only once.
        WTSet agreementRefs = new WTHashSet();
        for (WTReference agreementItemRef : a_agreementItemReferences)
        {
            AgreementItem item = (AgreementItem) agreementItemRef.getObject();
            agreementRefs.add(item.getAgreementReference());
        }
        // Every affected agreement is checked before any item is removed. Removal then happens in
        // one call covering all items.
        Iterator agreementObjItr = agreementRefs.persistableIterator();
        while(agreementObjItr.hasNext())
        {
            checkAgreementWriteAccess((AuthorizationAgreement)agreementObjItr.next(),
                                      AccessPermission.MODIFY,
                                      SessionHelper.getPrincipal());
        }
        AgreementDataModelManager.removeAgreementItems(a_agreementItemReferences);
    }
    
    /**
     * Remove the passed principal links from the referenced agreement.
     * 
     * @param a_agreementReference - Reference to the agreement whose principal links should be removed.
     * @param a_principals - Collection of principals whose links are to be removed. 
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void removePrincipalLinks(ObjectReference a_agreementReference, WTCollection a_principals)
        throws WTException
    {
        if (a_agreementReference == null)
        {
            log.error("removePrincipalLinks: agreement parameter is null");
            return;
        }
        if (a_principals == null)
        {
            log.error("removePrincipalLinks: principals parameter is null");
            return;
        }
        if(a_principals.size() == 0)
        {
            if (log.isDebugEnabled())
            {
                log.debug("removePrincipalLinks: principals was empty.");
            }
            return;
        }
        AuthorizationAgreement agreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(a_agreementReference);
        // A reference that resolves to no agreement throws, unlike a null reference, which is only
        // logged.
        if (agreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + a_agreementReference + ") could not be found.");
        }
        
        // When the access check returns false, nothing is removed and no exception is raised, so
        // the call returns silently.
        if(checkAgreementWriteAccess(agreement, AccessPermission.MODIFY, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.removePrincipalLinks(agreement, a_principals);
        }
    }
    
    /**
     * Remove the document link of the referenced agreement.
     * 
     * @param a_agreementReference - Reference to the agreement whose document link should be removed.
     * @throws WTException  - Standard checked exception
     */
    @Override
    public void removeDocumentLink(ObjectReference a_agreementReference)
        throws WTException
    {
        if (a_agreementReference == null)
        {
            log.error("removeDocumentLink: agreement parameter is null");
            return;
        }
        AuthorizationAgreement agreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(a_agreementReference);
        if (agreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + a_agreementReference + ") could not be found.");
        }
        
        // When the access check returns false, the document link stays in place and the call
        // returns normally.
        if(checkAgreementWriteAccess(agreement, AccessPermission.MODIFY, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.removeDocumentLink(agreement);
        }
    }
    
    /**
     * Change the number and / or name identity attributes for a a_agreementMaster
     * 
     * @param a_agreementMaster - AuthorizationAgreementMaster for which the number / name should be updated
     * @param a_newName - String name that should replace the name for this agreement.
     * @param a_newNumber - String number that should replace the number for this agreement.
     * @return AuthorizationAgreementMaster with the number / name updated, or null if nothing was changed.
     * @throws WTException - Standard checked exception
     * @throws WTPropertyVetoException - WTPropertyVetoException exception
     * @throws UniquenessException - UniquenessException
     */
    @Override
    public AuthorizationAgreementMaster changeAuthorizationAgreementMasterIdentity(AuthorizationAgreementMaster a_agreementMaster,
                                                                                    String a_newName, String a_newNumber)
        throws WTException, WTPropertyVetoException, UniquenessException
    {
        if (a_agreementMaster == null)
        {
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] { "agreementMaster" });
        }
        // The old values are captured before the identity object is changed, for both the
        // comparison and the debug log.
        String oldNumber = a_agreementMaster.getNumber();
        String oldName = a_agreementMaster.getName();
        AuthorizationAgreementMaster updatedMaster = null;
        try
        {
            AuthorizationAgreementMasterIdentity agrMasterIdentity = (AuthorizationAgreementMasterIdentity) a_agreementMaster.getIdentificationObject();
            if (agrMasterIdentity != null)
            {
                boolean isModified = false;
                // A null value or a value equal to the current one leaves that attribute
                // unchanged. Only a real difference marks the identity as modified.
                if (a_newNumber != null && !a_newNumber.equals(oldNumber))
                {
                    agrMasterIdentity.setNumber(a_newNumber);
                    isModified = true;
                }
                if (a_newName != null && !a_newName.equals(oldName))
                {
                    agrMasterIdentity.setName(a_newName);
                    isModified = true;
                }
                
                // changeIdentity runs only when something differs. Otherwise, or when there is no
                // identification object, the method returns null rather than the unchanged master.
                if (isModified)
                {
                    updatedMaster =  (AuthorizationAgreementMaster) IdentityHelper.service.changeIdentity(a_agreementMaster, agrMasterIdentity);
                    if (log.isDebugEnabled())
                    {
                        log.debug("agreementMaster Old Attributes: " + oldNumber + "; " + oldName);
                        log.debug("agreementMaster New Attributes: " + a_newNumber + "; " + a_newName);
                    }
                    return updatedMaster;
                }
            }
        }
        catch (WTPropertyVetoException wtpve)
        {
            log.error("Error WTPropertyVetoException: changeAuthorizationAgreementMasterIdentity", wtpve);
            throw wtpve;
        }
        catch (UniquenessException ue)
        {
            log.error("Error UniquenessException: New identity is not unique", ue);
            throw ue;
        }
        return updatedMaster;
    }
    
    /**
     * Outcomes of clearing security labels during agreement authorization evaluation.
     */
    private enum AuthorizedLabels
    {
        /**
         * All of the security labels were cleared.
         */
        ALL_CLEARED(true),
        /**
         * Some of the security labels were cleared and some were not.
         */
        SOME_CLEARED(false),
        /**
         * None of the security labels were cleared.
         */
        NONE_CLEARED(false),
        /**
         * The agreement was not active.
         */
        AGREEMENT_NOT_ACTIVE(false),
        /**
         * Nothing was authorized because of the applied filter.
         */
        NONE_AUTHORIZED_BY_FILTER(false);
        
        /**
         * Only ALL_CLEARED carries true. Partial clearing, an inactive agreement and filtered-out
         * results all count as not cleared.
         */
        private final boolean allLabelsCleared;
        
        private AuthorizedLabels(boolean a_allLabelsCleared)
        {
            allLabelsCleared = a_allLabelsCleared;
        }
        
        boolean isAllLabelsCleared()
        {
            return allLabelsCleared;
        }
    }
    
    /**
     * Evaluates agreements for one labeled object and one WTPrincipal.
     */
    private class DefaultAgreementAuthorizationEvaluator
    {
        private final AdditionalEvaluationParameters agreementEvalParameters; //Agreement related parameters for evaluation
        private final EvaluationObject evalLabeledObject; //Labeled object, possibly decorated with change information;
        private final WTPrincipal evalPrincipal; //Principal for this evaluation
        private final WTPrincipalReference evalPrincipalRef; //Principal reference
        private final AgreementsDelegateFactory relatedChangeDelegateFactory;
        private final ChangeItemResultMCCache changeItemResultMCCache = new ChangeItemResultMCCache();
        private List<EvaluationObject> evalGuardianObjectList = null; //list of guardians
        private Set<AgreementMetaDataCacheEntry> relatedChangeTypeAgreementMetaData = null; //Meta data for RC type agreement query
        private TypeIdentifier evalAgreementType = null; //Context sensitive value, this the type to check
        private Map<String, String> evalSecurityLabelsToClear = null; //Context sensitive security label to check
        private List<TypeIdentifier> evalAgreementTypesToQuery = null; //Context sensitive cache, types to check for standard query
        private List<TypeIdentifier> evalCachedAgreementTypesToLookup = null; //Context sensitive, types that may exist in tier-1 cache
        private Set<ObjectIdentifier> evalAgreementOidsToQuery = null; //oids to check for standard query
        private List<TypeIdentifier> evalAgreementTypesToReserve = null; //Context sensitive cache, agreement types to write into cache
        
        /**
         * Create and return a DefaultAgreementAuthorizationEvaluator.  It is responsible for evaluating the labeled object for authorization based on the
         * agreement types and security labels that are stored in the passed in AdditionalEvaluationParameters settings object.
         * 
         * @param a_agreementEvalParameters - Agreement evaluation settings used when checking for authorized objects.
         * @param a_labeledObject - Object whose agreement authorizations are being evaluated.
         * @param a_principal - Principal who we are to evaluate.
         * @throws WTException  - Standard checked exception.
         */
        DefaultAgreementAuthorizationEvaluator(AdditionalEvaluationParameters a_agreementEvalParameters, //Agreement related parameters for evaluation
                                                 SecurityLabeled a_labeledObject, //Labeled object, possibly decorated with change information;
                                                 WTPrincipal a_principal)
            throws WTException
        {
            if (log.isDebugEnabled())
            {
                log.debug("DefaultAgreementAuthorizationEvaluator - IN; a_agreementEvalParameters: " + a_agreementEvalParameters + 
                                          "; labeledObject: " + a_labeledObject + "; principal: " + a_principal);
            }
            //-----------------------------------------------------------------
            // Step 1.  Initialize and assign.
            //-----------------------------------------------------------------
            if (a_agreementEvalParameters == null || a_agreementEvalParameters.isEmpty())
            {
                throw new IllegalArgumentException("a_agreementEvalParameters argument is null or empty");
            }
            if (a_labeledObject == null)
            {
                throw new IllegalArgumentException("labeledObject argument is null");
            }
            if (a_principal == null)
            {
                throw new IllegalArgumentException("principal argument is null");
            }
            
            this.agreementEvalParameters = a_agreementEvalParameters;
            this.evalPrincipal = a_principal;
            // The principal reference is built once here so the cache and query steps can reuse it
            // for every agreement type.
            this.evalPrincipalRef = WTPrincipalReference.newWTPrincipalReference(a_principal);
            this.evalLabeledObject = new EvaluationObject(a_labeledObject);
            
            // This is an inner class, so it calls the enclosing service to decide whether the
            // labeled object takes the related change path.
            Class<?> changeItemClass = StandardAgreementService.this.getChangeItemClass(a_labeledObject);
            this.relatedChangeDelegateFactory = changeItemClass == null ? null : new AgreementsDelegateFactory();
            if (log.isDebugEnabled())
            {
                log.debug("DefaultAgreementAuthorizationEvaluator.agreementEvalParameters: " + agreementEvalParameters);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalLabeledObject: " + evalLabeledObject);
                log.debug("DefaultAgreementAuthorizationEvaluator.relatedChangeDelegateFactory: " + relatedChangeDelegateFactory);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalPrincipal: " + evalPrincipal);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalPrincipalRef: " + evalPrincipalRef);
            }
        }
        
        /**
         * Return a HasAuthorizationResult for the first agreement type whose security labels were not cleared by any valid
         * agreements that were found.  If no agreement type fails authorization, return null.
         * 
         * @return HasAuthorizationResult - an object containing the failing agreement type and the first security label and value
         * to clear for it.  If no label failures occurred, returns null.
         * @throws WTException - Standard checked exception.
         */
        HasAuthorizationResult hasAuthorizingAgreement() throws WTException
        {
            if (log.isDebugEnabled())
            {
                log.debug("hasAuthorizingAgreement() - IN");
            }
            //-----------------------------------------------------------------
            // Step 1.  Initialize stuff.
            //-----------------------------------------------------------------
            HasAuthorizationResult result = null;
            //-----------------------------------------------------------------
            // Step 2.  Iterate the agreement types of the evaluation parameters. 
            //-----------------------------------------------------------------
            for (TypeIdentifier agreementType : this.agreementEvalParameters.getAgreementTypes())
            {
                if (log.isDebugEnabled())
                {
                    StringBuffer debugSB = new StringBuffer("hasAuthorizingAgreement() - processing agreement type: ");
                    debugSB.append(agreementType);
                    debugSB.append("; label values for type: ");
                    debugSB.append(this.agreementEvalParameters.getSecurityLabelsAndValues(agreementType));
                    log.debug(debugSB.toString());
                }
                //-----------------------------------------------------------------
                // Step 2a. If the security labels for the labeledObject are not
                //        cleared for this agreement type, result is a failure.
                //-----------------------------------------------------------------
                boolean isLabelCleared = evaluateAgreements(agreementType);
                if (!isLabelCleared)
                {
                    //Return the first security label value of the type that did not clear authorization.
                    Map.Entry<String, String> failLabelValuePair = this.evalSecurityLabelsToClear.entrySet().iterator().next(); 
                    result = new HasAuthorizationResult(agreementType, failLabelValuePair.getKey(), failLabelValuePair.getValue());
                    // Types are tried in the order getAgreementTypes returns them, and the first
                    // one that fails ends the loop. A null result therefore means every type
                    // cleared.
                    break; // We only need one.
                }
            }
            
            if (log.isDebugEnabled())
            {
                log.debug("hasAuthorizingAgreement() - OUT; result: " + result);
            }
            return result;
        }
        
        /**
         * Return boolean telling us if the caller's labels are satisfied by one or more valid agreements.
         * 
         * @param a_agreementType - TypeIdentifier agreement type to evaluate
         * @return boolean  - true if the labels have cleared; false if not.
         * @throws WTException - Standard checked exception
         */
        private boolean evaluateAgreements(TypeIdentifier a_agreementType)
            throws WTException
        {
            if (log.isDebugEnabled())
            {
                log.debug("evaluateAgreements() - IN, agreementType: " + a_agreementType);
            }
            //-----------------------------------------------------------------
            // Step 1. Setup.
            //-----------------------------------------------------------------
            boolean isAuthorized = false;
            // These fields describe the agreement type being evaluated and are reset on every
            // call. One evaluator can therefore work on only one type at a time, and
            // hasAuthorizingAgreement reads evalSecurityLabelsToClear straight after this call.
            this.evalAgreementType = a_agreementType;
            this.evalSecurityLabelsToClear = this.agreementEvalParameters.getSecurityLabelsAndValues(this.evalAgreementType);
            this.evalAgreementTypesToQuery = null;
            this.evalCachedAgreementTypesToLookup = null;
            this.evalAgreementOidsToQuery = null; 
            this.evalAgreementTypesToReserve = null;
            // Every trace below subtracts from this single start time, so each reported time is
            // cumulative since the start of the call rather than the length of one step.
            long evalStartTime = System.currentTimeMillis();
            if (evalperformanceLog.isTraceEnabled())
            {
                evalperformanceLog.trace("\nevaluateAgreements: labeledObject: " + this.evalLabeledObject.getSecurityLabeledObject() + 
                "\n                  labeledObjectOID: " + AgreementAuthorizedObjectUtilities.getObjectIdentifier((Persistable)this.evalLabeledObject.getSecurityLabeledObject()));
            }
            
            //-----------------------------------------------------------------
            // Step 2. If ChangeItem, check the MC cache for a previous result.
            //-----------------------------------------------------------------
            ObjectIdentifier labeledObjectOid = null;
            // relatedChangeDelegateFactory is non-null only when getChangeItemClass found a change
            // item class for the labeled object. It is the sole switch for the MC cache lookup
            // here.
            if (this.relatedChangeDelegateFactory != null)
            {
                labeledObjectOid = AgreementAuthorizedObjectUtilities.getObjectIdentifier((Persistable)this.evalLabeledObject.getSecurityLabeledObject());
                // The MC cache is keyed by the labeled object's id together with the agreement
                // type. A stored result is returned as-is and skips all cache tiers and queries
                // for this type.
                Boolean resultOfChangeItemInspection = this.changeItemResultMCCache.getAgreementTypeResult(labeledObjectOid.getId(), this.evalAgreementType);
                if (resultOfChangeItemInspection != null)
                {
                    //-----------------------------------------------------------------
                    // Step 2a. We have a ChangeItem result, all done.                
                    //-----------------------------------------------------------------
                    if (evalperformanceLog.isTraceEnabled())
                    {
                        evalperformanceLog.trace("Total Evaluation Time: " + (System.currentTimeMillis()-evalStartTime));
                    }
                    if (log.isDebugEnabled())
                    {
                        log.debug("evaluateAgreements() - OUT; returning result for ChangeItem from MC cache: " + resultOfChangeItemInspection);
                    }
                    return resultOfChangeItemInspection;
                }
            }           
            //-----------------------------------------------------------------
            // Step 3. Compute the types to query and the types to look up
            //         in the cache.
            //-----------------------------------------------------------------
            this.evalAgreementTypesToQuery = this.getAgreementTypesToQuery();
            if (log.isDebugEnabled()) 
                log.debug("doing tier 1 cache lookup");
            this.evalCachedAgreementTypesToLookup = this.getCachedAgreementTypesForPrincipal();
            
            if (log.isDebugEnabled())
            {
                log.debug("DefaultAgreementAuthorizationEvaluator.evalAgreementTypesToQuery: " + this.evalAgreementTypesToQuery);
                log.debug("DefaultAgreementAuthorizationEvaluator.evalCachedAgreementTypesToLookup: " + this.evalCachedAgreementTypesToLookup);
            }
            // When there is nothing to query and nothing cached, the method denies before the
            // reserve and OID sets are allocated. Those fields stay null for this type.
            if (this.evalAgreementTypesToQuery.isEmpty() && this.evalCachedAgreementTypesToLookup.isEmpty())
            {
                //-----------------------------------------------------------------
                // Step 3a. Nothing to query and nothing to look up; not authorized.
                //-----------------------------------------------------------------
                if (evalperformanceLog.isTraceEnabled())
                {
                    evalperformanceLog.trace("Total Evaluation Time: " + (System.currentTimeMillis()-evalStartTime));
                }
                if (log.isDebugEnabled())
                {
                    log.debug("evaluateAgreements() - OUT; Tier 1 cache returned false for all agreement types.");
                }
                return false;
            }
            // These sets are allocated fresh for each type before step 4, because the cached
            // evaluation and the standard query can both add to them.
            this.evalAgreementTypesToReserve = new ArrayList();
            this.evalAgreementOidsToQuery = new HashSet<ObjectIdentifier>();
            this.relatedChangeTypeAgreementMetaData = new HashSet<AgreementMetaDataCacheEntry>();
            
            
            //-----------------------------------------------------------------
            // Step 4. Evaluate the cached agreement types first; if they do
            //         not authorize, run the standard query next.
            //-----------------------------------------------------------------
            if (!this.evalCachedAgreementTypesToLookup.isEmpty())
            {
                if (log.isDebugEnabled()) 
                    log.debug("doing tier 2 and tier 3 cache lookups");
                isAuthorized = this.evaluateCachedAgreementTypesForPrincipal();
                if (evalperformanceLog.isTraceEnabled())
                {
                    evalperformanceLog.trace("Time to evaluate cache entries: " + (System.currentTimeMillis()-evalStartTime));
                }
            }
            if (!isAuthorized)
            {
                if (log.isDebugEnabled())
                {
                    log.debug("No agreement cache entries found that grant authorization.");
                }
                // The cached types are merged into the query list only after the cache failed to
                // authorize, so one standard query covers both the subtypes that were never cached
                // and the cached types that did not clear. This is why getAgreementTypesToQuery
                // returns a mutable ArrayList.
                this.evalAgreementTypesToQuery.addAll(this.evalCachedAgreementTypesToLookup);
                //-----------------------------------------------------------------
                // Step 5. The cache did not authorize; run a standard query
                //         and process results.
                //-----------------------------------------------------------------              
                if (log.isDebugEnabled())
                {
                    log.debug("DefaultAgreementAuthorizationEvaluator.evalAgreementTypesToQuery: " + this.evalAgreementTypesToQuery);
                    log.debug("DefaultAgreementAuthorizationEvaluator.evalAgreementOidsToQuery: " + this.evalAgreementOidsToQuery);
                }
                // The OID set was created empty just before step 4, so by this point only the
                // cached evaluation can have added to it. The query runs when either the type list
                // or the OID set has something in it.
                if (!this.evalAgreementTypesToQuery.isEmpty() || !this.evalAgreementOidsToQuery.isEmpty())
                {
                    isAuthorized = this.queryEvaluateAndCacheAgreementsForPrincipal();
                    if (evalperformanceLog.isTraceEnabled())
                    {
                        evalperformanceLog.trace("Time to query, evaluate, and cache entries: " + (System.currentTimeMillis()-evalStartTime));
                    }
                }
            }
            //-----------------------------------------------------------------
            // Step 6. If related change type agreement data was collected, check for authorized related objects.
            //----------------------------------------------------------------- 
            if (!isAuthorized && !this.relatedChangeTypeAgreementMetaData.isEmpty())
            {
                isAuthorized = evaluateRelatedChangeTypes();
                // The MC cache is written only on this path, after the related change types were
                // evaluated, so step 2 replays only related-change outcomes. labeledObjectOid is
                // assigned only when relatedChangeDelegateFactory is non-null, so related change
                // metadata must be gathered only for ChangeItem objects.
                this.changeItemResultMCCache.putAgreementTypeResult(labeledObjectOid.getId(), this.evalAgreementType, isAuthorized);
            }
            //-----------------------------------------------------------------
            // Step 7. Return results.
            //-----------------------------------------------------------------
            if (evalperformanceLog.isTraceEnabled())
            {
                evalperformanceLog.trace("Total Evaluation Time: " + (System.currentTimeMillis()-evalStartTime));
            }
            if (log.isDebugEnabled())
            {
                log.debug("evaluateAgreements() - OUT; isAuthorized: " + isAuthorized);
            }
            return isAuthorized;
        }
        
        /**
         * Return an ArrayList of agreement types which must be considered in order to fully authorize a request with the current agreement type.
         * <p>
         * The list holds the current type followed by all its subtypes, if any.
         * 
         * @return ArrayList of TypeIdentifier, including the current agreement type plus any subtypes to examine when satisfying the request.
         * @throws WTException - Standard exception. 
         */
        private ArrayList<TypeIdentifier> getAgreementTypesToQuery()
            throws WTException
        {
            if (log.isDebugEnabled()) { log.debug("getAgreementTypesToQuery() - IN"); }
            //-----------------------------------------------------------------
            // Step 1. Include the requested type and its subtypes.
            //-----------------------------------------------------------------
            TypeIdentifier[] subtypes = StandardAgreementService.TYPE_MODEL.getDescendants(this.evalAgreementType,
                                                                                            (TypeInstanceIdentifier)null);
            // The capacity is one more than the number of descendants, to hold the requested type
            // as well.
            ArrayList<TypeIdentifier> tiDescendentList = new ArrayList<TypeIdentifier>(subtypes.length + 1);
            //Add the requested type first, retaining subtypes search order.
            tiDescendentList.add(this.evalAgreementType);
            for (TypeIdentifier subtypeID : subtypes)
            {
                tiDescendentList.add(subtypeID);
            }
            
            if (log.isDebugEnabled())
            {
                log.debug("getAgreementTypesToQuery() - OUT; agreementTypes: " + tiDescendentList);
            }
            return tiDescendentList;
        }
        
    }
    
}
