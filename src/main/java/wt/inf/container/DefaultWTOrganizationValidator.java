/*
 * Finds the organization behind an org container or a user and makes sure it is stored with its
 * own administrative domain, an internet domain and read access rules. validate drives the work:
 * it switches to a fresh session context as administrator with access checks off, and calls
 * getOrganization. Then, in one transaction, it calls createDomain, validateAttributes, the update
 * or create, createPolicies (only when a new domain was made) and finalizeValidation, in that
 * order. The protected steps are overridable hooks; any exception rolls the transaction back, and
 * the session state is restored afterwards.
 */
package wt.inf.container;

import java.util.Vector;

import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.DomainAdministeredHelper;
import wt.fc.PersistenceHelper;
import wt.identity.IdentityFactory;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.DebugProperties;
import wt.util.DebugWriter;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class DefaultWTOrganizationValidator implements WTOrganizationValidator {

   private static final String RESOURCE = "wt.inf.container.containerResource";
   private static final String        CLASSNAME       = DefaultWTOrganizationValidator.class.getName();
   private static final boolean DEBUG = DebugProperties.isDebugOn(CLASSNAME);
   private static final DebugWriter   LOG             = DEBUG ? DebugProperties.getWriter(CLASSNAME) : null;
   /**
    * One-element permission set holding only READ, filled by the static block below and passed to
    * every rule createPolicies saves.
    */
   private static final Vector        READ_PERM       = new Vector(1);


   private static final String        WTUSER_NAME     = WTUser.class.getName();
   private static final String        WTGROUP_NAME    = WTGroup.class.getName();
   private static final String        WTORG_NAME      = WTOrganization.class.getName();

   static {
      READ_PERM.add(AccessPermission.READ);
   }

   /**
    * Returns null, without opening a transaction, when no organization can be resolved, for
    * example a user with no organization and a blank organization name; unsupported argument types
    * fail in getOrganization.
    */
   public final WTOrganization validate(Object user) throws WTException {
      // We'll always reset context
     
      SessionContext  sc = SessionContext.newContext();
      // The previous enforcement flag is kept so the outer finally can put it back even when a
      // step throws.
      boolean old = SessionServerHelper.manager.setAccessEnforced(false);
      try {
         //perform the following using elevated privileges
         SessionHelper.manager.setAdministrator();
     

         WTOrganization  org = this.getOrganization(user);
         
         if (org == null) return org;

         // Run in a new transaction that is committed here, rolled back on failure
         Transaction trx = new Transaction();
         try {
            trx.start();

            // Runs before the organization is updated or created, so a new in-memory organization
            // carries its domain when it is first stored; null means the existing non-default
            // domain is kept.
            AdminDomainRef domainReference  = this.createDomain(org,user);

            // A stored organization is written back only when validateAttributes reports a change;
            // a new domain is applied through the domain service rather than set directly.
            if (PersistenceHelper.isPersistent(org)) {
               if (this.validateAttributes(org, user)) {
                  org = (WTOrganization)OrganizationServicesHelper.manager.updatePrincipal(org);
               }
               if (domainReference != null) {
                  AdminDomainRef oldDomainRef = org.getDomainRef();

                  org = (WTOrganization)AdministrativeDomainHelper.manager.changeAdministrativeDomain(org, domainReference);
                  if (DEBUG && DebugProperties.isReport(this)) {
                     LOG.report("Changed persistent org's domain ref from: \"" +
                        AdministrativeDomainServerHelper.manager.getLogDomainPath(oldDomainRef) +
                        "\" to: \"" +
                        AdministrativeDomainServerHelper.manager.getLogDomainPath(org.getDomainRef()) +
                        "\"");
                  }
               }
            } else {
               // A new organization gets its domain and attributes in memory, so the single create
               // stores all of them; the validateAttributes result is not needed here.
               if (domainReference != null) {
                  if (DEBUG && DebugProperties.isReport(this)) {
                     LOG.report("Assigning non-persistent org's domain ref to: \"" +
                        AdministrativeDomainServerHelper.manager.getLogDomainPath(domainReference) +
                        "\"");
                  }
                  DomainAdministeredHelper.setAdminDomain(org, domainReference);
               }
               this.validateAttributes(org, user);
               // Persist the in-memory organization now
               org = (WTOrganization)DirectoryHelperSvr.create(org, null);

               if (DEBUG && DebugProperties.isReport(this)) {
                  LOG.report("Assigned non-persistent org's domain ref to: \"" +
                     AdministrativeDomainServerHelper.manager.getLogDomainPath(org.getDomainRef()) +
                     "\"");
               }
            }

            // Policies are only created when a new domain was created
            if (domainReference != null) {
               // createPolicies reads the domain from the organization itself, so it must run
               // after the organization carries the new domain reference.
               this.createPolicies(org, user);
            }

            // Still inside the transaction, so an exception from a subclass hook undoes the
            // domain, organization and rules created above.
            this.finalizeValidation(org, user);

            trx.commit();
            // Clearing the reference marks a successful commit, so the finally block skips the
            // rollback.
            trx = null;

         } finally {
            if (trx != null) {
               trx.rollback();
            }
         }
         return org;

      } finally {
         SessionServerHelper.manager.setAccessEnforced(old);
         // Restores the session context saved on entry, undoing the administrator switch made for
         // this call.
         SessionContext.setContext(sc);
      }
   }


   /**
    * Creates a domain only when the organization has none or a default one, and returns its
    * reference; otherwise returns null. The parent is the global User domain when there is no
    * superior organization, else the superior's domain; e.g. an organization named X under a
    * superior in domain D gets a new child of D named from X but made unique among D's children.
    */
   protected AdminDomainRef createDomain(WTOrganization org, Object user) throws WTException {
      AdminDomainRef   domainReference = DomainAdministeredHelper.getAdminDomainRef(org);
      AdminDomainRef   newDomainRef = null;

      // If the org already has a domain that is not a default domain,
      // no new domain is created for it.
      if (domainReference == null || DirectoryHelperSvr.isDefaultDomainRef(domainReference)) {
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("DefaultWTOrganizationValidator --> org's current domain was a default. Domain: \"" +
               (domainReference == null ? null : AdministrativeDomainServerHelper.manager.getLogDomainPath(domainReference)) +
               "\"");
         }

         WTOrganization superior = org.getSuperior();
         AdminDomainRef topDomainRef = null;

         if (superior == null) {
            // we use User Domain as top
            topDomainRef = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN);
         } else {
            if (DEBUG && DebugProperties.isReport(this)) {
               LOG.report("DefaultWTOrganizationValidator --> Found superior: " +
                  superior.getDn());
            }
            topDomainRef = DomainAdministeredHelper.getAdminDomainRef(superior);
         }
         // Create unique name
         String domainName = WTContainerServerHelper.service.getUnusedDomainName(org.getName(), topDomainRef);
         String domainDescription = WTMessage.getLocalizedMessage(RESOURCE, containerResource.ORG_DOMAIN_DESCRIPTION, new Object[] {IdentityFactory.getDisplayIdentity(org)});
         // The localized description is passed through the container helper before use as the
         // domain description.
         domainDescription = WTContainerServerHelper.getValidDomainDescription(domainDescription);
         try {
            // The new domain is placed in the same container as its parent domain.
            WTContainerRef containerRef = WTContainerHelper.getContainerRef((AdministrativeDomain)topDomainRef.getReadOnlyObject());
            newDomainRef =
                  AdministrativeDomainHelper.manager.createDomain(topDomainRef, domainName, domainDescription, containerRef);
         } catch (WTPropertyVetoException wtpve) {
            // A rejected domain property is rethrown as a container exception so callers see only
            // WTException types.
            throw new WTContainerException(wtpve);
         }

         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("DefaultWTOrganizationValidator --> created new domain for org: " +
               AdministrativeDomainServerHelper.manager.getLogDomainPath(newDomainRef));
         }
      } else {
         if (DEBUG && DebugProperties.isReport(this)) {
            LOG.report("DefaultWTOrganizationValidator --> org's current domain isn't a default. org: \"" +
               org.getDn() +
               "\" domain: \"" +
               AdministrativeDomainServerHelper.manager.getLogDomainPath(domainReference) +
               "\"");
         }
      }
      return newDomainRef;
   }

   /**
    * Lets the organization read groups and users in its own domain; for an organization in the
    * exchange container, it also lets all principals read organizations in that domain.
    */
   protected void createPolicies(WTOrganization org, Object user) throws WTException {
      WTPrincipalReference  principal = WTPrincipalReference.newWTPrincipalReference(org);
      AdminDomainRef        domainReference = DomainAdministeredHelper.getAdminDomainRef(org);

      if (DEBUG && DebugProperties.isReport(this)) {
         LOG.report("Creating policies in domain: " +
            AdministrativeDomainServerHelper.manager.getLogDomainPath(domainReference));
      }


      // let the org read groups and users in its domain
      WTContainerServerHelper.saveAccessControlRule(domainReference, WTGROUP_NAME, null,
         principal, true, READ_PERM);
      WTContainerServerHelper.saveAccessControlRule(domainReference, WTUSER_NAME, null,
         principal, true, READ_PERM);

      // add a rule to be able to read orgs, but *only* if the org is
      // part of the exchange container.
      if (WTContainerServerHelper.isExchangeOrganization(org)) {
         WTContainerServerHelper.saveAccessControlRule(domainReference, WTORG_NAME, null,
            WTPrincipalReference.ALL, true, READ_PERM);
      }
   }

   /**
    * Empty hook called last before commit; overrides can add steps that must succeed or roll back
    * with the rest.
    */
   protected void finalizeValidation(WTOrganization org, Object user) throws WTException {
   }

   /**
    * For an org container, looks up the organization by the container's name in the container's
    * directory context and builds an unsaved one if none exists, so that branch never returns
    * null. For a user, returns the user's organization, else an unsaved one named from the user's
    * organization name in the exchange container's context, else null when that name is null or
    * only whitespace.
    */
   protected WTOrganization getOrganization(Object user) throws WTException {
      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.enter(CLASSNAME, "getOrganization", new Object[]{user});
      }

      WTOrganization  org = null;
      if (user instanceof OrgContainer) {
         OrgContainer      orgContainer = (OrgContainer)user;
         DirectoryContextProvider ctx = orgContainer.getContainer().getContextProvider();
         org = OrganizationServicesHelper.manager.getOrganization(orgContainer.getName(), ctx);
         // Create a non-persistent organization with name if non-existent
         if (org == null) {
            org = WTOrganization.newWTOrganization(orgContainer.getName(), ctx);
          }
      } else if (user instanceof WTUser) {
         WTUser   wtUser = (WTUser)user;
         org = wtUser.getOrganization();

         if (org == null) {
            String orgName = wtUser.getOrganizationName();
            if (orgName != null && orgName.trim().length() > 0) {
               // Create a non-persistent organization in the exchange container's context
               org = WTOrganization.newWTOrganization(orgName,
                     WTContainerHelper.service.getExchangeContainer().getContextProvider());

               if (DEBUG && DebugProperties.isReport(this)) {
                  LOG.report("Created in-memory WTOrganiztion: " + org);
                  LOG.report("\tOrganiztion domain ref was: " +
                     AdministrativeDomainServerHelper.manager.getLogDomainPath(org.getDomainRef()));
               }
            }
         } else {
            if (DEBUG && DebugProperties.isReport(this)) {
               LOG.report("User had existing WTOrganiztion: " + org);
               LOG.report("\tOrganiztion domain ref was: " +
                  AdministrativeDomainServerHelper.manager.getLogDomainPath(org.getDomainRef()));
            }
         }
      } else {
         // Any other argument type, including null, ends here; a null argument fails on getClass
         // before the exception is built.
         throw new WTContainerException("Invalid class: " + user.getClass().getName());
      }

      if (DEBUG && DebugProperties.isTrace(this)) {
         LOG.exit(CLASSNAME, "getOrganization", org);
      }
      return org;
   }
   
   /**
    * Returns true only when it filled in a missing internet domain; validate uses this to decide
    * whether a stored organization needs an update.
    */
   protected boolean validateAttributes(WTOrganization org, Object user) throws WTException {
      boolean modified = false;
      // Make sure that the internet domain is always set
      if (org.getInternetDomain() == null) {
         org.setInternetDomain(DirectoryHelperSvr.generateInternetDomainName(org));
         modified = true;
      }
      return modified;
   }

}
