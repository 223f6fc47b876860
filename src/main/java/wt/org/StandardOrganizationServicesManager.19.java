package wt.org;
import java.io.Serializable;
import java.util.Iterator;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.CollectionContainsStaleException;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.session.SessionUserAuditEvent;
import wt.util.WTException;

/**
 * Keeps users stored in LDAP in step with their database copies, triggered by logins.
 */
public class StandardOrganizationServicesManager
    extends StandardManager
    implements OrganizationServicesManager, Serializable
{
  /**
   * The time in milliseconds since a LDAP Synchronization (LSYNC) that must elapse 
   * before WTUsers LSYNC information should be checked against LDAP. This logically equates to the maximum 
   * amount of time that is acceptable before updating the WTUser information with information of the LDAP.
   */
  private static final long USER_SYNC_TIME;

  private static final Logger logger;

  private static final RefreshSpec REFRESH_STALE;

  /**
   * 
   * This implementation listens for user logins. When a login is detected, then it will perform a sync up of the
   * user if the time of the last LDAP sync time has lapsed. This will be done for each user without explicit
   * awareness of the user.
   * 
   */
  private void processUserLogin (SessionUserAuditEvent sessionUserAuditEvent)
  {
    WTUser wtUser = null;
    try
    {
      WTPrincipalReference wtPrincipalReference = sessionUserAuditEvent != null ? sessionUserAuditEvent
          .getPrincipalReference () : null;
      WTPrincipal wtPrincipal = (wtPrincipalReference != null ? wtPrincipalReference.getPrincipal () : null);
      if (wtPrincipal != null && wtPrincipal instanceof WTUser)
      {
        wtUser = (WTUser) wtPrincipal;

        if (logger.isDebugEnabled ())
        {
          logger.debug ("In processUserLogin with user <" + (wtUser != null ? wtUser.toString () : "null") + ">");
          logger.debug ("In processUserLogin and user.isAllowLDAPSynchronization is <"
              + (wtUser != null ? Boolean.valueOf (wtUser.isAllowLDAPSynchronization ()) : "null") + ">");
        }
        // don't need to consider this user unless it is a persistent user
        if ( PersistenceHelper.isPersistent (wtUser)
            && OrganizationServicesHelper.ldapManager.isStoredInLDAP ( wtUser )
            && ! wtUser.isDisabled ()
            && wtUser.getLastSyncTime () != null )
        {
          // Only persistent, LDAP-stored, enabled users that already have a sync time get this
          // far.
          wtUser = syncUserIfNecessary (wtUser);
          // the principal might have been updated so it must be put back in the cache
          ObjectIdentifier objectIdentifier = PersistenceHelper.getObjectIdentifier (wtUser);
          // Only principals with an object identifier can be keyed in the cache.
          if (objectIdentifier != null)
            PrincipalCacheUtil.cachePrincipal (objectIdentifier, wtUser);
          if (logger.isDebugEnabled ())
            logger.debug ("processUserLogin completed and updated user cached");
        }
        else
        {
          if (logger.isDebugEnabled ())
            logger.debug ("processUserLogin skipped update of user");
        }
      }
      else
      {
        if (logger.isDebugEnabled ())
          logger.debug ("In processUserLogin with principal that is null or not a user <"
              + (wtPrincipal != null ? wtPrincipal.toString () : "null") + ">");
      }
    }
    catch (WTException wte)
    {
      // Failures are logged and swallowed, so a sync problem never blocks the login itself.
      logger.error ("Error in processUserLogin for user <" + (wtUser != null ? wtUser.toString () : "null")
          + ">", wte);
      wte.printStackTrace ();
    }
  }

  /**
   * Checks the time since last LSYNC and checks the user data against the LDAP information if the LSYNC time has
   * lapsed by more than the configuration time constant.
   */
  private WTUser syncUserIfNecessary (WTUser wtUser)
      throws WTException
  {
    // The caller only reaches this point after checking that the last sync time is not null.
    long _lastSyncTime = wtUser.getLastSyncTime ().getTime ();
    // Both conditions must hold: the elapsed time must be strictly greater than USER_SYNC_TIME,
    // and the user must allow synchronization. For example, with a limit of 3600000 ms, a user
    // synced 3600000 ms ago is skipped.
    if ( ( System.currentTimeMillis () - _lastSyncTime ) > USER_SYNC_TIME
        && wtUser.isAllowLDAPSynchronization () )
    {
      WTArrayList wtal = new WTArrayList (1);
      wtal.add (wtUser);
      wtal = performUserSynchronizationFromLdapToDatabase (wtal);
      // The list holds exactly one user, so the first element is the updated or refreshed copy.
      wtUser = (WTUser) wtal.persistableIterator ().next ();
    }
    return wtUser;
  }

  /**
   * Reads a WTUser principal from the database and from the LDAP server and reconciles the differences between the
   * LDAP entry and the database entry in the persisted name fields.
   * 
   * @throws WTException
   * @see wt.org.OrganizationServicesManager#performUserSynchronizationFromLdapToDatabase(wt.fc.collections.WTArrayList)
   */
  @Override
  public WTArrayList performUserSynchronizationFromLdapToDatabase (WTArrayList wtArrayList)
      throws WTException
  {
    if (logger.isDebugEnabled ())
      logger.debug ("Enter >StandardOrganizationServicesManager.performUserSynchronizationFromLdapToDatabase");
    // Stale entries are refreshed first, so the DN and repository used for the directory read come
    // from the current database rows.
    CollectionsHelper.manager.refresh (wtArrayList, REFRESH_STALE);
    WTArrayList persistedUsersUpdated = new WTArrayList (wtArrayList.size ());
    Iterator users = wtArrayList.persistableIterator ();
    while (users.hasNext ())
    {
      WTUser persistedUser = (WTUser) users.next ();
      WTUser ldapUser = (WTUser) _readPrincipal (persistedUser.getDn (), persistedUser.getRepository (), true);
      persistedUser = OrganizationServicesServerHelper
          .syncUserPersistedNameFields (persistedUser, ldapUser);
      persistedUsersUpdated.add (persistedUser);
    }
    try
    {
      PersistenceServerHelper.manager.update (persistedUsersUpdated);
    }
    catch (CollectionContainsStaleException ccse)
    {
      logger
          .debug ("CollectionContainsStaleException encountered within performUserSynchronizationFromLdapToDatabase");
      // On a stale collection the name changes are not saved, and the refreshed input list is
      // returned instead.
      persistedUsersUpdated = (WTArrayList) CollectionsHelper.manager.refresh (wtArrayList);
    }
    if (logger.isDebugEnabled ())
      logger.debug ("Exit  <StandardOrganizationServicesManager.performUserSynchronizationFromLdapToDatabase");
    return persistedUsersUpdated;
  }

  /**
   * @see wt.org.OrganizationServicesManager#isOrganizationDisplayEnabled()
   */
  @Override
  public boolean isOrganizationDisplayEnabled ()
  {
    // Access checks are suspended so the display setting can be read for any session user.
    boolean backoff = SessionServerHelper.manager.setAccessEnforced (false);
    try
    {
      return OrganizationServicesHelper.ORG_ENABLED.get ().booleanValue ();
    }
    finally
    {
      SessionServerHelper.manager.setAccessEnforced (backoff);
    }
  }

  /**
   * Check if the user name is available to use
   * 
   * @param name
   *          The user name to check
   * @return true if the user name is available, false if it is taken
   * 
   */
  @Override
  public boolean isUserNameAvailable (String name)
      throws WTException
  {
    return !QueryPrincipalsServerHelper.isUserNamePresent (name);
  }

  /**
   * Check if user photo update access check is enforced when user views/updates
   * user aspects
   * 
   * @userPhotoUpdatePermitted = true, indicates no additional access required to
   *                           update user photo
   * @userPhotoUpdatePermitted = false (or not specified), indicates update
   *                           action requires access on WTUser
   * 
   * @return false if /wt/org/userPhotoUpdatePermitted is set to true, otherwise
   *         true.
   * 
   */
  private boolean isUserPhotoUpdateAcessCheckEnforced (WTUser wtuser)
      throws WTException
  {
    boolean enforceAccessCheck = true;
    // The preference can only relax the check for users acting on themselves; any other user is
    // always checked.
    if (SessionHelper.getPrincipal ().equals (wtuser))
    {
      // Get the value
      Boolean userPhotoUpdatePermitted = (Boolean) PreferenceHelper.service.getValue (
          "/wt/org/userPhotoUpdatePermitted", "Windchill");
      // If user photo update access permitted
      if (userPhotoUpdatePermitted != null && userPhotoUpdatePermitted.booleanValue ())
        enforceAccessCheck = false;
    }

    return enforceAccessCheck;
  }

  private WTPrincipal setRepairNeededToFalse (WTPrincipal p)
      throws WTException
  {
    // Service returns an updated version within a new transaction
    Transaction trx = new Transaction ();
    boolean backoff = SessionServerHelper.manager.setAccessEnforced (false);
    try
    {
      trx.start ();
      
      //force a write lock then refresh since we don't know if
      //the version of the user known by the application is matching
      //the version in the persistence store.
      PersistenceServerHelper.manager.lock (p, 10, 2);
      // The refresh comes after the lock so that the repair flag is read from the stored row, not
      // from the caller's copy.
      p = (WTPrincipal)PersistenceHelper.manager.refresh (p);
      
      // The update is written only when the flag is set, so an already repaired principal costs a
      // lock but no write.
      if (p.isRepairNeeded ())
      {
        p.setRepairNeeded (false);

        PersistenceServerHelper.manager.update (p);
      }
      trx.commit ();
      // Clearing the reference marks the commit as done, so the finally block rolls back only when
      // start, lock, refresh, update or commit threw.
      trx = null;
    }
    catch (Exception e)
    {
      throw new WTException (e);
    }
    finally
    {
      if (trx != null)
        trx.rollback ();
      // The previous enforcement setting is restored, not forced on, so a caller that had already
      // disabled it keeps that state.
      SessionServerHelper.manager.setAccessEnforced (backoff);
    }

    return p;
  }
}
