package wt.org;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import javax.naming.NameNotFoundException;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.federation.FederationUtilities;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.DirectoryHelperSvr;
import wt.method.AuthenticationException;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.UniquenessException;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;

public class StandardOrganizationServicesManager extends StandardManager
    implements OrganizationServicesManager, Serializable {
  private static final boolean DEBUG;
  private static boolean TRACE_DEPRECATION;
  private static boolean FIRST_MATCH_WINS;
  private static final DebugWriter LOG;
  private static final Logger logger;
  private static final Logger cacheLogger;

  @Deprecated
  public WTPrincipal savePrincipal(WTPrincipal princ)
      throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    try {
      WTGroup ldapGroup = null;
      if (princ.isDisabled()) {
        Object[] args = {princ.getName()};
        throw new OrganizationServicesException(null, "wt.org.orgResource",
            "16", args);
      }

      if (logger.isDebugEnabled()) {
        logger.debug("save principal " + princ.getName());
      }

      /*
       * [1] If the DN is set on WTPrincipal, then the service to query for
       * the principal should be the one with which the DN is associated
       */
      String dn = princ.getDn();

      /*
       * [2] If the repository service name is set on WTPrincipal, then search
       * should be done in that repository.
       */
      String service = princ.getRepository();

      String serviceForDn = null;
      String[] services = null;

      // Which repositories to search is chosen in this order: an explicit repository on the
      // principal, then the service that owns its DN, and otherwise every enlisted service.
      if (service == null) {
        if (dn == null) {
          services = OrganizationServicesHelper.ldapManager.getAllServices();
        }
        else {

          serviceForDn =
              OrganizationServicesHelper.ldapManager.getServiceForDn(dn);
          if (serviceForDn == null) {
            services = OrganizationServicesHelper.ldapManager.getAllServices();
          }
          else {
            services = new String[] {serviceForDn};
          }
        }
      }
      else {
        services = new String[] {service};
      }
      DirectoryContextProvider dcp =
          OrganizationServicesHelper.ldapManager
              .getDirectoryContextProvider(services);

      Enumeration princ_enum = null;
      if (dn == null) {
        princ_enum =
            _queryPrincipals(princ.getClass(), "name", princ.getName(), dcp,
                FIRST_MATCH_WINS, true);
      }
      else {
        // When a DN is set, only internal groups are still looked up by name. Everything else is
        // looked up by DN, which yields at most one entry.
        if (princ instanceof WTGroup)
          ldapGroup = (WTGroup) princ;

        if (ldapGroup != null && ldapGroup.isInternal()) {
          princ_enum =
              _queryPrincipals(princ.getClass(), "name", princ.getName(), dcp,
                  FIRST_MATCH_WINS, true);
        }
        else {
          ArrayList list = new ArrayList(1);
          WTPrincipal aPrinc = getPrincipalByDN(dn);
          if (aPrinc != null) {
            list.add(aPrinc);
          }
          princ_enum = Collections.enumeration(list);
        }
      }

      // Exactly one match means the principal exists and is updated. A second match is rejected as
      // ambiguous. No match means the principal is created.
      if (princ_enum.hasMoreElements()) {
        princ_enum.nextElement();
        if (princ_enum.hasMoreElements()) {
          throw new AmbiguousPrincipalException(null, "wt.org.orgResource",
              "18", new Object[] {princ.getName()});
        }
        AccessControlHelper.manager.checkAccess(princ,
            AccessPermission.MODIFY);
        // Access is checked explicitly just above, so enforcement is switched off only for the
        // update itself. setAccessEnforced returns the previous state, and the finally block
        // restores exactly that state.
        boolean origAccessEnforcedState = SessionServerHelper.manager
            .setAccessEnforced(false);
        try {
          return _updatePrincipal(princ);
        }
        finally {
          SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
        }
      }
      else {
        AccessControlHelper.manager.checkAccess(princ,
            AccessPermission.CREATE);
        boolean origAccessEnforcedState =
            SessionServerHelper.manager.setAccessEnforced(false);
        try {
          return _createNewPrincipal(princ);
        }
        finally {
          SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
        }
      }
    }
    catch (Exception e) {
      // Every failure is logged before it is rethrown. Exceptions that are not WTException are
      // wrapped, so callers only ever see WTException.
      logger.error("", e);
      if (e instanceof WTException) {
        throw (WTException) e;
      }
      throw new WTException(e);
    }
  }

  /**
   * Filter the specified set of Principals for the specified AccessPermission,
   * and return a list of the partition Domains for which the caller has that
   * Permission.
   * 
   * @return an Enumeration of Domain objects
   **/
  public Enumeration filterPrincipals(Enumeration p, AccessPermission v)
      throws WTException {
    // This drains the given enumeration, so the caller cannot reuse it afterwards.
    ObjectVector vec = new ObjectVector();
    while (p.hasMoreElements()) {
      vec.addElement(p.nextElement());
    }
    return getDomainsForPrincipals(vec, v);
  }

  /**
   * Renames the specified principal ( either a user or a group )
   * 
   * @param princ The principal to be renamed.
   * @param newName The object-specific name that will be assigned to the principal.
   * @return The renamed principal object.
   * @throws WTException.
   **/
  public WTPrincipal rename(WTPrincipal princ, String newName)
      throws WTException {
    AccessControlHelper.manager.checkAccess(princ, AccessPermission.MODIFY);
    boolean origAccessEnforcedState = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      String oldDn = princ.getDn();
      String service = princ.getRepository();

      // The principal must still exist in the directory. The old name is taken from that directory
      // copy, not from the passed object, and it is later used to match users' organization names
      // and in the event.
      WTPrincipal princFromLdap = getPrincipalByDN(oldDn);
      String oldName = null;
      if (princFromLdap != null) {
        oldName = princFromLdap.getName();
      }
      else {
        throw new OrganizationServicesException(null, "wt.org.orgResource", "16", new Object[] {oldDn});
      }

      Map hardCodedSchema = OrganizationServicesHelper.getAttributeMap(service, princ.getClass());

      String attrName = (String) hardCodedSchema.get("name");
      String newDn = null;
      String newRdn = null;

      // With a "dn" or task naming attribute, newName is taken as the complete new DN. Otherwise
      // only the RDN changes. For example, attribute "cn", newName "Smith" and parent
      // "ou=people,o=x" give the escaped "cn=Smith" followed by ",ou=people,o=x".
      if (attrName.equalsIgnoreCase("dn") || attrName.equalsIgnoreCase(LdapServices.TASK_OBJECT)) {
        newDn = newName;
        newRdn = OrganizationServicesHelper.getRdnFromDn(newDn);
      } else {
        newRdn = attrName + '=' + newName;
        String baseDn = _getParentDn(oldDn);
        // An empty parent means the entry sits at the root, so no trailing comma is appended.
        if (baseDn.equals(""))
          newDn = FederationUtilities.escapeDn(newRdn);
        else
          newDn = FederationUtilities.escapeDn(newRdn) + ',' + baseDn;
      }

      //before rename: Check for the validation on new DN.
      WTPrincipal existingPrincipal = _readPrincipal(newDn, service);
      // The rename is refused before anything changes if some principal already occupies the
      // target DN.
      if (existingPrincipal != null) {
        throw new OrganizationServicesException(null, "wt.org.orgResource", "33", new Object[] {newDn});
      }

      final String newPrincipalDn = newDn;
      WTPrincipal princToSend = null;

      // Organizations are moved as a whole branch. Users whose organizationName equals the old
      // name are then updated to the new one.
      if (princ instanceof WTOrganization) {
         princToSend = (WTPrincipal)_moveBranch(princ, newName, newPrincipalDn);
         updatePrincipalCache("POST_MODIFY", princToSend);

         String[] allServices = 
            OrganizationServicesHelper.ldapManager.getAllServices();

         List jndiAdapterNames =
            Collections.list(DirContext.getFilteredJNDIAdapterNamesWithUsersOrganizationSet());

         ArrayList besidesProperyBasedJNDIAdapterNames =
            new ArrayList();

         //Exclude the jndi adapters which are having the property set
         for (String jndiAdapterName : allServices) {

            //Do not process for adapters which have organization name set as
            //a property
            if (!jndiAdapterNames.contains(jndiAdapterName))
               besidesProperyBasedJNDIAdapterNames.add(jndiAdapterName);
            else {
                if (logger.isDebugEnabled())
                    logger.debug("Not updating organization name for user's in adapter <" +
                       jndiAdapterName + "> because organization is set via adapter property");
            }
         }  

         //Do not process if all the jndi adapters have the organization set
         //as property
         WTPrincipal[] principalsWithOrgName = null;
         if (besidesProperyBasedJNDIAdapterNames != null &&
             besidesProperyBasedJNDIAdapterNames.size() > 0) {
         //Query and update all users' whose org. name is oldName.
            String organizationAttributeName = "organizationName";

            DirectoryContextProvider dcp = OrganizationServicesHelper.ldapManager.
                  getDirectoryContextProvider((String[]) besidesProperyBasedJNDIAdapterNames.toArray
               (new String[besidesProperyBasedJNDIAdapterNames.size()]));

            principalsWithOrgName = _queryPrincipals(WTUser.class, organizationAttributeName,
               oldName, dcp, false);
         }
         for (int i=0; principalsWithOrgName != null && i < principalsWithOrgName.length; i++) {

            WTUser user = (WTUser) principalsWithOrgName[i];

            String userOrg = user.getOrganizationName();
            // Users that already carry the new name, compared ignoring case, are left alone. A
            // failure on one user is logged and the loop continues, so the rename itself stands
            // even if some users keep the old organization name.
            if (userOrg != null && !userOrg.equalsIgnoreCase(newName)) {
               try {
                  user.setOrganizationName( newName );
                  user = (WTUser)updatePrincipal(user);
               } catch (Exception e) {
                  logger.error("Unable to update organization of '" + user.getDn(false) + "' to " + newName, e);
               }
            }
         }
      }
      else {
         Transaction trx0 = new Transaction();
         try {
            trx0.start();

            //Update the new DN
            OrganizationServicesHelper.ldapManager.renamePrincipalFromLdap(service, oldDn, newPrincipalDn);

            // Setting the transaction to null after commit makes the finally block roll back only
            // when start, rename or commit failed.
            trx0.commit();
            trx0 = null;
         }
         catch (Exception e) {
            if (e instanceof WTException) {
               throw (WTException) e;
            } else {
               throw new WTException(e);
            }
         } finally {
            if (trx0 != null)
               trx0.rollback();
         }

         //Now update naming attribute if it is not 'dn' naming attribute
         //or objectclass = 'task'.
         java.util.List modValues = new ArrayList();

         //add new RDN as the first entry
         modValues.add(newRdn);
  
         if (!attrName.equalsIgnoreCase("dn") &&
             !attrName.equalsIgnoreCase(LdapServices.TASK_OBJECT)) {
            String[] otherNames =
                     OrganizationServicesHelper.ldapManager.queryPrincipalsFromLdap(service,
                                               newDn, attrName);

            if (otherNames != null) {
               for (int i = 0; i < otherNames.length; i++) {
                  if (!otherNames[i].equalsIgnoreCase(oldName))
                     modValues.add(attrName + '=' + otherNames[i]);
               }
            }
         }
         final String[] attributeValues = (String[]) modValues.toArray(new String[modValues.size()]);

         Transaction trx = new Transaction();
         try {
            trx.start();
            OrganizationServicesHelper.ldapManager.updatePrincipalFromLdap(service,
                                                newDn, "replace",
                                                attributeValues);

            // This listener runs when the enclosing transaction rolls back. Its failures are only
            // reported when DEBUG is on and are never rethrown.
            OrganizationServicesHelper.push(new TransactionListener() {
               public void notifyCommit() { }

               public void notifyRollback() {
                  if (DEBUG && DebugProperties.isReport(DirectoryHelperSvr.class)) {
                     LOG.report("Handling rollback of principal's naming attribute values updation for dn: "
                                + newPrincipalDn);
                  }

                  try {
                     //Rollback the updated values
                     OrganizationServicesHelper.ldapManager.
                        updatePrincipalFromLdap(service, oldDn, "replace",
                                                attributeValues);

                  } catch (Exception e) {
                     //Just log the error for rollback
                     if (DEBUG) {
                        if (DebugProperties.isReport(DirectoryHelperSvr.class)) {
                           LOG.report("Unable to rollback updation of principal's naming attribute values for dn: " + newPrincipalDn);
                        }

                        if (DebugProperties.isException(DirectoryHelperSvr.class)) {
                           LOG.exception(e, true);
                        }
                     }
                  }
               }
            });
            trx.commit();
            trx = null;
         }
         catch (Exception e) {
            if (e instanceof WTException) {
               throw (WTException) e;
            } else {
               throw new WTException(e);
            }
         } finally {
            if (trx != null)
               trx.rollback();
         }

         // This step runs only after both directory transactions have committed.
         princToSend = fixUfid(newDn, princ, oldDn, "Enable");
      }

      // The vetoable event is dispatched after the directory has been changed. It carries the
      // previous name read from the directory.
      OrganizationServicesEvent ose = new OrganizationServicesEvent(this, "RENAME_PRINCIPAL",
         princToSend);
      ose.setPreviousName(oldName);
      getManagerService().dispatchVetoableEvent(ose, ose.getEventKey());
      return princToSend;
    }
    catch (Exception e) {
      if (e instanceof WTException) {
        throw (WTException) e;
      }
      throw new WTException(e);
    }
    finally {
      // The access enforcement state is restored on every path, including the exception paths
      // above.
      SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
    }
  }

  /**
   * Change the association of principal 'princ' with 'domain'.
   * 
   * @param princ
   *            WTPrincipal The principal to be moved.
   * @param domain
   *            DirectoryContextProvider to whom the principal will be moved
   * @return WTPrincipal moved WTPrincipal object.
   * @exception WTException
   **/
  public WTPrincipal move(WTPrincipal princ, DirectoryContextProvider domain)
      throws WTException {
    AccessControlHelper.manager.checkAccess(princ, AccessPermission.MODIFY);
    boolean origAccessEnforcedState =
        SessionServerHelper.manager.setAccessEnforced(false);
    try {
      String oldDn = princ.getDn();
      WTPrincipal princFromLdap = getPrincipalByDN(oldDn);
      if (princFromLdap == null) {
        throw new OrganizationServicesException(null, "wt.org.orgResource", "16", new Object[] {oldDn});
      }

      String service = domain.getPrimaryService();

      String rdn = OrganizationServicesHelper.getRdnFromDn(oldDn);
      // The new DN keeps the principal's own RDN under the creation base of the target domain's
      // primary service. For example, "cn=Smith" moved to base "ou=eng,o=x" gives
      // "cn=Smith,ou=eng,o=x" after escaping the RDN.
      String newDn = FederationUtilities.escapeDn(rdn) + ',' + domain.getCreationBase(service);

      //before move: Check for the validation on new DN.
      WTPrincipal existingPrincipal = _readPrincipal(newDn, service);
      if (existingPrincipal != null) {
        throw new OrganizationServicesException(null, "wt.org.orgResource", "33", new Object[] {newDn});
      }
      else {
        // The target DN is known to be free at this point. The moved principal is pushed to the
        // cache as a modification.
        WTPrincipal princToSend = (WTPrincipal) _moveBranch(princ, null, newDn);
        updatePrincipalCache("POST_MODIFY", princToSend);
        return princToSend;
      }
    }
    finally {
      SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
    }
  }

  /**
   * Returns the user with the given authentication name, from the cache if
   * possible, otherwise from the directory.
   * 
   * @param name The name of the user to be authenticated.
   * @return The User object representing the authenticated user.
   */
  public WTUser getAuthenticatedUser ( String name ) throws WTException {
    logger.debug("getAuthenticatedUser " + name);

    // The name is validated before any cache or directory lookup, so an invalid name fails
    // authentication at once.
    if (!OrganizationServicesHelper.isPrincipalNameValid(name))
       throw new AuthenticationException(WTMessage.getLocalizedMessage("wt.org.orgResource",
          "INVALID_LOGIN_NAME", new Object[] {name}));

    // First try cache lookup
    WTUser user = PrincipalCacheUtil.getAuthUser(name);
    if (user != null) {
      String[] repositories = OrganizationServicesHelper.ldapManager.getAllServices();
      String prinRepository = user.getRepository();
      boolean foundInCache = false;
      boolean debugCache = cacheLogger.isDebugEnabled();
      // Ensure that we don't return a user from a repository that is no longer
      // enlisted
      for (int i = 0; i < repositories.length; i++) {
        if (repositories[i].equalsIgnoreCase(prinRepository)) {
          foundInCache = true;
          if (debugCache) {
            cacheLogger.debug("getAuthenticatedUser found " + name + " in cache");
          }
          break;
        }
      }
      // A cache hit the caller may not READ returns null. The directory is not queried in that
      // case.
      if (foundInCache) {
        if (_hasAccess(user, AccessPermission.READ)) {
          return user;
        }
        else {
          return null;
        }
      }
    }

    try {
      // These per-thread sets record the name while the query runs. Each entry is removed in a
      // finally block, even when the query fails.
      OrganizationServicesHelper.USER_AUTHENTICATION_MONITOR.get().add(name);
      try {
        OrganizationServicesHelper.UNIQUENESSEXCEPTION_LOG_MONITOR.get().add(name);
        user = (WTUser) _queryPrincipal(WTUser.class, "authenticationName",
            name, OrganizationServicesHelper.ldapManager
                .getDirectoryContextProvider((String[]) null), true);
      }
      finally {
        OrganizationServicesHelper.UNIQUENESSEXCEPTION_LOG_MONITOR
            .get().remove(name);
      }
    }
    catch (UniquenessException ne) {
      // A UniquenessException is answered with one retry. The retry runs outside the
      // uniqueness-log monitor but still inside the authentication monitor.
      user = (WTUser) _queryPrincipal(WTUser.class, "authenticationName", name,
          OrganizationServicesHelper.ldapManager
              .getDirectoryContextProvider((String[]) null), true);
    }
    catch (AmbiguousPrincipalException _ape) {
      // Ambiguity is rethrown with an authentication-specific message and the original exception
      // as its cause.
      throw new AmbiguousPrincipalException(_ape,
          "wt.org.orgResource",
          "AMBIGUOUS_RESULTS_IN_USER_AUTHENTICATION",
          null);
    }
    finally {
      OrganizationServicesHelper.USER_AUTHENTICATION_MONITOR.get()
          .remove(name);
    }

    if (user != null) {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(user);
      // Only persisted users, those with an object identifier, are cached. Existing cache entries
      // are not overwritten.
      if (oid != null) {
        if (PrincipalCacheUtil.getPrincipal(oid) == null) {
          PrincipalCacheUtil.cachePrincipal(oid, user);
        }
        // If the principal name is not the same as userName,
        // cache the alias for future lookups.
        if (!user.getName().equalsIgnoreCase(name)) {
          PrincipalCacheUtil.cacheAuthNameAliases(user.getName(), name);
        }
        // Cache the authentication name of the user so
        // that we have the lookup mappings for future lookups.
        AuthNameKey authKey = new AuthNameKey(name);
        if (PrincipalCacheUtil.getPrincipal(authKey) == null) {
          PrincipalCacheUtil.cacheAuthNameKey(authKey, oid);
        }
      }
    }
    return user;
  }

  /**
   * Get the User with the specified name
   * 
   * @param name The name of the User to return.
   * @return The WTUser object for the named User.
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public WTUser getUser(String name) throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    return getUser(name, OrganizationServicesHelper.ldapManager
        .getDirectoryContextProvider((String[]) null));
  }

  /**
   * Get the User with the specified name
   * 
   * @param name The name of the User to return.
   * @param service the ldap service name
   * @return The WTUser object for the named User.
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public WTUser getUser(String name, String service) throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }
    // A null or empty service searches all services.
    if (service == null || service.equals("")) {
      return getUser(name, OrganizationServicesHelper.ldapManager
          .getDirectoryContextProvider((String[]) null));
    }
    else { // (service != null)
      return (getUser(name, OrganizationServicesHelper.ldapManager
          .getDirectoryContextProvider(new String[] {service})));
    }
  }

  /**
   * Get the User with the specified name
   * 
   * @param name The name of the User to return.
   * @param domain the DirectoryContextProvider domain
   * @return The WTUser object for the named User.
   * @throws WTException care.
   * @see wt.org.DirectoryContextProvider
   **/
  public WTUser getUser(String name, DirectoryContextProvider domain)
      throws WTException {

    // The administrator is always resolved through the authenticated lookup, which ignores the
    // given domain.
    if (name.equals(AdministrativeDomainHelper.ADMINISTRATOR_NAME)) {
      return getAuthenticatedUser(name);
    }
    else {
      return (WTUser) _queryPrincipal(WTUser.class, "name", name, domain, false);
    }
  }

  /**
   * Get all users in the domain that match the specified name
   * 
   * @param name The name of the User to return.
   * @param domain the DirectoryContextProvider domain
   * @return Enumeration of WTUser objects matching the name.
   * @throws WTException care.
   **/
  public Enumeration getUsers(String name, DirectoryContextProvider domain) throws WTException {
    return _queryPrincipals(WTUser.class, "name", name, domain, false, true);
  }

  /**
   * Get all objects of type wt.org.WTUser that match the search conditions specified.
   * 
   * @param attrName The name of the attribute to search on.
   * @param value The value of the attribute to match.
   * @return Enumeration of objects of type wt.org.WTUser
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public Enumeration findUser(String attrName, String value)
      throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    return _queryPrincipals(WTUser.class, attrName, value,
        OrganizationServicesHelper.ldapManager
            .getDirectoryContextProvider((String[]) null),
        FIRST_MATCH_WINS, true);
  }

  /**
   * Get all objects of type wt.org.WTUser that match the search conditions specified.
   * SQL wildcards in the value are translated before the search.
   * @param attrName The name of the attribute to search on.
   * @param value The value of the attribute to match.
   * @return Enumeration of objects of type wt.org.WTUser
   * @throws WTException.<br>
   * @deprecated
   * @see wt.org.OrganizationServicesManager#findLikeUsers(String attrName, String value, wt.org.DirectoryContextProvider dcp )
   **/
  @Deprecated
  public Enumeration findLikeUser(String attrName, String value)
      throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    String likeValue = OrganizationServicesServerHelper.translateSQLWildcards(value);
    return findUser(attrName, likeValue);
  }

  /**
   * Get all objects of type wt.org.WTUser that match the search conditions specified.
   * SQL wildcards in the value are translated before the search.
   * @attrName The name of the attribute to search on.
   * @value The value of the attribute to match.
   * @dcp The DirectoryContextProvider that specifies the search.
   * @return Enumeration of objects of type wt.org.WTUser
   * @throws WTException
   **/
  public Enumeration findLikeUsers(String attrName, String value, DirectoryContextProvider dcp)
      throws WTException {

    String likeValue = OrganizationServicesServerHelper.translateSQLWildcards(value);
    return _queryPrincipals(WTUser.class, attrName, likeValue, dcp, false, true);
  }

  /**
   * Returns an Enumeration over all the WTUser objects
   * 
   * @return Enumeration of WTUser objects
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public Enumeration allUsers() throws WTException {

    if (TRACE_DEPRECATION) {
      _dumpStack();
    }

    return _queryPrincipals(WTUser.class, "name", "*",
        OrganizationServicesHelper.ldapManager.getDirectoryContextProvider((String[])null),
        false, true);
  }

  /**
   * Delete a WTUser from LDAP.
   * 
   * @param user WTUser to be deleted
   * @return principal object.
   */
  public WTUser delete(WTUser user) throws WTException {

    // A null user returns null without touching the directory.
    if (user == null) {
      return null;
    }

    WTCollection usersToDelete = new WTArrayList(1);
    usersToDelete.add(user);
    return (WTUser) deleteUsers(usersToDelete).persistableIterator().next();
  }

  /**
   * Delete WTUsers from LDAP
   * 
   * @param collection containing WTUsers to be deleted
   * @return WTCollection disabled WTUser objects.
   * @throws WTException
   */
  public WTCollection deleteUsers(WTCollection users) throws WTException {

    // A null or empty collection returns the shared empty collection.
    if ((users == null) || users.isEmpty())
      return CollectionsHelper.EMPTY_COLLECTION;
    // DN and repository are captured for every user before anything is disabled. The later LDAP
    // delete uses these captured values.
    WTKeyedMap dnMap = new WTKeyedHashMap(users.size());
    for (Iterator i = users.persistableIterator(); i.hasNext();) {
      WTUser user = (WTUser) i.next();
      dnMap.put(user, new String[] {user.getDn(), user.getRepository()});
    }

    if (logger.isDebugEnabled()) {
      Iterator dns = dnMap.values().iterator();
      while (dns.hasNext()) {
        logger.debug("delete " + ((String[]) dns.next())[0]);
      }
    }
    try {
      // users to be disabled
      WTCollection toDisable = new WTArrayList();

      // users which have both DN and repository, to be removed from LDAP
      WTCollection toDeleteFromLdap = new WTArrayList();

      // users without DN whose ufid names their own class
      WTCollection toDisableFromTable = new WTArrayList();

      WTCollection succeeded = new WTArrayList();

      for (Iterator i = users.persistableIterator(); i.hasNext();) {
        WTUser user = (WTUser) i.next();
        String[] dnDir = (String[]) dnMap.get(user);

        // Users not stored in LDAP are only disabled. LDAP users with both a DN and a repository
        // are disabled and also removed from LDAP.
        if (!OrganizationServicesHelper.ldapManager
            .isStoredInLDAP(user)) {
          toDisable.add(user);
        }
        else {
          if ((dnDir[0] != null) && (dnDir[1] != null)) {
            toDisable.add(user);
            toDeleteFromLdap.add(user);
          }
          else {
            // Without a DN or repository, the ufid decides. Its first ':'-separated token is a
            // class name, and when it names the user's own class the user is disabled from the
            // table value.
            String principalUfid = getUfid(user);
            if (principalUfid != null) {
              StringTokenizer st = new StringTokenizer(principalUfid, ":",
                  false);
              // the first token of the ufid is the class name
              if (st.hasMoreElements()) {
                String className = st.nextToken();
                if (className.equalsIgnoreCase(user.getClass().getName())) {
                  toDisableFromTable.add(user);
                }
                else {
                  toDisable.add(user);
                }
              }
              else {
                // Users with an empty or missing ufid are reported as succeeded without any
                // change.
                succeeded.add(user);
              }
            }
            else {
              succeeded.add(user);
            }
          }
        }
      }
      // Disabling happens before the LDAP delete. Disabled users stay in the result even if the
      // delete later fails.
      succeeded.addAll(disablePrincipals(toDisable));
      succeeded.addAll(_disablePrincipalsFromTableValue(toDisableFromTable));

      // delete from LDAP with access enforcement turned off
      if (!toDeleteFromLdap.isEmpty()) {
        Transaction trx = new Transaction();
        boolean origAccessEnforcedState = SessionServerHelper.manager.setAccessEnforced(false);

        try {
          trx.start();
          for (Iterator i = toDeleteFromLdap.persistableIterator(); i.hasNext();) {
            WTUser user = (WTUser) i.next();
            String dns[];
            try {
              dns = (String[]) dnMap.get(user);
              OrganizationServicesHelper.ldapManager
                  .deletePrincipalFromLdap(dns[1], dns[0], user);
            }
            catch (WTException wte) {
              // An entry that is already gone, signalled by a nested NameNotFoundException, is
              // ignored. Any other failure aborts the loop and rolls back the transaction.
              if (!((wte.getNestedThrowable() != null) && ((wte.getNestedThrowable()) instanceof NameNotFoundException))) {
                throw wte;
              }
            }
          }
          trx.commit();
          trx = null;
        }
        finally {
          // Access enforcement is restored before the rollback. Trx is null here only after a
          // successful commit.
          SessionServerHelper.manager.setAccessEnforced(origAccessEnforcedState);
          if (trx != null)
            trx.rollback();
        }
      }
      return succeeded;
    }
    catch (WTException e) {
      throw e;
    }
    catch (Exception e) {
      throw new WTException(e);
    }
  }

  /**
   * Get the Group with the specified name
   * 
   * @param name The name of the Group to be returned.
   * @return The WTGroup object for the named Group.
   * @throws WTException.
   * @deprecated
   **/
  @Deprecated
  public WTGroup getGroup(String name) throws WTException {

    return getGroup(name, (String) null);
  }

  /**
   * Get the WTGroup with the specified name and service.
   * 
   * @param name The name of the WTGroup to be returned.
   * @param service The name of the ldap service
   * @return The WTGroup object for the named WTGroup.
   * @throws WTException
   * @deprecated
   */
  @Deprecated
  public WTGroup getGroup(String name, String service) throws WTException {

    // A null service searches all services.
    Enumeration groups = getGroups(name, service == null ? (String[]) null
        : new String[] {service});
    WTGroup result = null;
    // No match returns null. More than one match is rejected as ambiguous instead of picking one.
    if (groups.hasMoreElements()) {
      result = (WTGroup) groups.nextElement();
      if (groups.hasMoreElements()) {
        throw new AmbiguousPrincipalException(null, "wt.org.orgResource", "18", new Object[] {name});
      }
    }
    return result;
  }

  /**
   * Get the Group with the specified name in specified LDAP directory context
   * 
   * @param name The name of the Group to return.
   * @param dcp the DirectoryContextProvider domain
   * @return The WTGroup object for the named Group.
   * @throws WTException.
   *             @see wt.org.DirectoryContextProvider
   **/
  public WTGroup getGroup(String name, DirectoryContextProvider dcp)
      throws WTException {
    return (WTGroup) _queryPrincipal(WTGroup.class, "name", name, dcp, false);
  }

}
