package wt.org;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NameAlreadyBoundException;
import javax.naming.OperationNotSupportedException;
import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainerRef;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * StandardOrganizationServicesManager is the manager class that provides
 * basic user-dependent services for:
 * <ul>
 *    <li>Creating new principals (WTUser, WTGroup, WTOrganization)
 *    <li>Storing the principal in Windchill
 *    <li>Retrieving existing principals
 * </ul>
 *
 * @see WTPrincipal
 */
public class StandardOrganizationServicesManager
      extends StandardManager
      implements OrganizationServicesManager, Serializable {

   private static boolean CACHE_PRINCIPALS;
   private static boolean CACHE_INTERNAL_GROUPS;

   /**
    * When false, _createNewPrincipal updates the principal cache and the ufid itself.
    */
   private boolean eventListenersRegistered = false;
   private static final Logger logger;
   private static final Logger infoLogger;


   private void _updateAttributesForPrincipal(WTPrincipal wtPrincipal,
         HashMap attrsMap, HashMap newAttrValuesMap,
         HashMap oldAttrValuesMap,
         HashMap principalAttrsMap,
         HashSet attributesToMakeNull) {
      HashMap<String, String[]> newPendingAttrValuesMap = new HashMap<String, String[]>();
      boolean isNewValue = false;
      // update the internal wtprincipal attributes with the ldap updated values
      Iterator<String> newAttrValIter = newAttrValuesMap.keySet().iterator();
      while (newAttrValIter.hasNext()) {
         isNewValue = false;
         String attrValKey = newAttrValIter.next();
         // let's get the mapping of the ldap attribute to the wtprincipal
         // attribute
         String wtAttrName = (String) attrsMap.get(attrValKey);
         // A directory attribute with no mapping is stored under its own name.
         if (wtAttrName == null) {
            wtAttrName = attrValKey;
         }

         String[] newAttrValues = (String[]) newAttrValuesMap.get(attrValKey);
         String[] oldAttrValues = (String[]) oldAttrValuesMap.get(attrValKey);
         // if there are no new attribute values, but there are old attribute
         // values, then the internal principal
         // attribute should be nulled out.
         boolean isAllNullorSpace = true;
         if (newAttrValues != null) {
            for (int inum = 0; inum < newAttrValues.length; inum++) {
               if (newAttrValues[inum] != null && !newAttrValues[inum].trim().isEmpty()) {
                  isAllNullorSpace = false;
               }
            }
         }

         // No usable new value means a null, an empty array, a single null, or only blanks. The
         // attribute is marked for nulling only when an old value existed and principalAttrsMap
         // has no value for it. A user's attributes mapped from "sn" or "name" are never nulled.
         if (newAttrValues == null || ((newAttrValues.length == 1)
                 && (newAttrValues[0] == null))
                 || isAllNullorSpace) {
            if ((oldAttrValues != null) && (oldAttrValues.length > 0)
                  && (oldAttrValues[0] != null)) {
               if (principalAttrsMap.get(wtAttrName) == null) {
                  if (wtPrincipal instanceof WTUser && ((wtAttrName.equalsIgnoreCase((String) attrsMap.get("sn")))
                           || wtAttrName.equalsIgnoreCase((String) attrsMap.get("name")))) {
                     //ignore this attribute
                  } else {
                     attributesToMakeNull.add(wtAttrName);
                  }
               }
            }
            continue;
         }
         // if there are new attribute values then let's compare the new with
         // old values.
         // if they changed, then update the principalAttrsMap,
         // otherwise keep them as pending values.

         // make sure 'wtAttrName' is not in the 'attributesToMakeNull' hashset
         attributesToMakeNull.remove(wtAttrName);

         // merge in the values the principal already has, ignoring case
         String[] principalAttrValues = (String[]) principalAttrsMap.get(wtAttrName);
         // Merges case-insensitively and keeps the spelling of whichever value came first, new
         // values before principal values. For example, new {"Eng"} with existing {"eng","Ops"}
         // gives {"Eng","Ops"}. Order is not kept, because the values come from a HashMap.
         if (principalAttrValues != null) {
            HashMap<String, String> attributesMap = new HashMap<String, String>();

            for (int i = 0; i < newAttrValues.length; i++) {
               if (!attributesMap.containsKey(newAttrValues[i].toLowerCase())) {
                  attributesMap.put(newAttrValues[i].toLowerCase(),newAttrValues[i]);
               }
            }

            for (int i = 0; i < principalAttrValues.length; i++) {
               if (!attributesMap.containsKey(principalAttrValues[i].toLowerCase())) {
                  attributesMap.put(principalAttrValues[i].toLowerCase(), principalAttrValues[i]);
               }
            }
            newAttrValues = attributesMap.values().toArray(new String[attributesMap.values().size()]);
         }

         // The value counts as changed if the number of values differs, or if any trimmed new
         // value matches no old value, ignoring case. For example, old {"A","B"} and new {"a
         // ","b"} count as unchanged.
         if (oldAttrValues == null ||
               newAttrValues.length != oldAttrValues.length) {
            isNewValue = true;
         } else {
            for (int i = 0; i < newAttrValues.length; i++) {
               boolean existingAttrValue = false;
               String tempNewAttrStr = newAttrValues[i] != null ? newAttrValues[i].trim() : null;
               if (tempNewAttrStr == null) {
                  existingAttrValue = false;
               } else {
                  for (int j = 0; j < oldAttrValues.length; j++) {
                     String tempOldAttrValue = oldAttrValues[j] != null ? oldAttrValues[j].trim() : null;
                     if (tempNewAttrStr.equalsIgnoreCase(tempOldAttrValue)) {
                        existingAttrValue = true;
                        break;
                     }
                  }
               }
               if (!existingAttrValue) {
                  isNewValue = true;
                  break;
               }
            }
         }

         // Several directory keys can map to the same wtAttrName, so values already pending for
         // that name are unioned in before the write or the re-pend.
         if (isNewValue) {
            Set<String> newPendingAttribute = null;
            String[] existingPendingAttrValues = newPendingAttrValuesMap.get(wtAttrName);
            if ( existingPendingAttrValues != null ) {
               newPendingAttribute = new HashSet<String>(Arrays.asList(existingPendingAttrValues));
               newPendingAttribute.addAll(Arrays.asList(newAttrValues));
            }
            if(newPendingAttribute != null)
               newAttrValues = (String[])newPendingAttribute.toArray(new String[newPendingAttribute.size()]);
            principalAttrsMap.put(wtAttrName, newAttrValues);
            newPendingAttrValuesMap.remove(wtAttrName);
         } else {
            Set<String> newPendingAttribute = null;
            String[] existingPendingAttrValues = newPendingAttrValuesMap.get(wtAttrName);
            if ( existingPendingAttrValues != null ) {
               newPendingAttribute = new HashSet<String>(Arrays.asList(existingPendingAttrValues));
               newPendingAttribute.addAll(Arrays.asList(newAttrValues));
            }
            if(newPendingAttribute != null)
               newAttrValues = (String[])newPendingAttribute.toArray(new String[newPendingAttribute.size()]);
            newPendingAttrValuesMap.put(wtAttrName,newAttrValues);
         }

      }

   }

   private WTPrincipal _createNewPrincipal(WTPrincipal principalObject)
         throws WTException {

      logger.debug("In _createNewPrincipal with principal <" + principalObject + ">");

      // The name is validated before anything is written to the directory or the database.
      OrganizationServicesHelper.validatePrincipalName(principalObject.getName());

      String dn = null;
      String repository = null;
      WTUser pendingUser = null;
      // Only users are checked. This throws if a non-internal user with the same name exists. A
      // matching pending or replicated user is promoted below instead of a new one being stored.
      if (principalObject instanceof WTUser) {
         checkForPrincipalExistence(principalObject);
         pendingUser = findPendingOrReplicatedUserToActivate((WTUser) principalObject);
      }
      // The directory entry is created before the store, so the dn and repository are set on the
      // object that gets persisted. If the store fails, the catch below deletes this entry again.
      if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(principalObject)) {
         dn = _createNewDirectoryEntry(principalObject);
         repository = OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
         principalObject.setDn(dn);
         principalObject.setRepository(repository);

         logger.debug("In _createNewPrincipal, principal <" + principalObject + "> created in LDAP");
      } else {
         // An internal principal has no dn or repository and is marked inflated straight away.
         principalObject.setDn(null);
         principalObject.setRepository(null);
         principalObject.setInflated(true);

         logger.debug("In _createNewPrincipal, internal principal <" + principalObject + "> created");
      }

      try {
         if (principalObject instanceof WTUser) {
            WTUser user = (WTUser) principalObject;
            // The password is removed from the attributes map before anything is persisted or
            // merged.
            user.clearPasswordFromAttributesMap();
            // Promotion returns early. It skips the store, the cache update, ufid storage and the
            // READ access check that a newly stored principal goes through.
            if (pendingUser != null) {
               logger.debug("In _createNewPrincipal, merging with existing pending/replicated user <" + pendingUser + ">");

               WTUser newlyCreatedUser = OrganizationServicesServerHelper.promoteInternalUser(pendingUser, user);
               //Set the Administrative Domain if provided in the incoming user.
               AdminDomainRef adminDomainRef = principalObject.getDomainRef();
               // The domain is changed only when the incoming reference differs from the promoted
               // user's.
               if (adminDomainRef != null && !adminDomainRef.equals(newlyCreatedUser.getDomainRef())) {
                  newlyCreatedUser = (WTUser) AdministrativeDomainHelper.manager.changeAdministrativeDomain(newlyCreatedUser, adminDomainRef);
               }

               logger.debug("In _createNewPrincipal, user after merge <" + newlyCreatedUser + ">");
               infoLogger.info("\nEXISTING USER ACTIVATED: Pending/Replicated user was activated <"
                     + PersistenceHelper.getObjectIdentifier(pendingUser) + "> at <"
                     + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(System.currentTimeMillis())) + ">\n");
               return newlyCreatedUser;
            }
            ((WTUser) principalObject).setLastSyncTime(new Date(System.currentTimeMillis()));
         }



         // A group without a container takes its administrative domain's container. The domain
         // reference must then be non-null.
         if (principalObject instanceof WTGroup) {
            WTContainerRef containerRef = ((WTGroup) principalObject).getContainerReference();
            if (containerRef == null) {
               containerRef = ((AdministrativeDomain)
                     principalObject.getDomainRef().getObject()).getContainerReference();
               ((WTGroup) principalObject).setContainerReference(containerRef);
            }
         }

         logger.debug("In _createNewPrincipal, principal being stored <" + principalObject + ">");
         principalObject = (WTPrincipal) PersistenceHelper.manager.store(principalObject);

      } catch (Exception e) {
         // Removes the directory entry created above. A failed delete is only logged at debug, and
         // the store failure is still the exception that propagates.
         if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(
               principalObject)) {
            try {
               OrganizationServicesHelper.ldapManager.deletePrincipalFromLdap(
                     repository, dn);
            } catch (Exception e2) {
               logger.debug("", e);
            }
         }
         // A uniqueness failure becomes a name error with key "1". For users, the colliding users
         // are logged first.
         if (e instanceof UniquenessException) {
            if (principalObject instanceof WTUser) {
               WTCollection users = new WTArrayList();
               users.add(principalObject);
               OrganizationServicesServerHelper.logUniquenessExceptionWithUsers((UniquenessException) e, users);
            }
            throw new PrincipalNameException(null, "wt.org.orgResource", "1",
                  new Object[]{principalObject.getName()});
         } else if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      }

      // While no event listeners are registered, this method keeps the principal cache current
      // itself. For directory principals it also writes the ufid back to the directory.
      if (!eventListenersRegistered) {
         // without event listeners the cache is updated here
         PrincipalCacheUtil.cachePrincipal(
               PersistenceHelper.getObjectIdentifier(principalObject),
               principalObject);
         // store the ufid of the Principal in the LDAP attribute
         if (OrganizationServicesHelper.ldapManager.isStoredInLDAP(
               principalObject)) {
            logger.debug("In _createNewPrincipal, storing ufid for new principal");
            _storeUfid(principalObject, true, false);
         }
      }

      // A null dn means an internal principal. It is cached only if it is not cached already, and
      // it is returned only when the caller has READ access, otherwise null. A directory principal
      // is instead looked up again by its dn.
      if (dn == null) {
         // need to push into persistent domain

         if (!PersistenceHelper.isPersistent(principalObject)) {
            principalObject = _getPersistable(principalObject, true);
            if (principalObject == null) {
               return null;
            }
         }

         ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(
               principalObject);
         if (PrincipalCacheUtil.getPrincipal(oid) == null) {
            PrincipalCacheUtil.cachePrincipal(oid, principalObject);
         }

         if (principalObject != null
               && !_hasAccess(principalObject, AccessPermission.READ)) {
            logger.debug("In _createNewPrincipal, returning null because of " +
                  "insufficient access");
            principalObject = null;
         }

         return principalObject;
      } else {
         // with an object from LDAP, must lookup WTPrincipal to get
         // persistable version
         return this.getPrincipalByDN(dn);
      }

   }

   /**
    * Update the user photo for a WTUser.
    *
    * @param wtUser
    *           The WTUser to update the user photo.
    *
    * @param photoFile
    *           The photo file.
    *
    * @exception WTException
    *
    */
   @Override
   public void updateUserPhoto(WTUser wtUser, String photoName, File photoFile)
         throws WTException {

      // Check photo file name
      OrganizationServicesHelper.validateUserPhoto(photoName, photoFile);

      FileInputStream fin = null;
      Transaction trx = new Transaction();
      // When the access check is not enforced for this user, enforcement is turned off for the
      // session. The finally block restores the previous setting on every path.
      boolean accessEnforced = isUserPhotoUpdateAcessCheckEnforced(wtUser);
      boolean oldChecking = true;
      if (!accessEnforced) {
         oldChecking = SessionServerHelper.manager.setAccessEnforced(false);
      }
      try {
         // The old photo delete and the new photo upload share one transaction, so a failed upload
         // leaves the old photo in place.
         trx.start();
         ApplicationData userPhotoContent = ApplicationData.newApplicationData(wtUser);
         userPhotoContent.setFileName(ContentServerHelper.getFileName(photoName));
         userPhotoContent.setUploadedFromPath(photoName);
         userPhotoContent.setRole(ContentRoleType.SECONDARY);
         fin = new FileInputStream(photoFile);

         ApplicationData oldPhotoContent = getUserPhoto(wtUser);
         if (oldPhotoContent != null && oldPhotoContent instanceof ApplicationData) {
            ContentServerHelper.service.deleteContent(wtUser, (ApplicationData) oldPhotoContent);
         }
         ContentServerHelper.service.updateContent(wtUser, userPhotoContent, fin);
         // trx is nulled after commit so that the finally block rolls back only on failure.
         trx.commit();
         trx = null;
      } catch (FileNotFoundException e) {
         throw new WTException(null, "wt.org.orgResource", "50", null);
      } catch (NotAuthorizedException e) {
         throw new WTException(null, "wt.access.accessResource", "19", null);
      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      } finally {
         try {
            if (fin != null) {
               fin.close();
            }
            if (trx != null) {
               trx.rollback();
            }
         } catch (Exception e) {
            // ignore
         }
         if (!accessEnforced) {
            SessionServerHelper.manager.setAccessEnforced(oldChecking);
         }
      }
   }

   /**
    * Update the user photo for a WTUser.
    *
    * @param userName
    *           The name of the WTUser to update the user photo.
    *
    * @param photoFile
    *           The photo file.
    *
    * @exception WTException
    *
    */
   @Override
   public void updateUserPhoto(String userName, String photoName, File photoFile) throws WTException {
      DirectoryContextProvider dcp = OrganizationServicesHelper.manager
            .newDirectoryContextProvider((String[]) null, (String[]) null);
      WTUser wtUser = OrganizationServicesHelper.manager.getUser(userName, dcp);
      // An unknown user name is reported with key "16" before any content work starts.
      if (wtUser == null) {
         throw new WTException(null, "wt.org.orgResource", "16", new Object[]{userName});
      }
      updateUserPhoto(wtUser, photoName, photoFile);
   }

   /**
    * Get the user photo for a WTUser.
    *
    * @param wtUser
    *           The WTUser to get the user photo.
    *
    * @return ApplicationData representing the user photo for the wtUser.
    *
    * @exception WTException
    *
    */
   @Override
   public ApplicationData getUserPhoto(WTUser wtUser) throws WTException {
      ApplicationData userPhoto = null;

      // The photo is the first SECONDARY content item. The result is null when there is none or
      // when that item is not ApplicationData.
      QueryResult qr = ContentHelper.service.getContentsByRole(wtUser, ContentRoleType.SECONDARY);
      if (qr != null && qr.hasMoreElements()) {
         ContentItem ci = (ContentItem) qr.nextElement();
         if (ci instanceof ApplicationData) {
            userPhoto = (ApplicationData) ci;
         }
      }

      return userPhoto;
   }

   /**
    * Delete the user photo for a WTUser.
    *
    * @param wtUser
    *           The WTUser to delete the user photo.
    *
    * @exception WTException
    *
    */
   @Override
   public void deleteUserPhoto(WTUser wtUser) throws WTException {
      // The same session access toggle as in updateUserPhoto, restored in finally.
      boolean accessEnforced = isUserPhotoUpdateAcessCheckEnforced(wtUser);
      boolean oldChecking = true;
      if (!accessEnforced) {
         oldChecking = SessionServerHelper.manager.setAccessEnforced(false);
      }
      try {
         ApplicationData oldPhotoContent = getUserPhoto(wtUser);
         if (oldPhotoContent != null && oldPhotoContent instanceof ApplicationData) {
            ContentServerHelper.service.deleteContent(wtUser, (ApplicationData) oldPhotoContent);
         }
      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      } finally {
         if (!accessEnforced) {
            SessionServerHelper.manager.setAccessEnforced(oldChecking);
         }
      }

   }


   /**
    * Throws PrincipalNameException only when the name matches a non-internal user. Otherwise it
    * always returns false, so callers learn nothing from the return value.
    */
   public boolean checkForPrincipalExistence(WTPrincipal principalObject) throws WTException {
      WTPrincipal authUser = PrincipalCacheUtil.getAuthUser(principalObject.getName());
      if (authUser != null && !authUser.isInternal()) {
         throw new PrincipalNameException(null, "wt.org.orgResource", "1",
               new Object[]{principalObject.getName()});
      }
      logger.debug("***************** checkForPrincipalExistence returns false");
      return false;
   }

   private String _createNewDirectoryEntry(WTPrincipal principalObject)
         throws WTException {
      Transaction trx = new Transaction();

      try {
         trx.start();

         //validate domain for underscore character
         if (principalObject != null) {
            // An organization's internet domain is validated before the directory entry is
            // created.
            if (principalObject instanceof WTOrganization) {
               WTOrganization updatedPrincipal = (WTOrganization) principalObject;
               WTOrganization.validatePrincipalDomainForUnderscore(updatedPrincipal.getInternetDomain());
            }
         }

         WTPrincipal ldapPrincipal = OrganizationServicesHelper.ldapManager
               .createPrincipalInLdap(null, principalObject);
         // trx is nulled after commit so that finally rolls back only when the directory create
         // failed.
         trx.commit();
         trx = null;
         return ldapPrincipal.getDn();
      } catch (Exception e) {
         // If exception is a WTException unroll to original exception
         // that caused failure

         Throwable t = e;
         // Unwraps nested WTExceptions to reach the root cause. The two directory errors are then
         // reported as message keys "45" and "1". Any other cause rethrows the original exception
         // e, not the unwrapped one.
         while ((t != null) && (t instanceof WTException)) {
            t = ((WTException) t).getNestedThrowable();
         }

         if (t instanceof OperationNotSupportedException) {
            throw new OrganizationServicesException(null, "wt.org.orgResource", "45",
                  new Object[]{principalObject.getRepository()});
         } else if (t instanceof NameAlreadyBoundException) {
            // Duplicate DN, duplicate other attribute
            throw new PrincipalNameException(null, "wt.org.orgResource", "1",
                  new Object[]{principalObject.getName()});
         } else if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }

      } finally {
         if (trx != null) {
            trx.rollback();
         }
      }
   }

   // return parent partial dn if present--otherwise blank
   private String _getParentDn(String dname) {

      // Finds the first comma that is not escaped by a backslash; a backslash skips itself and the
      // next character. For example, "cn=Smith\, J,ou=people,o=x" gives "ou=people,o=x", and "o=x"
      // gives "". dname must not be null.
      int endPos = 0;
      int dnlen = dname.length();

      while (endPos < dnlen) {
         int deliPos = dname.indexOf(',', endPos);
         int escPos = dname.indexOf('\\', endPos);

         // skip the escaped character
         if (escPos != -1 && escPos < deliPos) {
            endPos = escPos + 2;
            continue;
         }

         if (deliPos == -1) {
            endPos = dnlen;
            break;
         } else {
            endPos = deliPos;
            break;
         }

      }

      // if no delimiter found then return blank
      if (endPos >= dnlen) {
         return "";
      }

      // otherwise return the parent DN w/o the leading delimiter
      return dname.substring(endPos + 1).trim();
   }


   @Override
   public Map<WTGroup, Set<WTPrincipalReference>> membersOfInternalGroups(Set<WTGroup> internalParents)
         throws WTException {


      Map<WTGroup, Set<WTPrincipalReference>> groupMemberMap =
            new HashMap<WTGroup, Set<WTPrincipalReference>>();
      Map<WTGroup, Set<WTPrincipalReference>> groupMemberLookupMap =
            new HashMap<WTGroup, Set<WTPrincipalReference>>();
      Set<WTGroup> nonCachedParents = new HashSet<WTGroup>();
      // Only enabled internal groups are considered; all others are left out of the result. A
      // parent whose immediate-member cache is missing or empty is read from the database in a
      // single batch call.
      for (WTGroup parent : internalParents) {
         Map members = null;
         if (parent.isInternal() && !parent.isDisabled()) {
            ObjectIdentifier parentId = PersistenceHelper.getObjectIdentifier(parent);
            members = PrincipalCacheUtil.getImmediateGroupMembers(parentId);
            if ((members != null) && members.size() > 0) {
               Set<WTPrincipalReference> principals = new HashSet<WTPrincipalReference>(members.values());
               groupMemberLookupMap.put(parent,principals);
               inflatedMembers(new WTHashSet(members.values()));
            } else {
               nonCachedParents.add(parent);
            }
         }
      }
      Map<WTGroup,Set<WTPrincipalReference>> dbMembers = getMembersFromMembershipLink(nonCachedParents);
      groupMemberLookupMap.putAll(dbMembers);
      // if internal groups are cached, cache the groups read from the database
      if (CACHE_INTERNAL_GROUPS) {
         for(WTGroup parent : dbMembers.keySet()) {
            PrincipalCacheUtil.cachePrincipal(parent.getPersistInfo()
                  .getObjectIdentifier(),parent);
            Set<WTPrincipalReference> principalReferenceSet = dbMembers.get(parent);
            Iterator<WTPrincipalReference> principalIter = principalReferenceSet.iterator();
            Set<WTPrincipal> principalSet = new HashSet<WTPrincipal>();
            while (principalIter.hasNext()){
               WTPrincipalReference pRef = principalIter.next();
               principalSet.add(pRef.getPrincipal());
            }
            cacheMembers(parent, principalSet,null,parent.getPersistInfo().getObjectIdentifier(),true, false);
         }
      }

      for(WTGroup parent : groupMemberLookupMap.keySet()) {
         Iterator<WTPrincipalReference> principalRefIter =
               groupMemberLookupMap.get(parent).iterator();
         ObjectVector vp = new ObjectVector();
         while (principalRefIter.hasNext()) {
            WTPrincipalReference principalRef = principalRefIter.next();
            vp.addElement(principalRef.getPrincipal());
         }
         // Each group's result set holds the principals returned by getDomainsForPrincipals for
         // READ, wrapped as references.
         Enumeration domains = getDomainsForPrincipals(vp, AccessPermission.READ);
         Set<WTPrincipalReference>  domainPrincipalRefs = new HashSet<WTPrincipalReference>();
         while (domains.hasMoreElements()) {
            domainPrincipalRefs.add(WTPrincipalReference.newWTPrincipalReference((WTPrincipal)domains.nextElement()));
         }
         groupMemberMap.put(parent,domainPrincipalRefs);
      }

      return groupMemberMap;
   }
   // recursive calls to _members() reuse cached members.
   private HashSet _members(WTGroup gp, boolean members, HashSet visited,
         boolean includeDisabledUsers) throws WTException {

      // instantiate memory for BIG group
      if (visited == null) {
         // One visited set is created at the top level and shared by the recursive calls.
         visited = new HashSet(128);
      }

      HashSet membersHS = new HashSet(128);
      DirectoryKey parentKey = null;
      ObjectIdentifier parentOi = null;
      WTOrganization currentParentOrg = null;

      // A disabled group yields an empty set and nothing is cached for it.
      if (gp.isDisabled()) {
         return membersHS;
      }

      try {

         String parentId = null;
         String parentDn = null;
         String parentRepository = null;

         // Internal groups are keyed by object identifier. Directory groups are keyed by dn, and
         // through a DirectoryKey also by repository.
         if (gp.isInternal()) {
            parentOi = PersistenceHelper.getObjectIdentifier(gp);
            parentId = parentOi.toString();
         } else {
            parentDn = gp.getDn();
            parentId = parentDn;
         }

         parentRepository = gp.getRepository();
         // nothing to look up without an id, or for an LDAP group without a repository
         if (parentId == null || (parentRepository == null && OrganizationServicesHelper.ldapManager.isStoredInLDAP(gp))) {
            return membersHS;
         }

         String entryType;
         if (gp instanceof WTOrganization) {
            entryType = "org";
         } else {
            entryType = "group";
         }

         if (logger.isDebugEnabled()) {
            logger.debug("get " + (members ? "flattened" : "unflattened") + " members of " + entryType + " '" + parentId + "'");
         }


         if (!gp.isInternal()) {
            parentKey = new DirectoryKey(parentId, parentRepository);
         }

         // check the cache for group members.
         Map cachedMembers;
         // members true reads the flattened member cache. false reads immediate members only.
         if (members) {
            if (parentKey != null) {
               cachedMembers = PrincipalCacheUtil.getGroupMembers(parentKey);
            } else {
               cachedMembers = PrincipalCacheUtil.getGroupMembers(parentOi);
            }
         } else {
            if (parentKey != null) {
               cachedMembers = PrincipalCacheUtil.getImmediateGroupMembers(parentKey);
            } else {
               cachedMembers = PrincipalCacheUtil.getImmediateGroupMembers(parentOi);
            }
         }

         // An empty cached map counts as a miss, so groups with no members are looked up again on
         // every call.
         if (cachedMembers != null && cachedMembers.size() > 0) {
            // member users are cached - just return them
            if (logger.isDebugEnabled()) {
               logger.debug("'" + parentId + "' has " + cachedMembers.size() + " cached members");
            }

            WTCollection members1 = new WTHashSet(cachedMembers.size());
            members1.addAll(cachedMembers.values());
            return inflatedMembers(members1);
         }

         // if organization - added users that have this internet domain
         if (gp instanceof WTOrganization) {
            membersHS = _findOrganizationUsers((WTOrganization) gp);
         }

         if (!gp.isInternal()) {
            _getGroupMembersFromLDAP(gp, members, visited, membersHS,
                  parentId, parentRepository, entryType);
         } else {
            Enumeration membersFromRemoteServerE = getMembersFromMembershipLink(gp);
            if (membersFromRemoteServerE.hasMoreElements()) {
               while (membersFromRemoteServerE.hasMoreElements()) {
                  WTPrincipal principal = (WTPrincipal) membersFromRemoteServerE.nextElement();
                  if( principal != null ) {
                     // A disabled member from the membership link is included only when
                     // includeDisabledUsers is set and the member is stored in the directory.
                     // Disabled internal members are always left out.
                     if (principal.isDisabled()) {
                        if (includeDisabledUsers && OrganizationServicesHelper.ldapManager.isStoredInLDAP(principal)) {
                           addPrincipalsToHashSet(members, visited, includeDisabledUsers, membersHS, principal);
                        }
                     } else {
                        addPrincipalsToHashSet(members, visited, includeDisabledUsers, membersHS, principal);
                     }
                  }
               }
            }
         }

         //cache the members.
         boolean groupOnly = !(gp instanceof WTOrganization);

         // Only cache internal directory queries if explicitly turned on.

         if ((OrganizationServicesHelper.ldapManager.isStoredInLDAP(gp) && CACHE_PRINCIPALS) || CACHE_INTERNAL_GROUPS) {
            // Caching happens for directory groups when CACHE_PRINCIPALS is set, and for any group
            // when CACHE_INTERNAL_GROUPS is set. cacheMembers may return a persisted copy, so gp
            // is reassigned.
            gp = cacheMembers(gp, membersHS, parentKey, parentOi, groupOnly, members);
         }

         if (logger.isDebugEnabled()) {
            logger.debug("'" + gp.getDn(false) + "' has " + membersHS.size() + " members");
         }

         return membersHS;

      } catch (Exception e) {
         if (e instanceof WTException) {
            throw (WTException) e;
         } else {
            throw new WTException(e);
         }
      }
   }


   private WTGroup cacheMembers(WTGroup gp, Set<WTPrincipal> membersHS,
         DirectoryKey parentKey, ObjectIdentifier parentOi, boolean groupOnly, boolean members)
         throws WTException {
      // A directory group that is not yet cached is persisted if needed and then cached under its
      // object identifier. Its members are cached under the DirectoryKey. The persisted copy is
      // what gets returned.
      if (parentKey != null) {
         if (PrincipalCacheUtil.getPrincipal(parentKey) == null) {
            if (!PersistenceHelper.isPersistent(gp)) {
               gp = (WTGroup) _getPersistable(gp, true);
               PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(gp), gp);
            } else if (PrincipalCacheUtil.getPrincipal(PersistenceHelper.getObjectIdentifier(gp)) == null) {
               PrincipalCacheUtil.cachePrincipal(PersistenceHelper.getObjectIdentifier(gp), gp);
            }
         }
         // members selects the flattened cache over the immediate-member cache, matching the
         // lookup in _members.
         if (members) {
            _cacheMembers(parentKey, membersHS, groupOnly);
         } else {
            _cacheImmediateMembers(parentKey, membersHS, groupOnly);
         }
      } else {
         if (PrincipalCacheUtil.getPrincipal(parentOi) == null) {
            PrincipalCacheUtil.cachePrincipal(parentOi, gp);
         }
         if (members) {
            _cacheMembers(parentOi, membersHS, groupOnly);
         } else {
            _cacheImmediateMembers(parentOi, membersHS, groupOnly);

         }
      }
      return gp;
   }


}
