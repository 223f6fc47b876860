package wt.admin.cache;

import java.util.Vector;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceManagerEvent;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.services.ManagerService;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

public class AdminDomainCache
{
	private static final Logger logger = LogR.getLogger(AdminDomainCache.class.getName());

	private static AdminDomainCache instance;

	private final DomainHierarchy hierarchy = new DomainHierarchy();
	private volatile boolean stale = true;

	private AdminDomainCache()
	{
	}

	public static synchronized AdminDomainCache getAdminDomainCache() throws WTException
	{
		if (instance == null)
		{
			instance = new AdminDomainCache();
			instance.registerListeners(ManagerServiceFactory.getDefault());
		}
		return instance;
	}

	private void registerListeners(ManagerService service)
	{
		ServiceEventListenerAdapter listener = new ServiceEventListenerAdapter(AdminDomainCache.class.getName())
		{
			@Override
			public void notifyVetoableEvent(Object eventObject) throws WTException
			{
				KeyedEvent event = (KeyedEvent) eventObject;
				if (event instanceof AdministrativeDomainManagerEvent)
				{
					AdministrativeDomainManagerEvent changeEvent = (AdministrativeDomainManagerEvent) event;
					if (changeEvent.getEventTarget() instanceof AdministrativeDomain)
					{
						AdministrativeDomain domain = (AdministrativeDomain) changeEvent.getEventTarget();
						hierarchy.move(domain, changeEvent.getDomainRef(), domain.getDomainRef());
					}
					return;
				}
				if (!(event.getEventTarget() instanceof AdministrativeDomain))
				{
					return;
				}
				AdministrativeDomain domain = (AdministrativeDomain) event.getEventTarget();
				if (PersistenceManagerEvent.POST_STORE.equals(event.getEventType()))
				{
					hierarchy.add(domain);
				}
				else if (PersistenceManagerEvent.POST_DELETE.equals(event.getEventType()))
				{
					hierarchy.delete(domain);
				}
				else
				{
					hierarchy.modify(domain);
				}
			}
		};
		try
		{
			service.addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_STORE));
			service.addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_DELETE));
			service.addEventListener(listener, PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_MODIFY));
			service.addEventListener(listener, AdministrativeDomainManagerEvent.generateEventKey(AdministrativeDomainManagerEvent.POST_CHANGE_DOMAIN));
			stale = false;
		}
		catch (RuntimeException e)
		{
			logger.error("Domain changes cannot be followed; the domain cache is stale", e);
		}
	}

	public boolean isStale()
	{
		return stale;
	}

	public Vector getChildDomains(ObjectIdentifier parent) throws WTException
	{
		return hierarchy.getChildDomains(parent);
	}

	public ObjectIdentifier getChildDomain(ObjectIdentifier parent, String name, WTContainerRef exchange) throws WTException
	{
		return hierarchy.getChildDomain(parent, name, exchange);
	}

	public Vector getAncestorDomains(ObjectIdentifier domain) throws WTException
	{
		return hierarchy.getAncestorDomains(domain);
	}

	public Vector getDescendentDomains(ObjectIdentifier domain) throws WTException
	{
		return hierarchy.getDescendentDomains(domain);
	}

	public AdministrativeDomain getDomain(ObjectIdentifier domain) throws WTException
	{
		return hierarchy.getDomain(domain);
	}

	public AdministrativeDomain getDomain(String path, WTContainerRef container) throws WTException
	{
		return hierarchy.getDomain(path, container);
	}

	public AdministrativeDomain getCachedDomain(ObjectIdentifier domain)
	{
		return (AdministrativeDomain) hierarchy.cachedDomains.get(domain);
	}

	public String getPathOfDomain(AdministrativeDomain domain) throws WTException
	{
		return hierarchy.getDomainPath(domain);
	}
}
