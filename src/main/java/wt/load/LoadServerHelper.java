package wt.load;

import java.util.Hashtable;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.inf.container.ClassicContainerNotFoundException;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.session.SessionMgr;
import wt.util.WTException;

public class LoadServerHelper {

	public static final int REQUIRED = 0;
	public static final int NOT_REQUIRED = 1;
	public static final int BLANK_AS_EMPTY = 2;

	private static final String CACHE_KEY = "LoadServiceCache";
	private static final String TARGET_CONTAINER_KEY = "TARGET_CONTAINER_KEY";
	private static final String CONT_PATH = "CONT_PATH";

	public static String getValue(String name, Hashtable populatedTokens, Hashtable allValues, int required) {
		Object value = populatedTokens == null ? null : populatedTokens.get(name);
		if (value == null && allValues != null)
			value = allValues.get(name);
		String result = value == null ? null : value.toString().trim();
		if (result != null && result.length() == 0 && required != BLANK_AS_EMPTY)
			result = null;
		if (result == null && required == REQUIRED)
			System.out.println("Required field \"" + name + "\" is missing from the data file.");
		return result;
	}

	public static void printMessage(String message) {
		System.out.println(message);
	}

	public static void changePrincipal(String user) throws WTException {
		if (user != null && user.length() > 0)
			SessionMgr.setPrincipal(user);
	}

	private static Hashtable getCache(boolean create) {
		MethodContext context = MethodContext.getContext();
		Hashtable cache = (Hashtable) context.get(CACHE_KEY);
		if (cache == null && create) {
			cache = new Hashtable(15);
			context.put(CACHE_KEY, cache);
		}
		return cache;
	}

	public static Object getCacheValue(Object key) {
		Hashtable cache = getCache(false);
		return cache == null ? null : cache.get(key);
	}

	public static void setCacheValue(Object key, Object value) {
		if (value == null) {
			Hashtable cache = getCache(false);
			if (cache != null)
				cache.remove(key);
		} else
			getCache(true).put(key, value);
	}

	public static void removeCacheValue(Object key) throws WTException {
		Hashtable cache = getCache(false);
		if (cache != null)
			cache.remove(key);
	}

	public static WTContainerRef getTargetContainer(Hashtable nv, Hashtable cmd_line) throws WTException {
		WTContainerRef cached = (WTContainerRef) getCacheValue(TARGET_CONTAINER_KEY);
		if (cached != null)
			return cached;
		String contPath = cmd_line == null ? null : (String) cmd_line.get(CONT_PATH);
		if (contPath == null && nv != null)
			contPath = (String) nv.get(CONT_PATH);
		if (contPath != null)
			return WTContainerHelper.service.getByPath(contPath);
		try {
			return WTContainerHelper.getClassicRef();
		}
		catch (ClassicContainerNotFoundException e) {
			return WTContainerHelper.getExchangeRef();
		}
	}

	public static WTContainerRef getTargetContainer(Hashtable nv, String pathKey) throws WTException {
		String contPath = getValue(pathKey, nv, null, NOT_REQUIRED);
		if (contPath != null)
			return WTContainerHelper.service.getByPath(contPath);
		return getTargetContainer(nv, (Hashtable) null);
	}

	public static AdminDomainRef getTargetDomain(String domainPath, Hashtable nv, Hashtable cmd_line) throws WTException {
		AdministrativeDomain domain = AdministrativeDomainHelper.manager.getDomain(domainPath, getTargetContainer(nv, cmd_line));
		return domain == null ? null : AdminDomainRef.newAdminDomainRef(domain);
	}
}
