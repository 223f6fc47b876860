package wt.epm.workspaces;

import wt.fc.ObjectReference;

public class ClientCacheState extends _ClientCacheState {

	static final long serialVersionUID = 1;

	static ClientCacheState newClientCacheState(ObjectReference workspaceReference, String cacheName, ObjectReference documentReference, LocalCacheState state) {
		ClientCacheState cacheState = new ClientCacheState();
		cacheState.workspaceReference = workspaceReference;
		cacheState.cacheName = cacheName;
		cacheState.documentReference = documentReference;
		cacheState.setState(state);
		return cacheState;
	}

	LocalCacheState getState() {
		return state == null ? null : LocalCacheState.valueOf(state);
	}

	void setState(LocalCacheState state) {
		this.state = state == null ? null : state.name();
	}
}
