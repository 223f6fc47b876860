package wt.access.agreement;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.access.AccessPermission;
import wt.access.SecurityLabeled;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.State;
import wt.method.RemoteInterface;
import wt.org.WTPrincipalReference;
import wt.pom.UniquenessException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Service interface for Authorization Agreements.
 */
@RemoteInterface
public interface AgreementService {
		
	/**
	 * Create an Authorization Agreement from the set of leaf nodes in objects
	 * , assigning attributes to the agreement. The agreement is assigned the
	 * WTContainer of the WTDocument identified by docRef as scope, the
	 * leaf nodes are assigned to field authorizedObjectLinks, the coordinates of the
	 * leaf nodes becomes the coords attribute of the AuthorizationAgreementItem. If
	 * the leafNode was a proxy-object, the actual object pointed to by the proxy
	 * must be assigned to proxyRef in the AuthorizationAgreementItem.
	 * For each principal in principals create an AuthorizationAgreementPrincipal
	 * links.
	 * 
	 * @param objects
	 *            collection, each element must identify a WTPartUsageLink
	 *            
	 * @param principals
	 *            list of Principals to be permitted access to data according
	 *            to this authorizationAgreement.
	 *            
	 * @param attributes
	 *            attributes to be transferred to the
	 *            AuthorizationAgreement. MUST at least contain number and
	 *            effectiveDate.
	 *            
	 * @param docRef
	 *            reference to the WTDocument legally defining the agreement
	 *            to violate the rules of the agreement is a breach of contract.
	 * @throws AgreementException
	 * @throws WTException
	 * @return an ObjectReference of the newly created AuthorizationAgreement.
	 */
	ObjectReference createAuthorizationAgreement(
			AgreementAttributes attributes, WTCollection principals, WTCollection objects,
			ObjectReference docRef) throws WTException, WTPropertyVetoException;
	
	/**
	 * Create the given Authorization Agreement.
	 * 
	 * @param ag
	 *            the Authorization Agreement to create
	 * @throws WTException
	 * @return the newly created AuthorizationAgreement.
	 */
	AuthorizationAgreement createAgreement(AuthorizationAgreement ag)
	throws WTException;
	
	
	/**
	 * Create an Authorization Agreement from the set of leaf nodes in objects
	 * , assigning attr to the agreement. The agreement is assigned the
	 * WTContainer of the WTDocument identified by docRef as scope, the
	 * leaf nodes are assigned to field authorizedObjectLinks, the coordinates of the
	 * leaf nodes becomes the coords attribute of the AuthorizationAgreementItem. If
	 * the leafNode was a proxy-object, the actual object pointed to by the proxy
	 * must be assigned to proxyRef in the AuthorizationAgreementItem.
	 * For each principal in principals create an AuthorizationAgreementPrincipal
	 * links.
	 * 
	 * @param objects
	 *            collection, each element must identify a WTPartUsageLink
	 *            
	 * @param principals
	 *            list of Principals to be permitted access to data according
	 *            to this authorizationAgreement.
	 *            
	 * @param attr
	 *            attributes to be transferred to the
	 *            AuthorizationAgreement. MUST at least contain number and
	 *            effectiveDate.
	 *            
	 * @param docRef
	 *            reference to the WTDocument legally defining the agreement
	 *            to violate the rules of the agreement is a breach of contract.
	 * @throws AgreementException
	 * @throws WTException
	 * @return the newly created AuthorizationAgreement.
	 */
	@Deprecated
	AuthorizationAgreement createAgreement(
			AgreementAttributes attr, WTCollection principals, WTCollection objects,
			ObjectReference docRef) throws WTException, WTPropertyVetoException;
	
	/**
	 * Update existing authorization agreement.
	 * 
	 * @param ag
	 *            - the AuthorizationAgreement to update
	 * 
	 * @throws WTException
	 * @return AuthorizationAgreement
	 * 
	 */
	AuthorizationAgreement editAgreement(AuthorizationAgreement ag)
	throws WTException;

	/**
	 * delete this authorization agreement from the database, dissolving all
	 * links to Principals and Component. NB: the scope attribute as well as
	 * the link to the WTDocument implementing the agreement are NOT
	 * deleted.
	 * 
	 * @throws AgreementException
	 * @throws WTException
	 */
	void deleteAgreement(AuthorizationAgreement agr) throws WTException;

	/**
	 * create a WTDocumentAgreementLink from the WTDocument documentId to the
	 * Authorization Agreement identified by ObjectReference agreementRef.
	 * 
	 * @throws WTException
	 *             with argument WTDocument identified by parameter cannot be
	 *             retrieved
	 * @throws WTException
	 *             with argument Authorization Agreement identified by parameter cannot be
	 *             retrieved
	 */
	void createDocumentLink(ObjectReference agreementRef,
			ObjectIdentifier documentId) throws WTException;

	/**
	 * retrieve the ObjectReference of the WTDocument implementing the
	 * given Authorization Agreement identified by agreementRef.
	 * 
	 * @throws WTException
	 *             with argument Authorization Agreement identified by parameter cannot be
	 *             retrieved
	 * @throws WTException
	 *             with argument no document linked to the Authorization Agreement
	 */
	ObjectReference getAgreementDocumentRef(ObjectReference agreementRef)
	throws WTException;

	/**
	 * create a linke between the Authorization Agreement identified by agreementRef
	 * and each WTPrincipal in principals.
	 * 
	 * @throws WTException
	 *             with argument Authorization Agreement identified by parameter cannot be
	 *             retrieved
	 */
	void createPrincipalLinks(ObjectReference agreementRef,
			WTCollection principals) throws WTException;

	/**
	 * retrieve the set of WTPrincipals linked to the Authorization Agreement identified
	 * by agreementRef.
	 * 
	 * @throws WTException
	 *             with argument Authorization Agreement identified by parameter cannot be
	 *             retrieved
	 * @throws WTException
	 *             with argument no document linked to the Authorization Agreement
	 */
	WTCollection getAgreementPrincipals(ObjectReference agreementRef)
	throws WTException;

	/**
	 * create a linke between the Authorization Agreement identified by agreementRef
	 * and each WTPartUsageLink in partLinks.
	 * 
	 * @throws WTException
	 *             with argument Authorization Agreement identified by parameter cannot be
	 *             retrieved
	 * @throws WTPropertyVetoException if the Agreement Item cannot be created
	 */
	void createAuthorizedObjectLinks(ObjectReference agreementRef,
			WTCollection partLinks) throws WTException, WTPropertyVetoException;

	/**
	 * retrieve the set of LeafNodes linked to the Authorization Agreement identified
	 * by agreementRef.
	 * 
	 * @throws WTException
	 *             with argument Authorization Agreement identified by parameter cannot be
	 *             retrieved
	 */
	WTCollection getAgreementItems(ObjectReference agreementRef)
	throws WTException;

	/**
	 * create a Folder under the given WTContainer for holding Authorization
	 * Agreements, if a Folder with the name
	 * wt.access.agreement.AgreementService.agreementCabinetName exists nothing is done
	 * 
	 * @param container
	 * 
	 * @throws WTException
	 */
	Cabinet createAuthorizationAgreementCabinet(WTContainerRef container)
	throws WTException;

	/**
	 * Create Authorization Agreement cabinet with the given name under the domain root.
	 * 
	 * @param container
	 * 			reference to a WTContained
	 * @param cabinetName
	 * 			The name to give to the cabinet.
	 * @param adminDomainRef
	 * 			The admin domain under which the cabinet is to be created. If
	 * 			<code>null</code> use the default domain.
	 * @return cabinet if successful
	 * @throws WTException
	 * 
	 */
	Cabinet createAuthorizationAgreementCabinet(WTContainerRef container,
			String cabinetName, AdminDomainRef adminDomainRef)
	throws WTException;
	
	/**
     * returns an authorization agreement cabinet reference from the domain specified.
     *
	 * @param	container
	 * 			reference to a WTContained
	 *  			
	 * @return ref to the authorization agreement cabinet if found
	 * @throws WTException
	 */
	CabinetReference getAuthorizationAgreementCabinetReference(
			WTContainerRef container) throws WTException;

	/**
	 * returns true iff all users has 'permission' on the Authorization Cabinet in the container
	 * specified by container 
	 * 
	 * @param	container
	 * 			reference to a WTContained
	 * @param 	checkMode
	 * 			the permission to check for
	 * @throws WTException
	 */
	boolean hasAgreementCabinetAccess(WTContainerRef container, AccessPermission checkMode)
	throws WTException;
	
	/**
	 * Returns the authorization agreement cabinet of the container, creating it if needed.
	 * @param container
	 * @return cabinet ref
	 * @throws WTException
	 */
	CabinetReference getOrCreateAuthorizationAgreementCabinet(WTContainerRef container)
	throws WTException;
	
	/**
	 * For the specified set of document ids return the latest revision in one of the
	 * given states as of the given date.
	 * @param docids set of document ids
	 * @param fileDate the date to evaluate the revisions at
	 * @param states the life cycle states a revision must be in
	 * @return a map keyed by the document id
	 * @throws WTException
	 */
	Map<ObjectIdentifier, String> getLatestRevisionInStateForDate(WTCollection docids, Timestamp fileDate, ArrayList<State> states) throws WTException, AgreementException;
	
	/** returns true iff the object identified by objectRef is in scope of the Agreement/part pair
	 * identified by aaDerivedFrom, as well as checking that the authorization agreement is in an
	 * 'approved' state, requires that the agreementRef, objectRef and aaDerivedFrom are not 
	 * null and exist in the database.
	 * @param objectRef
	 * @param aaDerivedFrom
	 * @return true iff the object identified by objectRef is in scope of the
	 * Agreement/part pair.
	 * @throws WTException
	 */
	boolean isInAgreementScope(ObjectReference objectRef, 
				ObjectReference aaDerivedFrom)
		throws WTException;
	
	/**
	 * Returns <tt>true</tt> if the specified cloned AgreementItem is in scope
	 * of its parent Authorized Agreement.
	 * @param  licl    The cloned AgreementItem. 
	 * @return <tt>true</tt> iff the licl AgreementItem is in scope of its parent Authorized Agreement.
	 */
	boolean isInAgreementScope(AgreementItem licl) throws WTException;
	
	/**
	 * Returns a value indicating whether the licl AgreementItem is in scope
	 * of its parent Authorized Agreement.
	 * @param   licl    The inactive AgreementItem. 
	 * @return  isInScope||notInScopeProxy||notInScopeContainer||notInScopeMultiLevelSeries
	 * @exception WTException if the licl AgreementItem contains invalid information, 
	 * 				or any rule passed invalid information.
	 * @see     AgreementItemScopeStatus
	 */
	AgreementItemScopeStatus getAgreementItemScopeStatus(AgreementItem licl) throws WTException;
	
	/**
	 * Returns the invalid version ranges of the given objects.
	 * @param versionRanges version ranges keyed by object reference
	 * @return the invalid version ranges
	 * @throws WTException
	 */
	WTCollection findInvalidVersionRanges(HashMap<ObjectReference, List<String>> versionRanges) throws WTException;
	
	/**
	 * Return true is objectRef is in the state 'approved',
	 * as defined by property approvedLifeCycleState in wt.properties
	 * @param objectRef
	 * @return true iff objectRef is in the state 'approved',
	 * @throws WTException
	 */
	boolean isInApprovedState(ObjectReference objectRef)
		throws WTException;
	
	/**
	 * determine if the Agreements Module is enabled. convenience method
	 * @return boolean - true if enabled
	 */
	public boolean isAgreementsEnabled();					

	/**
	 * check if given principal is in role AgreementManager.
	 * @param principal
	 * @return boolean
	 * @throws WTException
	 */
	boolean isAgreementManager(WTPrincipalReference principal)
	throws WTException;
	
	/**
	 * Definition of Agreement Status Codes
	 */
	enum AgreementStatus
	{
		/**
		 * Status of an agreement as reported by getAgreementStatus.
		 */
		INACTIVE,			// inactive or deleted
		/**
		 * Counts as an inactive state, set apart from deletion.
		 */
		SUPERSEDED,			// replaced by other agreement
		/**
		 * Not yet in effect, as opposed to EXPIRED, which has passed its end effectivity date.
		 */
		PENDING,            // waiting to become active
		ACTIVE,             // active
		EXPIRED             // expired thru end effectivity date
	}
	
	/**
	 * Definition of Agreement item scope statuses
	 */
	enum AgreementItemScopeStatus
	{
		/**
		 * Returned by getAgreementItemScopeStatus. Only IN_SCOPE means the item is within its
		 * agreement. Each other value names the single reason it is out of scope.
		 */
		IN_SCOPE,					// in scope
		/**
		 * The item is out of scope because it is in a different container from the agreement's
		 * scope.
		 */
		NOT_IN_SCOPE_CONTAINER,		// not in scope due to different container
		/**
		 * The item is out of scope because a proxy object references it.
		 */
		NOT_IN_SCOPE_PROXY,			// not in scope due to being referenced by a proxy
		/**
		 * The item is out of scope because its master belongs to a multilevel series.
		 */
		NOT_IN_SCOPE_MULTILEVEL_SERIES	// not in scope due to the master being in a Multilevel series.
	}
	
	/**
	 * returns an agreement status code for items where the agreementRef objRef is non-null and of relevant foundation
	 * classes
	 * @param items
	 * @return the status of each item, keyed by its identifier
	 * @throws WTException
	 */
	public Map<ObjectIdentifier, AgreementStatus> getAgreementStatus(WTCollection items)
	throws WTException;

	/**
	 * @param items
	 * @throws WTException
	 */
	public void editAgreementAuthorizedObjects(WTCollection items)
	throws WTException;

	/**
	 * @param items
	 * @throws WTException
	 */
	public void removeAgreementItems(Collection<WTReference> items)
	throws WTException;

	/**
	 * @param agreementRef
	 * @param principalRefs
	 * @throws WTException
	 */
	public void removePrincipalLinks(ObjectReference agreementRef,
			WTCollection principalRefs) throws WTException;

	/**
	 * @param agreementRef
	 * @throws WTException
	 */
	public void removeDocumentLink(ObjectReference agreementRef)
	throws WTException;

	/**
	 * @param agreementMaster
	 * @param name
	 * @param number
	 * @return the updated AuthorizationAgreementMaster
	 * @throws WTException
	 */
	AuthorizationAgreementMaster changeAuthorizationAgreementMasterIdentity(
			AuthorizationAgreementMaster agreementMaster, String name, String number)
	throws WTException, WTPropertyVetoException, UniquenessException;
	
	/**
	 * Returns the name of the agreements cabinet
	 * @return the cabinet name
	 */
	String getAgreementCabinetName();
	
	/**
	 * Returns Authorization Agreements scoped to this SecurityLabeled
	 * @param sl The SecurityLabeled object in question.
	 * @return The Authorization Agreements scoped to this SecurityLabeled
	 * @throws WTException
	 */
	public WTCollection getAuthorizationAgreements(SecurityLabeled sl) throws WTException;
}
