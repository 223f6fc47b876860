package wt;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.IdentityHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerIdentity;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.notify.NotificationList;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in the test's JVM as a method server does: with the server flag set
 * and a method context on the calling thread. {@link #stop} undoes {@link #start} and is called on the same thread.
 */
public final class InProcessServer {

	private static MethodContext context;
	private static boolean serverFlag;

	private InProcessServer() {
	}

	/** Sets the server flag, then makes the method context, then starts the services, some of which need that context. */
	public static void start() throws Exception {
		serverFlag = RemoteMethodServer.ServerFlag;
		RemoteMethodServer.ServerFlag = true;
		context = new MethodContext(null, null);
		ManagerServiceFactory.getDefault().startup();
	}

	/** Frees and unregisters the method context, shuts the services down and restores the server flag. */
	public static void stop() {
		context.freeConnection();
		context.unregister();
		context = null;
		ManagerServiceFactory.getDefault().shutdown();
		RemoteMethodServer.ServerFlag = serverFlag;
	}

	/**
	 * Stores the container with its Root, System and Default administrative domains, as wt.admin.Install gives the site
	 * container, so that the container and what is stored in it are domain administered; like the site container it is
	 * its own container.
	 */
	public static ExchangeContainer storeWithDomains(ExchangeContainer container) throws Exception {
		container = (ExchangeContainer) PersistenceHelper.manager.store(container);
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
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			return (ExchangeContainer) IdentityHelper.service.changeIdentity(container, identity);
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
	}

	/**
	 * Deletes a container of {@link #storeWithDomains}, then removes its domains and the notification lists kept for
	 * them.
	 */
	public static void deleteWithDomains(ExchangeContainer container) throws Exception {
		AdministrativeDomain system = (AdministrativeDomain) container.getSystemDomainReference().getObject();
		AdministrativeDomain defaultDomain = (AdministrativeDomain) container.getDefaultDomainReference().getObject();
		AdministrativeDomain root = (AdministrativeDomain) system.getDomainRef().getObject();
		PersistenceHelper.manager.delete(container);
		for (AdministrativeDomain domain : new AdministrativeDomain[] { defaultDomain, system, root }) {
			QuerySpec lists = new QuerySpec(NotificationList.class);
			lists.appendWhere(new SearchCondition(NotificationList.class, "selector.ownerRef.key.id", SearchCondition.EQUAL,
					Long.valueOf(PersistenceHelper.getObjectIdentifier(domain).getId())), new int[] { 0 });
			for (QueryResult found = PersistenceServerHelper.manager.query(lists); found.hasMoreElements();)
				PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
			PersistenceServerHelper.manager.remove(domain);
		}
	}
}
