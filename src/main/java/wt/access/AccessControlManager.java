package wt.access;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectVectorIfc;
import wt.fc.QueryResult;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.lifecycle.State;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * AccessControlManager is responsible for managing Access Control Lists, Shared Object Access Keys and Permissions.
 */
@RemoteInterface
public interface AccessControlManager {

  /**
   * Determines whether the current user has access to an object for the specified permission.
   * This method is intended for use when a specific user has been set,
   * and no access key has been specified.  Some
   * instances of "Controlled" objects may be "secret keys" which do not contain
   * sufficient information to determine access.
   *
   * @param object An object implementing Controlled.
   * @param aPermission the permission to check
   * @return boolean - true if the object has been granted "aPermission" for the
   *         current user(s)
   * @throws AccessControlException
   */
  boolean checkAccess(java.lang.Object object, AccessPermission aPermission) throws WTException;

  /**
   * Determines whether the current user has access to the objects in a WTCollection for the specified permission.
   * This method is intended for use when a specific user has been set,
   * and no access key has been specified.  Some
   * objects may be "secret keys" which do not contain
   * sufficient information to determine access.
   *
   * @param objCollection A WTCollection of objects implementing Controlled.
   * @param aPermission the permission to check
   * @throws AccessControlException
   */
  void checkAccess(WTCollection objCollection, AccessPermission aPermission) throws WTException;

  /**
   * Determine whether the current user has "aPermission" to create or delete objects of this package/type in the given admin domain.
   *
   * @param admin
   * @param aPermission
   *            permission to test
   * @exception AccessControlException
   */
  void checkAccess(AdminDomainRef admin, String type,
		  AccessPermission aPermission) throws WTException;

  /**
   * Get a hashmap of objects with non-null access for the specified permission.
   *
   * @param objCollection A WTCollectionof objects implementing Controlled.
   * @param aPermission the permission to check
   * @return WTKeyedHashMap where the key is an object from the objCollection
   * (from the objects in the collection that have non-null access)
   * and the associated value is the access key.
   * @throws AccessControlException
   */
  WTKeyedHashMap getAccess(WTCollection objCollection, AccessPermission aPermission) throws WTException;

  /**
   * Get a hashmap of objects with non-null access
   * for the specified permission for the specified principal.
   *
   * @param principal A WTPrincipal to check access for
   * @param objCollection A WTCollection of objects implementing Controlled.
   * @param aPermission the permission to check
   * @return WTKeyedHashMap where the key is an object from the objCollection
   * (from the objects in the collection that have non-null access)
   * and the associated value is the access key.
   * @throws AccessControlException
   */
  WTKeyedHashMap getAccess(WTPrincipal principal,
                           WTCollection objCollection, AccessPermission aPermission)
      throws WTException;

  /**
   * Determine whether the current user has "aPermission" for the specified
   * controlled object.
   *
   * @param anObject - java.lang.Object the object being checked for access
   * @param aPermission - the permission to check
   * @return boolean - true if the object has been granted "aPermission" for the
   *         current user(s) or the current user does have an access key that provides the
   *         needed "aPermission"
   * @throws AccessControlException
   */
  boolean hasAccess(java.lang.Object anObject, AccessPermission aPermission) throws WTException;

  /**
   * Determine whether the current user has any access for the specified permission for the
   * controlled object in the specified collection.
   *
   * @param anObjCollection WTCollection of the object(s) being checked for access
   * @param aPermission - the permission to check
   * @return boolean - true if at least one of the objects in the collection
   * provides "aPermission"
   * for the current user(s) or the current user does have an access key that provides the
   * needed "aPermission"
   * @throws AccessControlException
   */
  boolean hasAccess(WTCollection anObjCollection, AccessPermission aPermission) throws WTException;

  /**
   * Determine whether the specified user has "aPermission" for the specified
   * controlled object.
   * Since there is no support for determining access using access keys
   * when a principal is specified,
   * the access control manager does not return true if an access key
   * would be required to grant the specified permission.
   *
   * @param user - WTPrincipal the user being checked for access
   * @param anObject - java.lang.Object the object being checked for access
   * @param aPermission - the permission to check
   * @return boolean - true if the specified user has been granted "aPermission"
   *         for the current user(s)
   * @throws wt.access.AccessControlException
   */
  boolean hasAccess(WTPrincipal user, java.lang.Object anObject,
                    AccessPermission aPermission) throws WTException;

  /**
   * Determine whether the specified user has "aPermission" for any objects
   * in the specified collection.
   * Since there is no support for determining access using access keys
   * when a principal is specified,
   * the access control manager does not return true if an access key
   * would be required to grant the specified permission.
   *
   * @param user - WTPrincipal the user being checked for access
   * @param anObjCollection WTCollection of the object(s) being checked for access
   * @param aPermission - the permission to check
   * @return boolean - true if the specified user has been granted "aPermission"
   *         for the current user(s)
   * @throws wt.access.AccessControlException
   */
  boolean hasAccess(WTPrincipal user, WTCollection anObjCollection,
                    AccessPermission aPermission) throws WTException;

  /**
  * Determine whether the specified user has "aPermission" to create or delete objects of this package/type in the given admin domain.
  *
  * @param admin the AdminDomainRef representation of an admin domain
  * @param type the string representation of the IBA Type
  * @param state the lifecycle state
  * @param aPermission the permission to test
  * @param user - the WTPrincipal to check the permission for
  * @exception AccessControlException
  */
 boolean hasAccess(WTPrincipal user, String type, AdminDomainRef admin, State state,
		  AccessPermission aPermission) throws WTException;

  /**
   * Return an ObjectVectorIfc containing the objects which which
   * are accessible for the specified requested permission.
   * The
   * ObjectVectorIfc passed to the method will be filtered according
   * to the requested permission.
   *
   * @param ov the ObjectVectorIfc to be filtered
   * @param requestedPermission the permission that is to be granted for an element of the
   * ObjectVectorIfc to be included in the returned ObjectVectorIfc
   * @exception WTException
   */

  ObjectVectorIfc filterObjects(ObjectVectorIfc ov, AccessPermission requestedPermission) throws
      WTException;

  /**
   * Return an QueryResult containing the objects which which
   * are accessible for the specified requested permission.
   * The
   * QueryResult passed to the method will be filtered according
   * to the requested permission.
   *
   * @param ov the QueryResult to be filtered
   * @param requestedPermission the permission that is to be granted for an element of the
   * QueryResult to be included in the returned QueryResult
   * @exception WTException
   * @see #filterObjects(ObjectVectorIfc, AccessPermission)
   */
  QueryResult filterObjects(QueryResult ov,
                            AccessPermission requestedPermission) throws WTException;

  /**
    * This method will return a list of objects from the specified input
    * list that the principal has specified permissions for.
    *
    * @param principal the principal for which access to the items is being checked
    * @param candidateCon a WTSet containing items to be checked for access
    * @param desiredPermissions the set of permissions to determine access for. If more than one
    * permission is supplied, the access will grant an entry if any of the permissions are granted.
    * @exception wt.access.AccessControlException Should the operation fail
    * @return A WTSet of items from the candidateCon for which any of the permissions
    * in desiredPermissions have been granted.
    *
    */
    WTSet filterObjects(WTPrincipal principal, WTSet candidateCon,
                        AccessPermissionSet desiredPermissions) throws WTException;

    /**
    * Creates an access control rule for the specified information.
    *
    * @param adminDomain
    *        what admin domain scopes this rule. If no value it is scoped to
    *        "global".
    * @param securityLabelsFilter
    *        of the face value. If is null it applies to all SecurityLabeled
    *        objects.
    * @param state
    *        what contents of this lifecycle state scope this rule. If no value
    *        it applies for all lifecycle states.
    * @param recipient
    *        who the rule should apply to. If is null it applies to everybody.
    * @param includeOwner
    *        true if owner of the objects governed by the rules is included into
    *        designated recipient class. E.g. if classification rule says that
    *        read permission is restricted for all group members then the owner
    *        of an object is one of affected recipients if it is true.
    * @param effectivePermissions
    *        the permissions to be granted.
    * @param restrictedPermissionsToBeInherited
    *        the permissions to be revoked from the inherited access.
    * @param directlyInheritedPermissions
    *        the inherited permissions to remain "as they are".
    *
    * Return the saved rule.
    */
    AccessControlRule createAccessControlRule(AdminDomainRef adminDomain,
                                              String securityLabelsFilter, State state,
                                              WTPrincipalReference recipient, boolean includeOwner,
                                              AccessPermissionSet effectivePermissions,
                                              AccessPermissionSet restrictedPermissionsToBeInherited,
                                              AccessPermissionSet directlyInheritedPermissions)
      throws WTException;

  /**
   * Simplified form of
   * {@link #createAccessControlRule(AdminDomainRef, String, State, WTPrincipalReference, boolean, AccessPermissionSet, AccessPermissionSet, AccessPermissionSet)}
   * without the owner flag and the directly inherited permissions.
   *
   * @exception WTException
   */
  void createAccessControlRule(AdminDomainRef adminDomain, String securityLabels,
                                      State state, WTPrincipalReference recipient,
                                      AccessPermissionSet effectivePermissions,
                                      AccessPermissionSet restrictedPermissionsToBeInherited)
      throws WTException;

  /**
   * This method updates or creates an access control rule for the specified information.
   *
   * @param adminDomain
   *        what admin domain scopes this rule. If no value it is scoped to
   *        "global".
   * @param securityLabels
   *        of the face value. If is null it applies to all SecurityLabeled
   *        objects.
   * @param state
   *        what contents of this lifecycle state scope this rule. If no value
   *        it applies for all lifecycle states.
   * @param recipient
   *        who the rule should apply to. If is null it ALL_USERS.
   * @param includeOwner
   *        true if owner of the objects governed by the rules is included into
   *        designated recipient class. E.g. if classification rule says that
   *        read permission is restricted for all group members then the owner
   *        of an object is one of affected recipients if it is true.
   * @param effectivePermissions the permissions to be granted.
   * @param restrictedPermissionsToBeInherited
   *        the permissions to be revoked from the inherited access.
   * @param directlyInheritedPermissions
   *        the inherited permissions to remain "as they are".
   * @exception WTException
   * @return  the saved rule.
   *
   */
  AccessControlRule updateAccessControlRule(AdminDomainRef adminDomain,
                                            String securityLabels,
                                            State state, WTPrincipalReference recipient,
                                            boolean includeOwner,
                                            AccessPermissionSet effectivePermissions,
                                            AccessPermissionSet restrictedPermissionsToBeInherited,
                                            AccessPermissionSet directlyInheritedPermissions)
      throws WTException;

  /**
   * Deletes an access control rule.
   * @param domainRef
   * @param securityLabels
   * @param state
   * @param recipientRef
   * @param includeOwner
   * @throws WTException
   */
    void deleteAccessControlRule(AdminDomainRef domainRef, String securityLabels,
          State state, WTPrincipalReference recipientRef, boolean includeOwner)
    throws WTException;

    void deleteAccessControlRules (AdminDomainRef domainRef) throws WTException;

    /**
     * Looks a rule up by the same five values that deleteAccessControlRule takes and that
     * updateAccessControlRule uses ahead of the permission sets. The includeOwner flag is part of
     * that key, so rules that differ only in this flag are looked up separately.
     */
    AccessControlRule getAccessControlRule(AdminDomainRef adminDomain, String securityLabels,
                                                   State state, WTPrincipalReference recipient,
                                                   boolean includeOwner) throws WTException;

    /**
     * Returns the rules scoped to a single admin domain, typed as AccessControlRule, unlike
     * getAccessPolicyRules, which returns a raw Enumeration.
     */
    Collection<AccessControlRule> getAccessControlRules(AdminDomainRef adminDomain) throws WTException;

  /**
   * Returns an access policy using the specified selector.
   *
   * @param selector that is associated with the item that is the subject of the policy.
   * It is used to identify an existing policy.
   * @return the PolicyAcl that specifies the effective permissions.
   * @throws WTException
   */
  PolicyAcl getPolicyAcl(AccessSelector selector) throws WTException;

  /**
   * Returns the access policy rule for the specified information.
   * @param selector that is associated with the item that is the subject of the policy.
   * It is used to identify an existing policy.
   * @exception WTException
   * @return The policy rule.
   */
  AccessPolicyRule getAccessPolicyRule(AccessSelector selector) throws WTException;

  /**
   * Returns an Enumeration of all of the access policy rules for the specified admin domain
   *
   * @param adminDomain the adminDomain for which the policy rules are being queried
   * @exception WTException
   * @return an Enumeration of all of the access policy rules for the specified admin domain
   */
  Enumeration getAccessPolicyRules(AdminDomainRef adminDomain) throws WTException;

  /**
   * Returns the surrogate attributes for the specified class.
   */
  Hashtable getSurrogateAttributes(java.lang.Class Class) throws WTException;

  /**
   * Adds a right (of any sort) to the ACL of a specific AccessControlled Object.
   * Note that the right added affects only this object - not any similar objects. Also note that
   * if this method is being used and overwrite permission has not been granted for the object,
   * adding a right of the same type will not overwrite the existing data, but rather add a new
   * entry. The affected object will be the one referenced by the sourceRef in the shared key
   * passed to this method.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal to whom the
   * specific right is granted.
   * All subclasses of WTPrincipal are permissible arguments as well as \AccessPermission\.ALL.
   * @param sharedObjectKey An AdHocAccessKey, which is the Shared Object Access Key being granted.
   * @param specificRight AccessPermission - the specific
   * (static) right being granted to principalRef - all of {@link AccessPermission}.ALL or a particular
   * {@link AccessPermission} are legitimate values.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException - no access to the ACL of the object.
   * @internal
   */
  AdHocControlled addPermission(AdHocControlled anObject,
                                WTPrincipalReference principalRef, AccessPermission specificRight,
                                AdHocAccessKey sharedObjectKey) throws WTException;

  /**
   * Adds a vector of rights to the per-object ACL of an Access Controlled Object.
   * Note that the right added affects only this object - not any similar objects. Also note that
   * if this method is being used and overwrite permission has not been granted for the object,
   * adding a right of the same type will not overwrite the existing data, but rather add a new
   * entry. The affected object will be the one referenced by the sourceRef in the shared key
   * passed to this method.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef - the Reference of the principal to whom the specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   * @param sharedObjectKey An AdHocAccessKey, which is the Shared Object Access Key being granted.
   * @param specificRight AccessPermission - the specific (static) right being
   * granted to principalRef. All of AccessPermission.ALL or a particular AccessPermission
   * are legitimate values.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException - no access to the ACL of the object.
   * @internal
   */

  AdHocControlled addPermissions(AdHocControlled anObject,
                                 WTPrincipalReference principalRef, Vector specificRight,
                                 AdHocAccessKey sharedObjectKey) throws WTException;
  /**
   * Adds a vector of rights to the per-object ACL of an Access Controlled Object.
   * Note that the right added affects only this object - not any similar objects. Also note that
   * if this method is being used and overwrite permission has not been granted for the object,
   * adding a right of the same type will not overwrite the existing data, but rather add a new
   * entry. The affected object will be the one referenced by the sourceRef in the shared key
   * passed to this method.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef - the Reference of the principal to whom the specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   * @param sharedObjectKey An AdHocAccessKey, which is the Shared Object Access Key being granted.
   * @param specificRight AccessPermission - the specific (static) right being
   * granted to principalRef. All of AccessPermission.ALL or a particular AccessPermission
   * are legitimate values.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException - no access to the ACL of the object.
   * @internal
   */

  AdHocControlled addPermissions(AdHocControlled anObject,
                                 WTPrincipalReference principalRef, Vector specificRight,
                                 AdHocAccessKey sharedObjectKey, long aclArch) throws WTException;

  /**
   *
   * Copy the access control list from one object to another.
   * If the activation flag of the ACL is true then the original object's ACL will be referenced as
   * the parent form in the form chain of the targetObject's ACL, and both objects will have
   * non-empty ACLs which are now under control of the ACL from the original object.
   * If the activation flag is false then the original object's ACL entries are copied into
   * the target object's ACL. An attempt to copy an ACL from an object that has no ACL information is
   * a no-op.
   *
   * @param originalObject - the source of the Access Control List being copied. Note that RMI methods
   * will create copies of the objects involved which are copied by value rather than by reference.
   * @param targetObject - the object which will inherit the ACL of the original object
   * depending on the state of "activate",
   * either by inheritance or by copying the values in the case
   * of DupACLAnalog grant entries.
   * @param accessKey this access key is checked for access against the ACL of the original
   * object and must enable access for a successful copy.
   * @exception AccessControlException
   * @return AdHocControlled - the targetObject - the object with the changed ACL.
   * @see #copyPermissions(AdHocControlled, AdHocControlled, AdHocAccessKey, long)
   *
   */
  AdHocControlled copyPermissions(AdHocControlled originalObject,
                                  AdHocControlled targetObject, AdHocAccessKey accessKey) throws WTException;

  /**
   *
   * Copy the access control list from one object to another.
   * If the activation flag of the ACL is true then the original object's ACL will be referenced as
   * the parent form in the form chain of the targetObject's ACL, and both objects will have
   * non-empty ACLs which are now under control of the ACL from the original object.
   * If the activation flag is false then the original object's ACL entries are copied into
   * the target object's ACL. An attempt to copy an ACL from an object that has no ACL information is
   * a no-op.
   *
   * @param originalObject - the source of the Access Control List being copied. Note that RMI methods
   * will create copies of the objects involved which are copied by value rather than by reference.
   * @param targetObject - the object which will inherit the ACL of the original object
   * depending on the state of "activate",
   * either by inheritance or by copying the values in the case
   * of DupACLAnalog grant entries.
   * @param accessKey this access key is checked for access against the ACL of the original
   * object and must enable access for a successful copy.
   * @param activate if true then activate the original object, otherwise makes a copy
   * of the ACL from the original object.
   * @exception AccessControlException
   * @see #copyPermissions(AdHocControlled, AdHocControlled, AdHocAccessKey)
   * @return AdHocControlled - the targetObject - the object with the changed ACL.
   *
   */
  AdHocControlled copyPermissions(AdHocControlled originalObject,
                                  AdHocControlled targetObject, AdHocAccessKey accessKey,
                                  long activate) throws WTException;

  /**
   * Helper method. If the persistable argument is an adminlockable instance which is present in
   * some administratively locked domain an access cause of "Administratively Locked" instance
   * will be returned. In all other cases null will be returned
   *
   */
  AccessPermissionSet getAdminLockRestrictedPermissions(WTPrincipal principal, AdministrativelyLockable obj, boolean
      checkOwnership) throws WTException;

  /**
   * Get the set of permissions by which the specified user would be allowed to use the
   * specified object.
   *
   * @param user the specified user
   * @param checkOwnership whether ownership is taken into account
   * @param accessControlObj the object instance being used
   * @return AccessPermissionSet the set of permissions this user has for the object
   * or null if there are none.
   * @throws WTException
   */
  AccessPermissionSet getPermissions(WTPrincipal user, boolean checkOwnership,
                                           AccessControlled accessControlObj) throws WTException;

  /**
   * Get the set of permissions by which the specified user would be allowed to use the
   * specified object.
   *
   * @param user the specified user
   * @param accessControlObj the object instance being used
   * @return AccessPermissionSet the set of permissions this user has for the object
   * or null if there are none.
   * @throws WTException
   */
  AccessPermissionSet getPermissions(WTPrincipal user, AccessControlled accessControlObj) throws
      WTException;

  /**
   * Get the set of permissions by which the specified user would be allowed to use
   * each object of the collection.
   *
   * @param user A WTPrincipal
   * @param objCollection A collection of objects of Class Controlled.
   * @return a WTKeyedHashMap where the key is the object and the value is the
   * AccessPermissionSet containing the permissions granted to the user on
   * that object
   * @throws WTException
   * @see #getPermissions(WTPrincipal user,AccessControlled accessControlObj)
   */
  WTKeyedHashMap getPermissions(WTPrincipal user, WTCollection objCollection)
        throws WTException;

  /**
   * Get the removable rights to an object
   * by the specified principal. The argument, principalRef,
   * limits the return values to only those rights granted to the specified user via AccessPermission.ALL
   * or to the user explicitly. No use is made of any membership information.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal whose Rights are to be revoked.
   * All subclasses of WTPrincipal are permissible arguments as well as AccessPermission.ALL.
   * @param securityList - sharedObjectKey[]- empty or the safeguard key which must belong to the same AccessControlList as the
   * object (referenced in the object's AccessForm's sourceRef which in fact is the reference to the object
   * when the form is not a transient).
   * @return A
   * Vector of strings identifying which rights are removable on the designated
   * Object with the AccessControlList on it.
   * @throws WTException - no access to the ACL.
   * @internal
   */
  EnumeratorVector getPermissions(AdHocControlled anObject,
                                         WTPrincipalReference principalRef, AdHocAccessKey securityList)
        throws WTException;

  /**
   * Get the removable rights to an object
   * by the specified principal. The argument, principalRef,
   * limits the return values to only those rights granted to the specified user via AccessPermission.ALL or to
   * the user explicitly. No use is made of any membership information.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal whose Rights are to be revoked.
   * All subclasses of WTPrincipal are permissible arguments as well as AccessPermission.ALL.
   * @param securityList - sharedObjectKey[]- empty or the safeguard key which must belong to the same AccessControlList as the
   * object (referenced in the object's AccessForm's sourceRef which in fact is the reference to the object
   * when the form is not a transient).
   * @return A
   * Vector of strings identifying which rights are removable on the designated
   * Object with the AccessControlList on it.
   * @throws WTException - no access to the ACL.
   * @internal
   */
  EnumeratorVector getPermissions(AdHocControlled anObject,
                                         WTPrincipalReference principalRef, AdHocAccessKey securityList, long aclArch)
        throws WTException;

  /**
   * Removes a specific right from the ACL of an object.
   * The argument, principalRef,
   * limits the permission removed to only its occurrence as a permission granted to the specified
   * principal(s) via AccessPermission.ALL or to the user explicitly. No use is made of any membership information.
   * If more than one right of the same type is on the ACL, only one
   * will be removed.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal whose Rights are to be revoked.
   * All subclasses of WTPrincipal are permissible arguments as well as AccessPermission.ALL.
   * @param securityList - sharedObjectKey[]- empty or the safeguard key which must belong to the same AccessControlList as the
   * object (referenced in the object's AccessForm's sourceRef which in fact is the reference to the object
   * when the form is not a transient).
   * @param specificRight AccessPermission - the specific
   * (static) right being removed from the specific or inclusive entry
   * depending on the signature of this method.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException - no access to the ACL.
   * @internal
   */
  AdHocControlled removePermission(AdHocControlled anObject,
                                   WTPrincipalReference principalRef, AccessPermission specificRight,
                                   AdHocAccessKey securityList) throws WTException;

  /**
   * Removes a specific right from the ACL of an object.
   * The argument, principalRef,
   * limits the permission removed to only its occurrence as a permission granted to the specified
   * principal(s) via AccessPermission.ALL or to the user explicitly. No use is made of any membership information.
   * If more than one right of the same type is on the ACL, only one
   * will be removed.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal whose Rights are to be revoked.
   * All subclasses of WTPrincipal are permissible arguments as well as AccessPermission.ALL.
   * @param securityList - sharedObjectKey[]- empty or the safeguard key which must belong to the same AccessControlList as the
   * object (referenced in the object's AccessForm's sourceRef
   * which in fact is the reference to the object
   * when the form is not a transient).
   * @param specificRight AccessPermission - the specific
   * (static) right being removed from the specific or inclusive entry
   * depending on the signature of this method.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException - no access to the ACL.
   * @internal
   */
  AdHocControlled removePermission(AdHocControlled anObject,
                                   WTPrincipalReference principalRef, AccessPermission specificRight,
                                   AdHocAccessKey securityList, long aclArch) throws WTException;

  /**
   * Removes a set of rights from the per-object ACL.
   * The argument, principalRef, limits the set permission removed to only its occurrence
   * as a permission granted to the specified
   * principal(s) via AccessPermission.ALL or to the user explicitly.
   * No use is made of any membership information in defining which entry is processed.
   * If more than one right of the same type is on the ACL, only one
   * will be removed.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef - the Reference of the principal to whom the specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   *
   * @param securityList - sharedObjectKey[]- empty or the safeguard key which must belong to the same AccessControlList as the
   * object (referenced in the object's AccessForm's sourceRef
   * which in fact is the reference to the object
   * when the form is not a transient).
   * @param specificRight Vector - the specific
   * rights being removed from the specific entry.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException
   *
   *
   */

  AdHocControlled removePermissions(AdHocControlled anObject,
                                    WTPrincipalReference principalRef, Vector specificRight,
                                    AdHocAccessKey securityList) throws WTException;

  /**
   * Removes a set of rights from the ACL.
   * The argument, principalRef, limits the set permission removed to only its occurrence
   * as a permission granted to the specified
   * principal(s) via AccessPermission.ALL or to the user explicitly. No use is made of any membership
   * information.
   * If more than one right of the same type is on the ACL, only one
   * will be removed.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef - the Reference of the principal to whom the specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   *
   * @param securityList - sharedObjectKey[]- empty or the safeguard key which must belong to the same AccessControlList as the
   * object (referenced in the object's AccessForm's sourceRef
   * which in fact is the reference to the object
   * when the form is not a transient).
   * @param specificRight Vector - the specific
   * rights being removed from the specific entry.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException
   *
   *
   */

  AdHocControlled removePermissions(AdHocControlled anObject,
                                    WTPrincipalReference principalRef, Vector specificRight,
                                    AdHocAccessKey securityList, long aclArch) throws WTException;


  /**
   * Removes all entries from an ACL and deactivates it. After this call
   * a form is in essence a form without access control (i.e. not really
   * associated with the controlled object).
   *
   * @param anObject A class implementing AccessControlled.
   * @param aNullifyKey The key relating the form has access to being removed.
   *
   * @return  Returns the object with the changed ACL.
   * Note that the actual ACL form is not removed from the object.
   *
   * @throws WTException
   * @see #removePermissions(AdHocControlled, AdHocAccessKey, long)
   *
   */
  AdHocControlled removePermissions(AdHocControlled anObject,
                                    AdHocAccessKey aNullifyKey) throws WTException;

  /**
   * Removes all entries from an ACL and deactivates it. After this call
   * a form is in essence a form without access control (i.e. not really
   * associated with the controlled object).
   *
   * @param anObject A class implementing AccessControlled.
   * @param securityList empty or the keys with which access to the form & object are desired
   * @param aclArch the bitmask of OR'd ACL properties controlling architectural behavior of the form
   *
   * @return  Returns the object with the changed ACL.
   * Note that the actual ACL form is not removed from the object.
   *
   * @throws WTException
   * @see #removePermissions(AdHocControlled, AdHocAccessKey)
   *
   */
  AdHocControlled removePermissions(AdHocControlled anObject,
                                    AdHocAccessKey securityList, long aclArch) throws WTException;

  /**
   * Sets a specific right on the per-object ACL.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal to whom the
   * specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   * @param securityList the key being granted.
   * @param specificRight the specific right being
   * granted to principalRef.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException
   */
  AdHocControlled setPermission(AdHocControlled anObject,
                                WTPrincipalReference principalRef, AccessPermission specificRight,
                                AdHocAccessKey securityList) throws WTException;

  /**
   * Sets a specific right on the per-object ACL.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal to whom the
   * specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   * @param securityList empty or the keys with which access to the form & object are desired
   * @param specificRight the specific right being
   * granted to principalRef.
   * @param aclArch the bitmask of OR'd ACL properties controlling architectural behavior of the form
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException
   */
  AdHocControlled setPermission(AdHocControlled anObject,
                                WTPrincipalReference principalRef, AccessPermission specificRight,
                                AdHocAccessKey securityList, long aclArch) throws WTException;

  /**
   * Sets a vector of rights on the per-object ACL.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal to whom the
   * specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   * @param securityList the key being granted.
   * @param specificRight A Vector of the specific rights being
   * granted to principalRef.
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException
   */
  AdHocControlled setPermissions(AdHocControlled anObject,
                                 WTPrincipalReference principalRef, Vector specificRight,
                                 AdHocAccessKey securityList) throws WTException;

  /**
   * Sets a vector of rights on the per-object ACL.
   *
   * @param anObject A class implementing AccessControlled.
   * @param principalRef WTPrincipalReference - the Reference of the principal to whom the
   * specific right is granted All
   * subclasses of WTPrincipal are permissible arguments as well as AccessControlList.ALL.
   * @param securityList empty or the keys with which access to the form & object are desired
   * @param specificRight A Vector of the specific rights being
   * granted to principalRef.
   * @param aclArch the bitmask of OR'd ACL properties controlling architectural behavior of the form
   * @return AdHocControlled - the object with the changed ACL.
   * @throws WTException
   */
  AdHocControlled setPermissions(AdHocControlled anObject,
                                 WTPrincipalReference principalRef, Vector specificRight,
                                 AdHocAccessKey securityList, long aclArch) throws WTException;


  /**
   *   Return a printable representation of the entries of an ACL.
   *   This method is primarily intended
   *   as an aid to debugging and is NOT a localized method.
   *
   * @param adHocControlled the object whose ACL is being shown.
   */
  String showPermissions(AdHocControlled adHocControlled) throws WTException;

  /**
   * Returns the entries of an ACL.
   *
   * @param anAcl the AccessControlList being queried.
   */
  Enumeration getEntries(AccessControlList anAcl) throws WTException;

  /**
   * An application may emit events from an application domain. The type of the event
   * is specified by eventType.
   * There will be one access attribute; the Principal executing the emitEvent method.
   *
   * @param eventType String: a valid event type
   * @param source - the source object to be included in the event,
   * preferably an object that is accessible to the receiver of the event.
   * @param permission - the AccessPermission which must be granted to the current user when this method is
   * invoked.
   * @param message may be null
   * @throws WTException
   */
  void emitAccessEvent(String eventType, Object source, AccessPermission permission, WTMessage message)
      throws WTException;

  /**
   * Gets all defined SecurityLabels with their allowed values for the specified IBA type.
   * @param forType the IBA Attribute Container type name for which the SecurityLabels the definitions are to be retrieved.
   * @return map where security labels are keys and their values sets are the mapped values.
   * @throws WTException
   */
  Map<String, String> getDefinedSecurityLabels(String forType) throws WTException;

  /**
   * Gets the string value of the specified SecurityLabel attached to the given Controlled object.
   *
   * @param controlled The controlled object to get SecurityLabel from.
   * @param securityLabel The SecurityLabel being retrieved. The argument should be a valid Security Label assigned to the IBA type of the object.
   * @return a localized string representation of the value of the SecurityLabel attached to a Controlled object or <code>null</code> if this label
   *         is not set.
   * @throws WTException
   */
  String getSecurityLabel(SecurityLabeled controlled, String securityLabel) throws WTException;

  /**
   * Gets the values of the specified Security Label assigned to objects of the specified IBA type.
   *
   * @param typeName the name of the IBA type of the objects being queried.
   * @param labelName the name of the Security Label.
   * @return the localized values of the Security Label assigned to all the objects of the specified type.
   * @throws WTException
   */
  String getSecurityLabel(String typeName, String labelName) throws WTException;

  /**
   * Gets security label values with their current values set on a given Controlled object.
   *
   * @param controlled The controlled object to get SecurityLabels from.
   * @return The map where security labels are keys and their values are mapped values.
   * @throws WTException
   */
  Map<String, String> getSecurityLabels(SecurityLabeled controlled) throws WTException;

  /**
   * Gets security label values with their current values set on a given collection of Controlled objects.
   *
   * @param collection The collection of objects which labels we want to get.
   * @return WTKeyedMap of the given set of objects with thier SecurityLabels map.
   * @throws WTException
   */
  WTKeyedMap getSecurityLabels(WTCollection collection) throws WTException;

  /**
   * Gets security label values with their current value set for the specified IBA type.
   *
   * @param forType The name of the Attribute Container (IBA) type whose Security Labels current values are to be retrieved.
   * @return The map where security labels are keys and their values are mapped values.
   * @throws WTException
   */
  Map<String, String> getSecurityLabels(String forType) throws WTException;

  /**
   * Gets string representation of the SecurityLabels of the given Controlled object suitable for posting to an output
   * stream or displaying to the user.
   *
   * @param controlled the controlled object which string representation of Security Labels is being retrieved and formatted.
   * @return a formatted string representing the Security Labels of the given Controlled object.
   * @throws WTException
   */
  String getSecurityLabelsStringRepresentation(SecurityLabeled controlled) throws WTException;

  /**
   * Determines if security labels should be shown for an item.
   *
   * @param item the state-dependent item.
   * @return
   * @throws WTException
   */
  public boolean showSecurityLabelsGlyph(SecurityLabeled item) throws WTException;

    /**
     * Gets collection of security labels that were acknowledged by the user.
     *
     * @param securityLabeled The securityLabeled object which acknowledgments of security labels is being returned.
     * @param principal for which to return acknowledgement label values or <code>null</code> for the current principal.
     * @return a collection of Security Labels acknowledged by the given user.
     * @throws WTException
     */
    ArrayList<SecurityLabeledDownloadAcknowledgment> getSecurityLabeledDownloadAcknowledgments(
          SecurityLabeled securityLabeled, WTPrincipal principal) throws WTException;

    /**
     * Gets collection of security labels that were acknowledged by the current user.
     *
     * @param securityLabeled The securityLabeled object which acknowledgments of security labels is being returned.
     * @return a collection of Security Labels acknowledged by the current user:
     * @throws WTException
     */
    ArrayList<SecurityLabeledDownloadAcknowledgment> getSecurityLabeledDownloadAcknowledgments(
          SecurityLabeled securityLabeled) throws WTException;
}
