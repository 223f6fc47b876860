package wt.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import wt.admin.AdminDomainRef;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.query.QueryException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This is the server side interface of the access package.
 *
 * */
public interface AccessControlManagerSvr {

	/*
	 * values used to control different behavior on deleting AccessControlRule.
	 */
	public static enum DeleteResolution {
		/**
		 * Attribute to specify that exception shall be thrown.
		 */
		THROW_EXCEPTION,
		/*
		 * Attribute to specify that row permission shall also be deleted if in case of no-principal.
		 */
		FORCE_DELETE,
		/**
		 * Attribute to specify that row should not be deleted.
		 */
		SKIP_DELETE,
		/**
		 * Attribute to specify that existing AccessControlRule should be overwritten.
		 */
		OVERWRITE_RULE;

	}


	/**
	 * Retrieve the resolved AccessDetail for specified Principal and AccessControlled
	 * based upon selector's grant, deny and AbsoluteDeny sets of given entryIds or roles.
	 * Note that the AccessControlled must be persistent.
	 * @param principal
	 * @param detailed If true, information about the specific contribution (grant, deny, absolute deny)
	 * will be returned along with product of the basic algebra.
	 * @param accessControlled
	 * @return Collection of AccessDetails
	 * @throws WTException
	 */
	public Collection<AccessDetails> getAccessDetails (WTPrincipal principal, boolean detailed,
			AccessControlled accessControlled)
			throws WTException;

        /**
         * Log access details and return a list with one element for each <code>AccessPermission</code> of an <code>AccessControlled</code>.
         *
         * @param thePrincipal
         * @param theHolder
         * @return A list containing one element for each <code>AccessPermission</code> of an <code>AccessControlled</code>.
         */
        public ArrayList<String> logAccessDetails(WTPrincipal thePrincipal,
                AccessControlled theHolder) throws WTException;

	/**
	 * Retrieve list of AdHocAccessEntry objects which match with AdHocAccessKey,
	 * for a given AdHocControlled.
	 * @param accessControlled
	 * @param accessKey
	 * @return Collection containing AdHocAccessEntry objects
	 * @throws WTException
	 */
	public WTCollection getAdHocEntries (AdHocControlled accessControlled, AdHocAccessKey accessKey)
	throws WTException;

        /** A timing version of the method <code>getAdHocEntries(AdHocControlled accessControlled, AdHocAccessKey accessKey)</code>
         *
         * Retrieve list of AdHocAccessEntry objects which match with AdHocAccessKey,
         * for a given AdHocControlled.
         * @param accessControlled
         * @param accessKey
         * @param timestamp
         * @return Collection containing AdHocAccessEntry objects
         * @throws WTException
         */
   	public WTCollection getAdHocEntries (AdHocControlled accessControlled, AdHocAccessKey accessKey, long timestamp)
   	throws WTException;

	/**
	 * Retrieve map data to display in the access table editor for
	 * a specified collection holder and alias key.
	 * @param theActorPrincipal The Principal (actor) in the client's calling context.
	 * @param theSelector
	 * @param theCollection The collection for which all AdHoc permissions should be returned.
	 * @param theAccessKey
	 * @return Map AccessTableRowData (details) objects keyed by AccessTableRowPrincipal.
	 * @throws WTException
	 */
	public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(WTPrincipal theActorPrincipal, AccessControlled theSelector, WTCollection theCollection, AdHocAccessKey theAccessKey)
	throws WTException;


        /** A timing version of the method <code>getAccessTableRowData(WTPrincipal theActorPrincipal, AccessControlled theSelector, WTCollection theCollection, AdHocAccessKey theAccessKey)</code>
         * @param theActorPrincipal The Principal (actor) in the client's calling context.
         * @param theSelector
         * @param theCollection The collection for which all AdHoc permissions should be returned.
         * @param theAccessKey
         * @param theTimeStamp
         * @return Map AccessTableRowData (details) objects keyed by AccessTableRowPrincipal.
         * @throws WTException
         */
   	public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowData(WTPrincipal theActorPrincipal, AccessControlled theSelector, WTCollection theCollection, AdHocAccessKey theAccessKey, long theTimeStamp)
   	throws WTException;

	/**
	 * Retrieve map data to display in the access rules table editor for
	 * a specified selector and alias key.
     * @param theActorPrincipal The Principal (actor) in the client's calling context.
	 * @param theSelector
	 * @param theAccessKey
	 * @return Map AccessTableRowData (details) objects keyed by AccessTableRowPrincipal.
	 * @throws WTException
	 */
	public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(WTPrincipal theActorPrincipal, AccessControlled theSelector, AdHocAccessKey theAccessKey)
	throws WTException;


        /** A timing version of the method <code>getAccessTableRowDataForRules(WTPrincipal theActorPrincipal,AccessControlled theSelector, AdHocAccessKey theAccessKey)</code>
         * @param theActorPrincipal The Principal (actor) in the client's calling context.
         * @param theSelector
         * @param theAccessKey
         * @param theTimeStamp
         * @return Map AccessTableRowData (details) objects keyed by AccessTableRowPrincipal.
         * @throws WTException
         */
       	public Map<AccessTableRowPrincipal, AccessTableRowPermissions> getAccessTableRowDataForRules(WTPrincipal theActorPrincipal, AccessControlled theSelector, AdHocAccessKey theAccessKey, long theTimeStamp)
    	throws WTException;

	/**
	 * Retrieve a collection of access control rules.
	 * @param domainRef This specifies the particular Administrative Domain for which this AccessControlRule applies
	 * @param acls Boolean indicates to return the associated RoleACLs or not.
	 * @return Collection of AccessControlRule
	 */
	public Collection<AccessControlRule> getAccessControlRules(AdminDomainRef domainRef, boolean acls)
			throws WTException;

	/**
	 * Retrieve the ACL for the given AccessControlled.
	 * @param holder The AccessControlled.
	 * @return PolicyAcl
	 * @throws WTException
	 */
	PolicyAcl getPolicyAcl(AccessControlled holder)
	throws WTException;

	/**
	 * Create universal rule for AdminDomainRef and external type id.
	 * @param domainRef
	 * @param externalTypeId
	 * @param pRef This principal to apply this policy for
	 * @throws WTException
	 */
	void createAllRule (AdminDomainRef domainRef, String externalTypeId, WTPrincipalReference pRef)
	throws WTException;

	/**
	 * Delete a rule provided as a value in map.
	 * @param values WTKeyedHashMap containing rules to delete as its values.
	 * @param resolution Attribute to specify action on encountering no principal case.
	 * @throws WTException
	 */
	void deleteAccessControlRules(WTKeyedHashMap values,
			DeleteResolution resolution)
			throws WTException, WTPropertyVetoException;

	/**
	 * Add the one specified permission for the collection entries.
	 * @param rollEntries
	 * @param principalRef
	 * @param permission
	 * @param accessKey
	 * @throws WTException
	 */
	public void addPermission(WTCollection rollEntries,
			WTPrincipalReference principalRef, AccessPermission permission, AdHocAccessKey accessKey)
	throws WTException;

        /** A timing version of the method <code>addPermission(WTCollection rollEntries, WTPrincipalReference principalRef, AccessPermission permission, AdHocAccessKey accessKey)</code>
         * Add the one specified permission for the collection entries.
         * @param rollEntries
         * @param principalRef
         * @param permission
         * @param accessKey
         * @param stamp
         * @throws WTException
         */
        public void addPermission(WTCollection rollEntries,
                        WTPrincipalReference principalRef, AccessPermission permission, AdHocAccessKey accessKey, long stamp)
        throws WTException;

	/**
	 * Adds specified permissions for a holder, principal and access key.
	 * @param theHolder
	 * @param pRef
	 * @param thePermissions The specified permissions.
	 * @param theAccessKey
	 * @throws WTException
	 */ 
	public void addPermissions (AdHocControlled theHolder,WTPrincipalReference pRef, AccessPermissionSet thePermissions,
			AdHocAccessKey theAccessKey) throws WTException;

        /** A timing version of the method <code>addPermissions(AdHocControlled theHolder, WTPrincipalReference pRef, AccessPermissionSet thePermissions, AdHocAccessKey theAccessKey)</code>
         * Adds specified permissions for a holder, principal and access key.
         * @param theHolder
         * @param pRef
         * @param thePermissions The specified permissions.
         * @param theAccessKey
         * @param stamp
         * @throws WTException
         */
        public void addPermissions (AdHocControlled theHolder,WTPrincipalReference pRef, AccessPermissionSet thePermissions,
                        AdHocAccessKey theAccessKey, long stamp) throws WTException;

	/**
	 * Add the specified permissions for the collection entries using pRef
	 * and alias key.
	 * @param rollEntries
	 * @param pRef
	 * @param thePermissions
	 * @param theAccessKey
	 * @throws WTException 
	 */
	public void addPermissions(WTCollection rollEntries, WTPrincipalReference pRef,
			AccessPermissionSet thePermissions, AdHocAccessKey theAccessKey)
	throws WTException;

	
        /** A timing version of the method <code>addPermissions(WTCollection rollEntries, WTPrincipalReference pRef, AccessPermissionSet thePermissions, AdHocAccessKey theAccessKey)</code>
         * Add the specified permissions for the collection entries using pRef
         * and alias key.
         * @param rollEntries
         * @param pRef
         * @param thePermissions
         * @param theAccessKey
         * @param stamp
         * @throws WTException 
         */
        public void addPermissions(WTCollection rollEntries, WTPrincipalReference pRef,
                        AccessPermissionSet thePermissions, AdHocAccessKey theAccessKey, long stamp)
        throws WTException;

	/**
	 * Modify values of existing permissions for AdHocControlled specified <code>WTPrincipalReference</code>
	 * and alias key.
	 * @param theEntryOrRole
	 * @param pRef
	 * @param oldPermissions Previous permissions.
	 * @param newPermissions New permissions.
	 * @param theAccessKey
	 * @throws WTException
	 */
	public void changePermissions (AdHocControlled theEntryOrRole,WTPrincipalReference pRef,
			AccessPermissionSet oldPermissions, AccessPermissionSet newPermissions, AdHocAccessKey theAccessKey)
	throws WTException;

        /** A timing version of the method <code>changePermissions(AdHocControlled theEntryOrRole,WTPrincipalReference pRef, AccessPermissionSet oldPermissions, AccessPermissionSet newPermissions, AdHocAccessKey theAccessKey)</code>
         * Modify values of existing permissions for AdHocControlled specified <code>WTPrincipalReference</code>
         * and alias key.
         * @param theEntryOrRole
         * @param pRef
         * @param oldPermissions Previous permissions.
         * @param newPermissions New permissions.
         * @param theAccessKey
         * @param stamp
         * @throws WTException
         */
        public void changePermissions (AdHocControlled theEntryOrRole,WTPrincipalReference pRef,
                        AccessPermissionSet oldPermissions, AccessPermissionSet newPermissions, AdHocAccessKey theAccessKey, long stamp)
        throws WTException;
	/**
	 * Changes the permissions of the collection entries with pRef
	 * and the provided alias key.
	 * @param rollEntries
	 * @param pRef
	 * @param oldPermissions
	 * @param newPermissions
	 * @param theAccessKey
	 * @throws WTException
         */
	public void changePermissions(WTCollection rollEntries, WTPrincipalReference pRef, AccessPermissionSet oldPermissions,
			AccessPermissionSet newPermissions, AdHocAccessKey theAccessKey)
	throws WTException;

        /** A timing version of the method <code>changePermissions(WTCollection rollEntries, WTPrincipalReference pRef, AccessPermissionSet oldPermissions, AccessPermissionSet newPermissions, AdHocAccessKey theAccessKey)</code>
         * Changes the permissions of the collection entries with pRef
         * and the provided alias key.
         * @param rollEntries
         * @param pRef
         * @param oldPermissions
         * @param newPermissions
         * @param theAccessKey
         * @param stamp 
         * @throws WTException
         */
        public void changePermissions(WTCollection rollEntries, WTPrincipalReference pRef, AccessPermissionSet oldPermissions,
                        AccessPermissionSet newPermissions, AdHocAccessKey theAccessKey, long stamp)
        throws WTException;

	/**
	 * Copy the permissions from one holder to another.
	 * @param from
	 * @param to
	 * @return AdHocControlled
	 * @throws WTException
	 */
	public AdHocControlled copyPermissions(AdHocControlled from,
			AdHocControlled to)
			throws WTException;

        /**
         * Copy the specified permissions on map from key to value
         * 
         * @param map
         * @throws WTException
         */
        public void copyPermissions (WTValuedMap map )
        throws WTException;

	/**
	 * Copy the permissions of the source to the objects of the collection for the access key.
	 * @param source
	 * @param theCollection
	 * @param theAccessKey
	 * @throws WTException
	 */
	public void copyPermissions (AdHocControlled source, WTCollection theCollection, AdHocAccessKey theAccessKey)
	throws WTException;

        /** A timing version of the method <code>copyPermissions (AdHocControlled source, WTCollection theCollection, AdHocAccessKey theAccessKey)</code>
         * Copy the permissions of the source to the objects of the collection for the access key.
         * @param source
         * @param theCollection
         * @param theAccessKey
         * @param stamp
         * @throws WTException
         */
        public void copyPermissions (AdHocControlled source, WTCollection theCollection, AdHocAccessKey theAccessKey, long stamp)
        throws WTException;

	/**
	 * Reassign the permissions granted to a principal to another principal.
	 * @param obj
	 * @param fromPrincipal
	 * @param toPrincipal
	 * @param theAccessKey
	 * @throws WTException
	 */
	public void reassignPermissions (AdHocControlled obj,
			WTPrincipalReference fromPrincipal, WTPrincipalReference toPrincipal, AdHocAccessKey theAccessKey)
	throws WTException;

        /** 
         * A timing version of the method <code>reassignPermissions (AdHocControlled obj, WTPrincipalReference fromPrincipal, WTPrincipalReference toPrincipal, AdHocAccessKey theAccessKey)</code>
         */
        public void reassignPermissions (AdHocControlled obj,
                        WTPrincipalReference fromPrincipal, WTPrincipalReference toPrincipal, AdHocAccessKey theAccessKey, long stamp)
        throws WTException;

	/**
	 * Remove the one specified permission for the collection entries.
	 * @param rollEntries
	 * @param pRef The target role or principal for which permission is to be removed.
	 * @param permission
	 * @param accessKey
	 * @throws WTException
	 */
	public void removePermission(WTCollection rollEntries, WTPrincipalReference pRef,
			AccessPermission permission, AdHocAccessKey accessKey)
	throws WTException;

        /** A timing version of the method <code>removePermission(WTCollection rollEntries, WTPrincipalReference pRef, AccessPermission permission, AdHocAccessKey accessKey)</code>
         * Remove the one specified permission for the collection entries.
         * @param rollEntries
         * @param pRef The target role or principal for which permission is to be removed.
         * @param permission
         * @param accessKey
         * @param stamp
         * @throws WTException
         */
        public void removePermission(WTCollection rollEntries, WTPrincipalReference pRef,
                        AccessPermission permission, AdHocAccessKey accessKey, long stamp)
        throws WTException;

	/**
	 * Removes the supplied permissions for a specified principal and alias.
	 * @param theEntryOrRole The holder for the entries/collections.
	 * @param pRef The principal
	 * @param thePermissions The permissions objects to remove
	 * @param theAccessKey
	 * @throws WTException
	 */
	public void removePermissions (AdHocControlled theEntryOrRole,
			WTPrincipalReference pRef, AccessPermissionSet thePermissions,
			AdHocAccessKey theAccessKey)
	throws WTException;

        /** 
         *  A timing version of the method <code>removePermissions (AdHocControlled theEntryOrRole,WTPrincipalReference pRef, AccessPermissionSet thePermissions, AdHocAccessKey theAccessKey)</code> 
         */
        public void removePermissions (AdHocControlled theEntryOrRole,
                        WTPrincipalReference pRef, AccessPermissionSet thePermissions,
                        AdHocAccessKey theAccessKey, long stamp)
        throws WTException;

	/**
	 * Remove the permissions of the collection entries for the access key.
	 * @param rollEntries
	 * @param accessKey
	 * @throws WTException
	 */
	public void removePermissions(WTCollection rollEntries, AdHocAccessKey accessKey)
	throws WTException;

	/**
	 * A timing version of the method <code>removePermissions(WTCollection rollEntries, AdHocAccessKey accessKey)</code>
	 * @param rollEntries
	 * @param accessKey
	 * @param stamp
	 * @throws WTException
	 */
	public void removePermissions(WTCollection rollEntries, AdHocAccessKey accessKey, long stamp)
	throws WTException;

        /**
         * Set the permissions for the entry or role and principal for the access key.
         * @param theEntryOrRole
         * @param pRef
         * @param permissionSet
         * @param accessKey
         *  
         * @deprecated Use setPermissions(List, List, List, AdHocAccessKey)
         */
	@Deprecated
	
	public void setPermissions(AdHocControlled theEntryOrRole,
            WTPrincipalReference pRef, AccessPermissionSet permissionSet,
                    AdHocAccessKey accessKey)
					throws WTException;

/**
	 * Set permissions for a list of entries, principal assignments and permission sets.
	 * @param theRollEntries
	 * @param theAssigments
	 * @param thePermissionList
	 * @param accessKey
	 * @throws WTException
	 */
	public void setPermissions(List theRollEntries, List theAssigments, List thePermissionList, AdHocAccessKey accessKey) throws WTException;
	
	/**
	 * Copy the security label values from one object (key in Map) to another object (value in Map).
	 * @param map The Key object is a SecurityLabeled Object.  The Value is also a SecurityLabeled Object.
	 * @throws WTException
	 */
	public void copySecurityLabels(WTValuedMap map)
	throws WTException;

	/**
	 * Copies the security labels from one object to another.
	 * @param from SecurityLabeled
	 * @param to   SecurityLabeled
	 * @throws WTException
	 */
	public void copySecurityLabels (SecurityLabeled from, SecurityLabeled to)
	throws WTException;

	/**
	* Query the editable status of the security labels for the given secured object, from the perspective of the given
	* principal.
	* @param principal The principal for which editable status must be checked.
	* @param securedObject For which security label editable status is required.
	* @return <code>Map</code> keyed by security label string, value of the map is a <code>Boolean</code> that
	* represents the editable status of the security label.
	* @throws WTException
	*/
	public Map<String, Boolean> getEditableStatusForSecurityLabels(WTPrincipal principal,
		SecurityLabeled securedObject) throws WTException;

	/**
	* Query the editable status of the security labels for the given secured objects, from the perspective of the given
	* principal.
	* @param principal The principal for which editable status must be checked.
	* @param securedObject For which security label editable status must be checked.
	* @return <code>Map</code> keyed by security label string, value of the map is a <code>Boolean</code> that
	* represents the editable status of the security label.
	* @throws WTException
	*/
	public Map<String, Boolean> getEditableStatusForSecurityLabels(WTPrincipal principal, WTCollection securedObject)
		throws WTException;

	/**
	 * Return true if secured is restricted by the security label for the principal.
	 * @param principal
	 * @param skipMemberhsip
	 * @param secured The target object to check security labels for
	 * @param label Label to be checked.
	 * @throws WTException
	 * @return True or false
	 */
	public boolean isRestrictedBySecurityLabel (WTPrincipal principal, boolean skipMemberhsip,
			SecurityLabeled secured, String label)
	throws WTException;

	/**
	 * Check if the security labels on this given object restrict the principal.
	 * @param principal
	 * @param target
	 * @return True if restricted, otherwise false.
	 * @throws WTException
	 */
	public boolean isRestrictedBySecurityLabels (WTPrincipal principal, SecurityLabeled target)
	throws WTException;

	/**
	 * Check if the security labels on this given object restrict the principal.
	 * @param principal
	 * @param skipMemberhsip
	 * @param target
	 * @return True if restricted, otherwise false.
	 * @throws WTException
	 */
	public boolean isRestrictedBySecurityLabels (WTPrincipal principal, boolean skipMemberhsip, SecurityLabeled target)
	throws WTException;

	/** 
	 * Check if the security label value restricts the principal.
	 * @param pri The principal.
	 * @param securityLabel The label for which the value is checked. 
	 * @param securityLabelValue The value to check for.
	 * @return boolean true if label value is restricted for the principal, otherwise false.
	 * @throws WTException
	 */
	public boolean isRestrictedBySecurityLabelValue (WTPrincipal pri, String securityLabel,
			String securityLabelValue)
	throws WTException;

	/**
	 * Set the value for the specified label on the target.
	 * @param theSecuredLabels
	 * @param theLabel
	 * @param theLabelValue
	 * @param securityLabelString
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */
	public void setSecurityLabel (SecurityLabeled theSecuredLabels, String theLabel,
			String theLabelValue, boolean securityLabelString)
	throws WTException, WTPropertyVetoException;

	/**
	 * Set the value for the specified label on the objects of the collection.
	 * 
	 * @param theHolder The objects to set the label value on.
	 * @param theLabel
	 * @param theLabelValue
	 * @param securityLabelString
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */

	public void setSecurityLabel (WTCollection theHolder,
			String theLabel, String theLabelValue, boolean securityLabelString)
	throws WTException, WTPropertyVetoException;

/** 
	 * Sets the pairs of security label and related value
	 * from the Map passed for the given secured object.
	 * @param theSecuredLabels
	 * @param theLabelValues Map keyed by label (String) and valued by String. 
	 * @param labelValueLsLockingLabel
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */

	public void setSecurityLabels (SecurityLabeled theSecuredLabels,
			Map<String, String> theLabelValues, boolean labelValueLsLockingLabel)
	throws WTException, WTPropertyVetoException;

        /**
         * Sets the pairs of security label and related value from the Map passed
         * for the objects of the collection.
         * @param securedObject
         * @param securityLabel Map keyed by label (String) and valued by String.
         * @param valueLockingLabel
         * @throws WTException
         * @throws WTPropertyVetoException
         */
        public void setSecurityLabels(WTCollection securedObject, Map<String, String> securityLabel,
                boolean valueLockingLabel) throws WTException, WTPropertyVetoException;

	/** 
	 * Sets the security labels of the given secured object from the given string.
	 * @param theSecuredLabels
	 * @param theLabelValue
	 * @param labelValueLockingLabel
	 *@throws WTPropertyVetoException
	 * @throws WTException
	 */
	public void setSecurityLabels (SecurityLabeled theSecuredLabels,
			String theLabelValue, boolean labelValueLockingLabel)
	throws WTException, WTPropertyVetoException;

	
        /**
         * Sets the security labels of the secured objects in the Map.
         * @param securedObjects Map keyed by SecurityLabeled objects.
         * @param valueLockingLabel
         * @throws WTException
         * @throws WTPropertyVetoException
         */
        public void setSecurityLabels(WTKeyedMap securedObjects, boolean valueLockingLabel)
        throws WTException, WTPropertyVetoException;

	/**
	 * Synchronize the security labels from secured object (key in Map) to another secured object.
	 * @see #copySecurityLabels(WTValuedMap)
	 * @param securedObjects is a Map whose Key object is a SecurityLabeled Object and the Value
	 * is also a SecurityLabeled Object.
	 * @throws WTException
	 */
	public void syncSecurityLabels(WTKeyedMap securedObjects)
	throws WTException;

	/** 
	* Log that the action is not authorized for the principal on the object.
	* @param object The object for which action is denied
	* @param user The principal for which action is denied
	* @param action The AccessPermission action which is denied
	* @throws WTException
	*  
	*/

	public void logNotAuthorized (AccessControlled object,
			WTPrincipal user, AccessPermission action)
	throws WTException;

	/** 
	 * Create the given access control rules.
	 * @param rules
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	public void createAccessControlRules(List<AccessControlRule> rules) throws WTException, WTPropertyVetoException;

	/**
	 * Find the access control rules matching the given rules.
	 * @param rules
	 * @return A List Of AccessControlRule
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 * @throws QueryException
	 */
	public List<AccessControlRule> findAccessControlRules(List<AccessControlRule> rules)
	throws WTException, QueryException, WTPropertyVetoException;
	
	 /**
	 * Update and persist the permissions of the rules provided.
	 * @param rules The rules to update.
	 * @see AccessControlRule#setGrantPermissions(AccessPermissionSet)
	 * @see AccessControlRule#setDenyPermissions(AccessPermissionSet)
	 * @see AccessControlRule#setAbsoluteDenyPermissions(AccessPermissionSet)
	 *  
	 */
	public void updateAccessControlRules(List<AccessControlRule> rules)
			throws WTException, WTPropertyVetoException;	

}
