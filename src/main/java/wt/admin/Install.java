package wt.admin;

import java.lang.reflect.InvocationTargetException;

import wt.access.AccessControlHelper;
import wt.audit.AuditHelper;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.FolderHelper;
import wt.folder.FolderNotFoundException;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.DirectoryHelperSvr;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerIdentity;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerServerHelper;
import wt.inf.container.WTContainerServiceEvent;
import wt.inf.container.containerResource;
import wt.inf.library.WTLibrary;
import wt.introspection.WTIntrospector;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.NewUserProcessingDelegate;
import wt.org.NewUserProcessingDelegateFactory;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class Install implements RemoteAccess {

    public static void main(String[] args) {
        try {
            System.out.println(doInstall(args));
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public static String doInstall(String[] args) throws WTException {
        if (args == null || args.length == 0 || args[0] == null || args[0].trim().length() == 0)
            throw new WTException("Usage: wt.admin.Install <user name>");
        if (!RemoteMethodServer.ServerFlag) {
            try {
                return (String) RemoteMethodServer.getDefault().invoke("doInstall", Install.class.getName(), null, new Class[] { String[].class }, new Object[] { args });
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw t instanceof WTException ? (WTException) t : new WTException(t);
            } catch (java.rmi.RemoteException e) {
                throw new WTException(e);
            }
        }
        boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            String name = args[0].trim();
            WTUser user = OrganizationServicesHelper.manager.getUser(name);
            if (user == null)
                throw new WTException("User \"" + name + "\" not found");
            ExchangeContainer exchange = WTContainerHelper.service.getExchangeContainer();
            if (exchange == null) {
                Transaction trx = new Transaction();
                try {
                    trx.start();
                    exchange = ExchangeContainer.newExchangeContainer();
                    exchange.setName(WTIntrospector.getClassInfo(ExchangeContainer.class).toDisplayNameMessage().getLocalizedMessage(null));
                    exchange.setDescription(WTMessage.getLocalizedMessage("wt.inf.container.containerResource", containerResource.EXCHANGE_CONTAINER_DESCRIPTION, (Object[]) null));
                    PersistenceServerHelper.manager.insert(exchange);
                    exchange = createDomains(exchange);
                    AdminDomainRef rootRef = ((AdministrativeDomain) exchange.getSystemDomainReference().getObject()).getDomainRef();
                    AdministrativeDomainHelper.manager.createDomain(rootRef, AdministrativeDomainHelper.USER_DOMAIN, null, WTContainerRef.newWTContainerRef(exchange));
                    trx.commit();
                    trx = null;
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                } finally {
                    if (trx != null)
                        trx.rollback();
                }
                return exchange.getName() + " created; restart the method server and run wt.admin.Install " + name + " again";
            }
            WTGroup administrators = OrganizationServicesHelper.getAdministrators();
            if (administrators == null)
                throw new WTException("Group \"" + AdministrativeDomainHelper.ADMIN_GROUP_NAME + "\" not found");
            if (!OrganizationServicesHelper.manager.isMember(administrators, user))
                OrganizationServicesHelper.manager.addMember(administrators, user);
            AdminDomainRef rootRef = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.ROOT_DOMAIN);
            if (!AccessControlHelper.manager.getAccessPolicyRules(rootRef).hasMoreElements())
                AdministrativeDomainHelper.manager.setAdministratorRule(rootRef);
            if (AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.USER_DOMAIN) == null) {
                if (AdministrativeDomainHelper.manager.getDomain("/" + AdministrativeDomainHelper.USER_DOMAIN, WTContainerRef.newWTContainerRef(exchange)) == null) {
                    try {
                        AdministrativeDomainHelper.manager.createDomain(rootRef, AdministrativeDomainHelper.USER_DOMAIN, null, WTContainerRef.newWTContainerRef(exchange));
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
                return AdministrativeDomainHelper.USER_DOMAIN + " domain created; restart the method server and run wt.admin.Install " + name + " again";
            }
            if (exchange.getAdministrators() == null) {
                try {
                    exchange.setAdministrators(administrators);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                PersistenceHelper.manager.modify(exchange);
            }
            if (exchange.getOrganizationReference() == null) {
                WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(AuditHelper.SITE_ORG_NAME, exchange.getContextProvider());
                if (organization == null) {
                    organization = WTOrganization.newWTOrganization(AuditHelper.SITE_ORG_NAME, exchange.getContextProvider());
                    organization.setInternetDomain(DirectoryHelperSvr.generateInternetDomainName(organization));
                    organization = (WTOrganization) DirectoryHelperSvr.create(organization, exchange);
                } else if (!PersistenceHelper.isPersistent(organization)) {
                    organization = (WTOrganization) OrganizationServicesHelper.manager.getPrincipalByDN(organization.getDn(), organization.getRepository(), true);
                    organization.setInternetDomain(DirectoryHelperSvr.generateInternetDomainName(organization));
                    organization.setDomainRef(exchange.getSystemDomainReference());
                    organization = (WTOrganization) PersistenceHelper.manager.modify(organization);
                }
                WTContainerIdentity identity = (WTContainerIdentity) exchange.getIdentificationObject();
                try {
                    identity.setOrganizationReference(WTPrincipalReference.newWTPrincipalReference(organization));
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                exchange = (ExchangeContainer) IdentityHelper.service.changeIdentity(exchange, identity);
            }
            NewUserProcessingDelegate newUserDelegate = new NewUserProcessingDelegateFactory().getNewUserProcessingDelegate();
            try {
                newUserDelegate.setUser(user);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            }
            newUserDelegate.execute();
            SessionContext previous = SessionContext.newContext();
            try {
                SessionHelper.manager.setAdministrator();
                if (exchange.getSystemCabinetReference() == null) {
                    WTContainerRef exchangeRef = WTContainerRef.newWTContainerRef(exchange);
                    if (exchange.getDefaultCabinetReference() == null)
                        exchange.setDefaultCabinet(FolderHelper.service.createCabinet(WTContainerHelper.DEFAULT_CABINET_NAME, exchange.getDefaultDomainReference(), null, exchangeRef));
                    exchange.setSystemCabinet(FolderHelper.service.createCabinet(WTContainerHelper.SYSTEM_CABINET_NAME, exchange.getSystemDomainReference(), null, exchangeRef));
                    PersistenceServerHelper.manager.update(exchange);
                }
                try {
                    WTContainerHelper.service.getClassicContainer();
                } catch (ClassicContainerNotFoundException e) {
                    createClassic(exchange, administrators);
                }
                FolderHelper.service.getPersonalCabinet(user);
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            } catch (FolderNotFoundException e) {
                FolderHelper.service.createPersonalCabinet(user);
            } finally {
                SessionContext.setContext(previous);
            }
            return name + " is a member of " + administrators.getName();
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforced);
        }
    }

    /**
     * Makes the site's Classic container, a library in the site organization context (the context of the site's
     * organization in the site container), each with the site's domains, Default and System cabinets, organization and
     * administrators, and announces each as the container service does a created container.
     */
    private static void createClassic(ExchangeContainer exchange, WTGroup administrators) throws WTException, WTPropertyVetoException {
        WTContainer org = createContext(OrgContainer.newOrgContainer(), exchange.getOrganizationReference().getName(), "53", exchange, exchange, administrators);
        announce(org);
        WTContainer classic = createContext(WTLibrary.newWTLibrary(), WTMessage.getLocalizedMessage("wt.inf.container.containerResource", containerResource.CLASSIC_CONTAINER_NAME, (Object[]) null), "52", org, exchange, administrators);
        WTContainerServerHelper.service.setClassic(classic);
        announce(classic);
    }

    private static WTContainer createContext(WTContainer context, String name, String descriptionKey, WTContainer parent, ExchangeContainer exchange, WTGroup administrators) throws WTException, WTPropertyVetoException {
        context.setName(name);
        context.setDescription(WTMessage.getLocalizedMessage("wt.inf.container.containerResource", descriptionKey, (Object[]) null));
        context.setContainerReference(WTContainerRef.newWTContainerRef(parent));
        context.setDomainRef(exchange.getSystemDomainReference());
        context.setSystemDomainReference(exchange.getSystemDomainReference());
        context.setDefaultDomainReference(exchange.getDefaultDomainReference());
        context.setSystemCabinetReference(exchange.getSystemCabinetReference());
        context.setDefaultCabinetReference(exchange.getDefaultCabinetReference());
        context.setOrganizationReference(exchange.getOrganizationReference());
        context.setAdministrators(administrators);
        PersistenceServerHelper.manager.insert(context);
        return context;
    }

    private static void announce(WTContainer context) throws WTException {
        WTContainerServiceEvent event = new WTContainerServiceEvent(context, WTContainerServiceEvent.POST_CREATE);
        ManagerServiceFactory.getDefault().dispatchVetoableEvent(event, event.getEventKey());
    }

    /**
     * Gives a stored container its Root, System and Default administrative domains, the System domain as its own, and
     * makes it its own container, as the site container is.
     */
    public static ExchangeContainer createDomains(ExchangeContainer container) throws WTException, WTPropertyVetoException {
        WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
        AdministrativeDomain root = AdministrativeDomain.newAdministrativeDomain(AdministrativeDomainHelper.ROOT_DOMAIN, null, containerRef);
        AdminDomainRef rootRef = AdminDomainRef.newAdminDomainRef(root);
        root.setDomainRef(rootRef);
        PersistenceServerHelper.manager.insert(root);
        AdminDomainRef systemRef = AdministrativeDomainHelper.manager.createDomain(rootRef, AdministrativeDomainHelper.SYSTEM_DOMAIN, null, containerRef);
        container.setSystemDomainReference(systemRef);
        container.setDefaultDomainReference(AdministrativeDomainHelper.manager.createDomain(rootRef, AdministrativeDomainHelper.DEFAULT_DOMAIN, null, containerRef));
        container.setDomainRef(systemRef);
        PersistenceServerHelper.manager.update(container);
        WTContainerIdentity identity = (WTContainerIdentity) container.getIdentificationObject();
        identity.setContainerReference(containerRef);
        return (ExchangeContainer) IdentityHelper.service.changeIdentity(container, identity);
    }
}
