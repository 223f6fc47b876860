package wt.httpgw;

import wt.method.RemoteMethodServer;
import wt.util.Cache;
import wt.util.WTContext;

final class ServerAffinityCache {
	private final Cache groups;

	ServerAffinityCache(int size) {
		groups = new Cache(size);
	}

	void setAffinity(String clientIdentity) {
		ThreadGroup group;
		synchronized (groups) {
			group = (ThreadGroup) groups.get(clientIdentity);
			if (group == null) {
				group = new ThreadGroup("HTTPGateway " + clientIdentity);
				groups.put(clientIdentity, group);
			}
		}
		WTContext.init(group);
		WTContext.setContextGroup(group);
		RemoteMethodServer.setPrivateAffinity(true);
	}
}
