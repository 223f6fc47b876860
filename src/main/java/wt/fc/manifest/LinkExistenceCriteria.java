package wt.fc.manifest;

import wt.fc.QueryKey;
import wt.introspection.RoleDescriptor;

public class LinkExistenceCriteria implements DirectiveCriteria {

	static final long serialVersionUID = 1;

	private final RoleDescriptor roleDescriptor;
	private final QueryKey[] queryKeys;

	public LinkExistenceCriteria(RoleDescriptor roleDescriptor, QueryKey[] queryKeys) {
		this.roleDescriptor = roleDescriptor;
		this.queryKeys = queryKeys.clone();
	}

	public RoleDescriptor getRoleDescriptor() {
		return roleDescriptor;
	}

	public QueryKey[] getQueryKeys() {
		return queryKeys.clone();
	}
}
