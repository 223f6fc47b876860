package wt.session;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class SessionUsers extends CacheManager
{
	private static final String RESOURCE = "wt.session.sessionResource";
	private static final Logger logger = LogR.getLogger(SessionUsers.class.getName());

	private static final String ALL_USERS_KEY = "ALLUSERS";
	private static final String COUNT_KEY = "COUNT";
	private static final long ACTIVE_MILLIS;

	private static volatile boolean allServicesStarted = false;
	private static volatile SessionUsers sessionUsers = null;

	private final Map<String, Long> activeUsers = new ConcurrentHashMap<String, Long>();

	static {
		long minutes = 60;
		try {
			minutes = WTProperties.getLocalProperties().getProperty("wt.session.activeUserMinutes", 60);
		}
		catch (Exception e) {
			logger.error("Using default active user minutes", e);
		}
		ACTIVE_MILLIS = minutes * 60000L;
	}

	public SessionUsers() throws RemoteException {
		super();
	}

	public static SessionUsers getSessionUsers() {
		SessionUsers users = sessionUsers;
		if (users == null) {
			synchronized (SessionUsers.class) {
				if (sessionUsers == null) {
					try {
						sessionUsers = new SessionUsers();
					}
					catch (RemoteException e) {
						throw new MethodServerException(WTMessage.getLocalizedMessage(RESOURCE, sessionResource.SESSION_USERS_FAILED, null), e);
					}
				}
				users = sessionUsers;
			}
		}
		return users;
	}

	public static void setAllServicesStarted(boolean started) {
		allServicesStarted = started;
	}

	public static void auditUser(Object user) {
		if (allServicesStarted && user instanceof String) {
			getSessionUsers().userSeen((String) user);
		}
	}

	public Object[] getActiveUsers() {
		prune();
		return activeUsers.keySet().toArray();
	}

	private void userSeen(String user) {
		long now = System.currentTimeMillis();
		Long previous = activeUsers.put(user, now);
		if (previous != null && now - previous.longValue() < ACTIVE_MILLIS) {
			return;
		}
		prune();
		publish(user, null);
		dispatchLogin(user);
	}

	private void prune() {
		long oldest = System.currentTimeMillis() - ACTIVE_MILLIS;
		List<String> expired = new ArrayList<String>();
		for (Iterator<Map.Entry<String, Long>> it = activeUsers.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Long> entry = it.next();
			if (entry.getValue().longValue() < oldest) {
				it.remove();
				expired.add(entry.getKey());
			}
		}
		if (!expired.isEmpty()) {
			publish(null, expired);
		}
	}

	@SuppressWarnings("unchecked")
	private synchronized void publish(String added, List<String> removed) {
		List<String> all = (List<String>) get(ALL_USERS_KEY);
		ArrayList<String> users = (all != null) ? new ArrayList<String>(all) : new ArrayList<String>();
		if (removed != null) {
			users.removeAll(removed);
		}
		if (added != null && !users.contains(added)) {
			users.add(added);
		}
		put(ALL_USERS_KEY, users);
		put(COUNT_KEY, Integer.valueOf(users.size()));
	}

	private static void dispatchLogin(String user) {
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			WTUser principal = OrganizationServicesHelper.manager.getAuthenticatedUser(user);
			WTPrincipalReference reference = (principal != null) ? WTPrincipalReference.newWTPrincipalReference(principal) : null;
			SessionUserAuditEvent event = new SessionUserAuditEvent(SessionUserAuditEvent.LOGIN, reference);
			ManagerServiceFactory.getDefault().dispatchVetoableEvent(event, event.getEventKey());
		}
		catch (WTException e) {
			logger.error(WTMessage.getLocalizedMessage(RESOURCE, sessionResource.LOGIN_AUDIT_FAILED, new Object[] {user}), e);
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
	}
}
