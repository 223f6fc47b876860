package wt.access.agreement;

import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.access.SecurityLabeled;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderingInfo;
import wt.folder.SubFolder;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleState;
import wt.lifecycle.State;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypeDefinitionReference;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.vc.Versioned;

/**
 * This class implements the logic specific to the AgreementService interface.
 */

public class StandardAgreementService extends StandardManager implements AgreementService, AgreementServiceSvr {

    ///////////////////////
    //Class Variables
    ///////////////////////
    protected static final Logger log;
    
	/**
	 * Turns the external type id string given to createAgreement into an Identifier. Only a
	 * TypeIdentifier result is accepted.
	 */
	private static final IdentifierFactory IDENTIFIER_FACTORY;
	
    
    /////////////////////////////////////
    //Instance Methods Section
    /////////////////////////////////////

    /**
     * Creates an agreement in persistent storage with the specified attributes.
     * 
     * @param externalTypeId - external id for the type of the agreement to be created.  Cannot be null or empty string.
     * @see #createAgreement(AuthorizationAgreement)
     */
    private AuthorizationAgreement createAgreement(String externalTypeId,
            String name,
            String number,
            String description,
            Timestamp startDate,
            Timestamp endDate,
            int pendingExpirationInterval,
            ArrayList<State> authorizationLifecycleStates,
            ArrayList<String> authorizedRelatedChangeTypes,
            Map<String,Set<String>> authorizedSecurityLabelValues,
            Folder folder,
            State state)
                    throws WTException, WTPropertyVetoException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (externalTypeId == null)
        {
            // Null arguments throw with resource key "19", and empty or otherwise invalid ones use
            // "18". Every check below follows this pattern.
            String message = "createAgreement: externalTypeId parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"externalTypeId"});
        }//end - null externalTypeId parameter
        if ("".equals(externalTypeId))
        {
            String message = "createAgreement: externalTypeId parameter is invalid(empty string)";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"externalTypeId"});
        }//end - invalid externalTypeId parameter
        if (name == null)
        {
            String message = "createAgreement: name parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"name"});
        }//end - null name parameter
        if ("".equals(name))
        {
            String message = "createAgreement: name parameter is invalid(empty string)";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"name"});
        }//end - invalid name parameter
        if (startDate == null)
        {
            String message = "createAgreement: startDate parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"startDate"});
        }//end - null startDate parameter
        if (endDate == null)
        {
            String message = "createAgreement: endDate parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"endDate"});
        }//end - null endDate parameter
        // Equal start and end dates are allowed; only a start strictly after the end is rejected.
        // This failure raises AgreementException rather than an invalid-parameter exception.
        if (startDate.after(endDate))
        {
            String str = "createAgreement: The start date, " + startDate.toString() + " is later than the End date, " + endDate.toString();
            log.error(str);
            throw new AgreementException(str);
        }//end - start date after end date
        if (folder == null)
        {
            String message = "createAgreement: folder parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"folder"});
        }//end - null folder parameter
        // A null list is allowed and passed to the agreement unchanged, but an empty list is
        // rejected. The same rule applies to the change types and the label map below.
        if (authorizationLifecycleStates != null)
        {
            if (authorizationLifecycleStates.isEmpty())
            {
                String message = "createAgreement: authorizationLifecycleStates must contain at least one state, or be set null";
                log.error(message);
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizationLifecycleStates"});
            }//end - empty list
        }//end - non-null list
        if (authorizedRelatedChangeTypes != null)
        {
            if (authorizedRelatedChangeTypes.isEmpty())
            {
                String message = "createAgreement: authorizedRelatedChangeTypes must contain at least one type, or be set null";
                log.error(message);
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedRelatedChangeTypes"});
            }//end - empty list
        }//end - non-null list
        if (authorizedSecurityLabelValues != null)
        {
            if (authorizedSecurityLabelValues.isEmpty())
            {
                String message = "createAgreement: authorizedSecurityLabelValues must contain at least one security label, or be set null";
                log.error(message);
                throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
            }//end - empty map
            else
            {
                //Validate the map by iterating over the security labels in the set
                Set<String> values = null;
                // Every label must map to a non-null, non-empty value set. The label keys
                // themselves are not checked.
                Iterator<String> itr = authorizedSecurityLabelValues.keySet().iterator();
                while (itr.hasNext())
                {
                    String securityLabel = itr.next();
                    values = authorizedSecurityLabelValues.get(securityLabel);
                    if (values == null)
                    {
                        String message = "createAgreement: a security label cannot have a value in the authorizedSecurityLabelValues set to null";
                        log.error(message);
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
                    }//end - null values
                    if (values.isEmpty())
                    {
                        String message = "createAgreement: a security label must have at least one corresponding security label value in the authorizedSecurityLabelValues map";
                        log.error(message);
                        throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
                    }//end - empty values container
                    if (values.size() > 1)
                    {
                        //If ALL_VALUES is set, then it cannot contain any other values
                        if (values.contains("$PTC_ALL"))
                        {
                            String message = "createAgreement: a security label cannot have any other values if set to ALL_VALUES";
                            log.error(message);
                            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "18", new Object[] {"authorizedSecurityLabelValues"});
                        }//end - invalid set
                    }//end - values size is too big
                }//end - while more security labels
            }//end - non-empty map
        }//end - non-null map
        
        //////////////////////////////////////////////
        //Validate the folder is in the agreement Cabinet
        /////////////////////////////////////////////
        boolean wasEnabled = SessionServerHelper.manager.setAccessEnforced(false);
        try
        {
            // Cabinets are matched by name only, so any folder whose cabinet carries the agreement
            // cabinet name passes.
            if (!folder.getCabinetReference().getName().equals(getAgreementCabinetName()))
            {
                String str = "createAgreement: folder passed in is not in the agreement cabinet";
                log.error(str);
                throw new AgreementException(str);
            }//end - invalid folder
        }//end - try
        finally
        {
            SessionServerHelper.manager.setAccessEnforced(wasEnabled);
        }//end - finally
        
        
        ////////////////////////////////////////////
        //Assign all values to an agreement object
        ////////////////////////////////////////////
        AuthorizationAgreement agreement = AuthorizationAgreement.newAuthorizationAgreement();
        agreement.setName(name);
        // A null number or description leaves the agreement's value untouched rather than setting
        // null.
        if (number != null)
        {
            agreement.setNumber(number);
        }
        if (description != null)
        {
            agreement.setDescription(description);
        }
        agreement.setStartDate(startDate);
        agreement.setEndDate(endDate);
        agreement.setPendingExpirationInterval(pendingExpirationInterval);
        agreement.setAuthorizationLifecycleStates(authorizationLifecycleStates);
        agreement.setAuthorizedRelatedChangeTypes(authorizedRelatedChangeTypes);
        agreement.setSecurityLabelFilter(authorizedSecurityLabelValues);
        agreement.setFolderingInfo(FolderingInfo.newFolderingInfo(folder));
        AdminDomainRef domainRef = null;
        WTContainerRef containerRef = null;
        // The domain and container come from the folder itself when it is a SubFolder or Cabinet.
        // Otherwise they come from the cabinet it references.
        if (folder instanceof SubFolder)
        {
            domainRef = ((SubFolder)folder).getDomainRef();
            containerRef = ((SubFolder)folder).getContainerReference();
        }//end - if folder is a subfolder
        else if (folder instanceof Cabinet)
        {
            domainRef = ((Cabinet)folder).getDomainRef();
            containerRef = ((Cabinet)folder).getContainerReference();
        }//end - if Cabinet has been passed in
        else
        {
            domainRef = ((Cabinet)folder.getCabinetReference().getObject()).getDomainRef();
            containerRef = ((Cabinet)folder.getCabinetReference().getObject()).getContainerReference();
        }//end - get domain ref from the cabinet
        
        agreement.setContainerReference(containerRef);
        agreement.setDomainRef(domainRef);
        
        // The external id must resolve to a TypeIdentifier that has a type definition. Otherwise
        // AgreementException is thrown and nothing is stored.
        Identifier identifier = IDENTIFIER_FACTORY.get(externalTypeId);
        if (identifier instanceof TypeIdentifier)
        {
            TypeIdentifier typeId = (TypeIdentifier)identifier;
            TypeDefinitionReference typeDefRef = TypedUtility.getTypeDefinitionReference(typeId.getTypename());
            if (typeDefRef == null) 
                throw new AgreementException("createAgreement: The external type passed in was invalid: " + externalTypeId);  
            
            agreement.setTypeDefinitionReference(typeDefRef);
            // A null state leaves the agreement's lifecycle state unset.
            if (state != null)
            {
                LifeCycleState lifecycleState = LifeCycleState.newLifeCycleState();
                lifecycleState.setState(state);
                agreement.setState(lifecycleState);
            }//end - if there was a state passed in
        }
        else
        {
            throw new AgreementException("createAgreement: The external type passed in was invalid: " + externalTypeId);
        }//end
        
        // Storing goes through the public overload, so both creation paths end in the same store
        // call.
        return createAgreement(agreement);
    }//end - createAgreement()

    
    /**
     * Creates an agreement in persistent storage from the passed in agreement object.
     * @param agreement - agreement to be created in persistent storage
     * @return - AuthorizationAgreement- newly persisted agreement
     * @throws WTInvalidParameterException - if the agreement passed in is null
     * @throws WTException
     * @see #createAgreement(String, String, String, String, Timestamp, Timestamp, int, ArrayList, ArrayList, Map, Folder, State)
     */
    public AuthorizationAgreement createAgreement(AuthorizationAgreement agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createAgreement: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        
        
        return (AuthorizationAgreement)PersistenceHelper.manager.store(agreement);
    }//end - createAgreement()


    /**
     * Updates the agreement in persistent storage with the same reference as the agreement passed in.
     * @param agreement - agreement object that will replace the agreement in persistence with the same reference
     * @return - AuthorizationAgreement - modified agreement object
     * @throws WTInvalidParameterException - if the agreement parameter is null
     * @throws WTException
     */
    public AuthorizationAgreement editAgreement(AuthorizationAgreement agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "editAgreement: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        

        return (AuthorizationAgreement)PersistenceHelper.manager.modify(agreement);
    }//end - editAgreement()
    
    
    /**
     * Deletes the AuthorizationAgreement from persistence.
     * 
     * @param agreement - agreement to be deleted
     * @throws WTInvalidParameterException - if the agreement is null
     * @throws WTException
     */
    public void deleteAgreement(AuthorizationAgreement agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "deleteAgreement: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        
        
        PersistenceHelper.manager.delete(agreement);
    }//end - deleteAgreement()

    
    /**
     * Creates a link between the passed in agreement and document in persistent storage.
     * @param agreement - authorization to link the document to
     * @param document - document to be associated with the specified AuthorizationAgreement in persistent storage
     * @throws WTInvalidParameterException - if either parameters are null
     * @throws WTException
     */
    public void createDocumentLink(ObjectReference agreement, ObjectIdentifier document)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createDocumentLink: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        if (document == null)
        {
            String message = "createDocumentLink: document parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"document"});
        }//end - null document parameter
        
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // The agreement is resolved before the permission check, so a missing agreement fails
        // first. If the check returns false, this method returns normally without creating the
        // link.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createDocumentLink(authAgreement, document);
        }//end - permission check
    }//end - createDocumentLink()


    /**
     * Returns a reference to the document associated with the agreement passed in.
     * 
     * @param agreement - agreement to return the document reference for
     * @return - ObjectReference - document associated with the specified agreement
     * @throws WTInvalidParameterException - if the agreement parameter is null
     * @throws WTException
     */
    public ObjectReference getAgreementDocumentRef(ObjectReference agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "getAgreementDocumentRef: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        
        return AgreementDataModelManager.getAgreementDocumentRef(agreement);
    }//end - getAgreementDocumentRef()
    
    
    /**
     * Creates links between the agreement object and the principals passed in.
     * If principals is empty, nothing is changed.
     * 
     * @param agreement - agreement to be associated with the principals specified
     * @param principals - collection of principals to be associated with the agreement specified
     * @throws WTInvalidParameterException - if any parameter is null
     * @throws WTException
     */
    public void createPrincipalLinks(ObjectReference agreement, WTCollection principals)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createPrincipalLinks: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        if (principals == null)
        {
            String message = "createPrincipalLinks: principals parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"principals"});
        }//end - null principals parameter
        // An empty collection returns before the agreement is resolved. An unresolvable agreement
        // reference is therefore not detected when there are no principals.
        if (principals.size() == 0) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("createPrincipalLinks: principals was empty.");
            }//end - if debug
            return;
        }//end - empty collection
        
        
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // If the write check returns false, no links are made and this method raises no error
        // itself.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createPrincipalLinks(authAgreement, principals);
        }//end - permission check
    }//end - createPrincipalLinks()

    
    /**
     * Returns a collection of the principals associated with the specified agreement.
     * @param agreement - agreement to return the principals for
     * @return collection of principals associated with the specified agreement
     * @throws WTInvalidParameterException - if the agreement reference is null
     * @throws WTException
     */
    public WTCollection getAgreementPrincipals(ObjectReference agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "getAgreementPrincipals: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        return AgreementDataModelManager.getAgreementPrincipals(agreement);
    }//end - getAgreementPrincipals()
    
    
    /**
     * Creates links between the agreement and the AgreementItem objects passed in.
     * If agreementItems is empty, nothing is changed.
     * @param agreement - agreement reference to be associated with the specified agreement items
     * @param agreementItems - Collection of agreement items to be associated to the agreement specified
     * @throws WTInvalidParameterException - if any argument is null
     * @throws WTException
     */
    public void createAgreementItemLinks(ObjectReference agreement, WTCollection agreementItems)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createAgreementItemLinks: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        if (agreementItems == null)
        {
            String message = "createAgreementItemLinks: agreementItems parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreementItems"});
        }//end - null agreementItems parameter
        // This returns before the agreement is resolved or permission is checked, so an empty
        // collection never fails on either.
        if (agreementItems.size() == 0) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("createAgreementItemLinks: agreementItems was empty.");
            }//end - if debug
            return;
        }//end - empty collection
        
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // A false permission result leaves the agreement's items unchanged with no error from this
        // method.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createAgreementItemLinks(authAgreement, agreementItems);
        }//end - permission check
    }//end - createAgreementItemLinks()
    
    
    /**
     * Returns all AgreementItem objects associated with the specified agreement.
     * @param agreement - agreement to retrieve the associated agreement items for
     * @return - Collection of the agreement items associated with the agreement
     * @throws WTInvalidParameterException - if the agreement parameter is null
     * @throws WTException
     */
    public WTCollection getAgreementItems(ObjectReference agreement)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "getAgreementItems: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        return AgreementDataModelManager.getAgreementItems(agreement);
    }//end - getAgreementItems()
    
    
    /**
     * Creates links between the passed in agreement and the authorized object references specified.
     * If authObjectReferences is empty, nothing is changed.
     * @param agreement - agreement to link to the objects specified
     * @param authObjectReferences - references of the objects to be linked to the agreement specified
     * @throws WTInvalidParameterException - if any argument is null
     * @throws WTPropertyVetoException
     * @throws WTException
     */
    public void createAuthorizedObjectLinks(ObjectReference agreement, WTCollection authObjectReferences)
                throws WTException, WTPropertyVetoException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "createAuthObjectLinks: agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        if (authObjectReferences == null)
        {
            String message = "createAuthObjectLinks: authorizedObjectReferences parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"authorizedObjectReferences"});
        }//end - null authObjectReferences parameter
        // The empty-collection return comes before resolution, so a bad agreement reference goes
        // unnoticed when there is nothing to link.
        if (authObjectReferences.size() == 0) 
        {
            if (log.isDebugEnabled()) 
            {
                log.debug("createAuthObjectLinks: authorizedObjectReferences was empty.");
            }//end - if debug
            return;
        }//end - empty collection

        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        if (authAgreement == null)
        {
            throw new AgreementException("The agreement for agreement reference (" + agreement + ") could not be found.");
        }//end - if no agreement
        
        //Check permission 
        AccessPermission accessPermissionRequired = requiresCreateOrModify(authAgreement);
        // When permission is refused here, the call returns normally and no authorized-object
        // links are created.
        if (checkAgreementWriteAccess(authAgreement, accessPermissionRequired, SessionHelper.getPrincipal()))
        {
            AgreementDataModelManager.createAuthorizedObjectLinks(authAgreement, authObjectReferences);
        }//end - permission check
    }//end - createAuthorizedObjectLinks()

    
    /**
     * This method determines if the SecurityLabeled object is within the scope of this agreement by checking
     * whether the object resides in a container of the agreement.
     * @param agreement - agreement instance to compare securityLabeled reference against
     * @param securityLabeledRef - securityLabeled reference to check for this agreement
     * @return boolean- true if the object is in the agreement's scope, otherwise false; also false if either
     *         reference cannot be resolved.
     * @throws WTInvalidParameterException - if any parameter is null
     * @throws WTException
     */
    public boolean isInAgreementScope(ObjectReference agreement, ObjectReference securityLabeledRef)
                throws WTException
    {
        boolean isInAgreementScope = false;
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreement == null)
        {
            String message = "isInAgreementScope (SecurityLabeled): agreement parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreement"});
        }//end - null agreement parameter
        if (securityLabeledRef == null)
        {
            String message = "isInAgreementScope (SecurityLabeled): securityLabeledRef parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"securityLabeledRef"});
        }//end - null securityLabeledRef parameter
        
        // References that fail to resolve give false rather than an exception; only null
        // references throw.
        AuthorizationAgreement authAgreement = AgreementServerUtilities.getAuthorizationAgreementFromReference(agreement);
        SecurityLabeled securityLabeled = AgreementServerUtilities.getSecurityLabeledFromReference(securityLabeledRef);
        
        if ((authAgreement == null)||(securityLabeled == null))
        {
            //if either doesn't resolve, return false
            if (log.isDebugEnabled())
            {
                log.debug("isInAgreementScope (SecurityLabeled): Returning false because either the AuthorizationAgreement or the SecurityLabeled reference could not be resolved to an actual WTObject.");
            }//end - if
            return isInAgreementScope;
        }//end - if null agreement object or securityLabeled object
        
        return AgreementServerUtilities.isObjectInAgreementContainer(authAgreement, securityLabeled);
    }//end - isInAgreementScope (SecurityLabeled)
    
    
    /**
     * This method determines if the AgreementItem passed in is within the bounds of the agreement 
     * referenced in this object.
     * The method returns true if the item's scope status is IN_SCOPE, otherwise false is returned.
     * 
     * @param agreementItem - Object to check within the scope of the specified agreement.
     * @return boolean- true if the item is in scope, otherwise false.
     * @throws WTInvalidParameterException - if the agreement item parameter is null
     * @throws WTException
     */
    public boolean isInAgreementScope(AgreementItem agreementItem)
                throws WTException
    {
        // Any status other than IN_SCOPE yields false, including the proxy and series cases. A
        // null or unknown item throws from the status call.
        AgreementService.AgreementItemScopeStatus itemScopeState = getAgreementItemScopeStatus(agreementItem);
        return AgreementService.AgreementItemScopeStatus.IN_SCOPE.equals(itemScopeState);
    }//end - isInAgreementScope (AgreementItem)
    
    
    /**
     * Returns the scope status of the AgreementItem passed in against its agreement.
     * For an AgreementAuthorizedObject, the object must be in the agreement's container scope and, if a
     * series name is set, be Versioned with an unchanged series. AgreementAuthorizedProxy items are
     * never in scope.
     * 
     * @param agreementItem - AgreementItem to get the current status for against this agreement
     * @return AgreementService.AgreementItemScopeStatus - the current status for this item
     * @throws WTInvalidParameterException
     * @throws WTException
     */
    public AgreementService.AgreementItemScopeStatus getAgreementItemScopeStatus(AgreementItem agreementItem)
                throws WTException
    {
        //////////////////////////////////////
        //Argument Validation 
        //////////////////////////////////////
        if (agreementItem == null)
        {
            String message = "getAgreementItemScopeStatus (AgreementItem): agreementItem parameter is null";
            log.error(message);
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", new Object[] {"agreementItem"});
        }//end - null agreementItem parameter

        // The status starts at IN_SCOPE and is only ever lowered by the checks below. An in-scope
        // object with no series name stays IN_SCOPE.
        AgreementService.AgreementItemScopeStatus itemScopeStatus = AgreementService.AgreementItemScopeStatus.IN_SCOPE;
        
        if (agreementItem instanceof AgreementAuthorizedObject)
        {
            AgreementAuthorizedObject authObject = (AgreementAuthorizedObject)agreementItem;
            // The container check runs first. An item outside the container gets
            // NOT_IN_SCOPE_CONTAINER even if its series would also mismatch, and the series is
            // never read in that case.
            boolean isInAgreementScope = isInAgreementScope(agreementItem.getAgreementReference(), authObject.getSecurityLabeledReference());
            if (isInAgreementScope)
            {
                //Only need to validate the series if the AgreementAuthorizedObject has a series name set
                String authObjSeriesName = authObject.getAuthObjSeriesName();
                if (authObjSeriesName != null)
                {
                    //Versioned object is needed, so only allow SecurityLabeled versioned objects to be scoped to
                    //a Versioned object series.
                    ObjectReference objRef = authObject.getSecurityLabeledReference();
                    // The referenced class is checked before the object is loaded. A non-Versioned
                    // object therefore raises AgreementException instead of failing on the cast
                    // below.
                    if (!Versioned.class.isAssignableFrom(objRef.getReferencedClass()))
                    {
                        String message = "getAgreementItemScopeStatus (AgreementItem): MultilevelSeries set, but SecurityLabeled object not Versioned; SecurityLabeled object: " + objRef;
                        log.error(message);
                        throw new AgreementException("wt.access.agreement.agreementResource", "A MultilevelSeries name is set in the AgreementAuthorizedObject, but the SecurityLabeled object associated with this AgreementAuthorizedObject is not Versioned", null);
                    }//end - if no versioned object member
                    //check the series, since item is versioned
                    Versioned vObject = (Versioned)objRef.getObject();
                    String objectSeriesName = vObject.getMaster().getSeries();
                    // authObjSeriesName is non-null here, so a null series on the object counts as
                    // a mismatch.
                    if (authObjSeriesName.equals(objectSeriesName) == false)
                    {
                        //Series changed, don't allow authorization
                        if (log.isDebugEnabled())
                        {
                            log.debug("getAgreementItemScopeStatus (AgreementItem): MultilevelSeries changed.  MultilevelSeries is: " + objectSeriesName + "; expected: " + authObjSeriesName);
                        }//end - if debug
                        itemScopeStatus = AgreementService.AgreementItemScopeStatus.NOT_IN_SCOPE_MULTILEVEL_SERIES;
                    }//end - if objectSeriesName doesn't match
                }//end - if authObjSeriesName isn't null
            }//end - in agreement scope
            else
            {
                itemScopeStatus = AgreementService.AgreementItemScopeStatus.NOT_IN_SCOPE_CONTAINER;
            }//end - else not in agreement scope
        }//end - if AgreementAuthorizedObject
        else if (agreementItem instanceof AgreementAuthorizedProxy)
        {
            // A proxy item is always reported out of scope, whatever its agreement holds.
            itemScopeStatus = AgreementService.AgreementItemScopeStatus.NOT_IN_SCOPE_PROXY;
        }//end - if AgreementAuthorizedProxy
        else
        {
            // Only the two known item subtypes are handled; any other AgreementItem type throws.
            String message = "getAgreementItemScopeStatus (AgreementItem): An unknown type of AgreementItem was passed in: " + agreementItem;
            log.error(message);
            throw new WTInvalidParameterException("AgreementItem: " + agreementItem + " is an unknown AgreementItem type.");
        }//end - else -if unknown item passed in
        
        return itemScopeStatus;
    }//end - getAgreementItemScopeStatus (AgreementItem)
    

    /**
     * Validates the start/end version range given for each Versioned object passed in.
     * Objects that are not Versioned, whose series cannot be resolved, or whose start and end versions
     * are equal are skipped.
     * 
     * @param inputObjects - map of object references to a list holding the start version and the end version
     * @return  WTCollection- collection of the input object references whose version ranges are invalid
     * @throws WTException
     */
    public WTCollection findInvalidVersionRanges(HashMap<ObjectReference, java.util.List<String>> inputObjects)
                throws WTException
    {
        WTCollection invalidObjects = new WTArrayList();
        // inputObjects must not be null, since isEmpty is called on it directly. An empty map
        // returns an empty, modifiable collection.
        if (inputObjects.isEmpty())
        {
            if (log.isDebugEnabled())
            {
                log.debug("findInvalidVersionRanges: inputObjects parameter is empty; return empty result.");
            }//end - if debug
            return invalidObjects;
        }//end - empty input set
        
        Set entries = inputObjects.entrySet();
        //Iterate over the set of Versioned objects, and verify each one uses valid ranges
        for (Iterator<?> iterator = entries.iterator() ; iterator.hasNext() ; )
        {
            // The entry set is iterated as a raw Set, so each entry is cast back to its declared
            // types. The result follows the map's iteration order, which HashMap does not define.
            Map.Entry<ObjectReference, java.util.List<String>> entry = (Map.Entry<ObjectReference, java.util.List<String>>)iterator.next();
            
            //Get the entries key-value pair(object ref-start/end version strings)
            ObjectReference entryKey = entry.getKey();
            java.util.List<String> entryValueList = (java.util.List<String>)entry.getValue();
            
            //Validate the version range to represent the Versioned object of the entry
            ObjectReference inputObjRef = null;
            String seriesName = null;
            Class<?> baseImplementingClass = null;
            SecurityLabeled securityLabeledObject = null;
            //Get the internal object reference stored
            inputObjRef = (ObjectReference)entryKey;
            // The lookups below use this rebuilt reference, while entryKey is what gets reported.
            inputObjRef = ObjectReference.newObjectReference(inputObjRef);
            
            //Get the objects implementing class
            boolean wasEnabled = SessionServerHelper.manager.setAccessEnforced(false);
            // Access enforcement is turned off only while the input object and its labeled object
            // are loaded, so the check does not depend on whether the caller can read them. The
            // finally block restores the caller's setting on every path, including the continue
            // taken for an unsupported type.
            try
            {
                //we need the object in context to determine if it is Versioned or not.
                Persistable persistable = inputObjRef.getObject();
                // For an AgreementAuthorizedObject a stored series name takes precedence, and the
                // labeled object is loaded only when no series name is stored. The class check
                // uses the referenced class, so it needs no object load.
                if (persistable instanceof AgreementAuthorizedObject)
                {
                    AgreementAuthorizedObject authObject = (AgreementAuthorizedObject)persistable;
                    seriesName = authObject.getAuthObjSeriesName();
                    if (seriesName == null)
                    {
                        securityLabeledObject = (SecurityLabeled)authObject.getSecurityLabeledReference().getObject();
                    }//end - if no series
                    baseImplementingClass = authObject.getSecurityLabeledReference().getReferencedClass();
                }//end - if AgreementAuthorizedObject
                else if (persistable instanceof SecurityLabeled)
                {
                    baseImplementingClass = (AgreementServerUtilities.getImplementingClass((SecurityLabeled)persistable));
                    securityLabeledObject = (SecurityLabeled)persistable;
                }//end - if SecurityLabeled object is set
                else
                {
                    // Entries that are neither AgreementAuthorizedObject nor SecurityLabeled are
                    // logged and skipped. They are not added to the invalid result.
                    String message = "findInvalidVersionRanges: Object included in input collection is not a SecurityLabeled object.  ObjectIdentifier: " + inputObjRef;
                    log.error(message);
                    continue;
                }//end - else unknown object type
            }//end - try
            finally
            {
                SessionServerHelper.manager.setAccessEnforced(wasEnabled);
            }//end - finally
            
            // Non-Versioned objects have no version range to check and are left out of the result.
            if (Versioned.class.isAssignableFrom(baseImplementingClass) == false)
            {
                //If the object is not Versioned, then don't validate
                if (log.isDebugEnabled())
                {
                    log.debug("findInvalidVersionRanges: inputObject is not Versioned(" + inputObjRef + "); ignore and continue.");
                }//end - if debug
                continue;
            }//end - non versioned object
            
            //set the series ONLY if the baseImplementingClass is Versioned
            if (seriesName == null)
            {
                if (securityLabeledObject != null)
                {
                    seriesName = ((Versioned)securityLabeledObject).getMaster().getSeries();
                }//end - securityLabeledObject != null
                
                // When no series can be found from either source, the entry is skipped rather than
                // reported invalid.
                if (seriesName == null)
                {
                    //Do not allow this object to be added
                    if (log.isDebugEnabled())
                    {
                        log.debug("findInvalidVersionRanges: Cannot retries valid Series for validation(" + inputObjRef + "); ignore and continue.");
                    }//end - if debug
                    continue;
                }//end - can't resolve series
            }//end - if seriesName isn't set from Entry List
            
            
            // Each value list must hold at least two strings, start at index 0 and end at index 1;
            // anything after index 1 is ignored. A shorter list throws IndexOutOfBoundsException,
            // and a null start version throws on the equals call below.
            String startVersion = entryValueList.get(0);
            String endVersion = entryValueList.get(1);
            
            // Equal start and end versions are never validated, so a single-version entry such as
            // "B" to "B" is never reported invalid.
            if (startVersion.equals(endVersion))
            {
                //skip the object and continue
                if (log.isDebugEnabled())
                {
                    log.debug("findInvalidVersionRanges: starting revision equals ending revision(" + inputObjRef + "); ignore and continue.");
                }//end - if debug
                continue;
            }//end - if same revision
          
            // Only an AgreementCollectionException marks the entry invalid; the method's return
            // value is ignored. Any other exception propagates and ends the whole call, so entries
            // not yet visited are never checked.
            try
            {
                //Attempt to validate the range
                AgreementAuthorizedObjectUtilities.isVersionRangeSet(seriesName, startVersion, endVersion, 0, 0);
            }//end - try
            catch (AgreementCollectionException ex)
            {
                //Add the object with the failing version range to the return collection
                if (log.isDebugEnabled())
                {
                    log.debug("findInvalidVersionRanges: AgreementCollectionException - Invalid revision, add object (" + inputObjRef + ") to return collection.");
                }//end - if debug
                // The caller's original key is added, not the reference rebuilt from it, so
                // callers can match results against their own map keys.
                invalidObjects.add(entryKey);
            }//end - catch(AgreementCollectionException
        }//end - for- each object in the set
        
        return invalidObjects;
    }//end - findInvalidVersionRanges (HashMap)

}//end - StandardAgreementService
