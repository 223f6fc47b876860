package wt.fc.manifest;

import wt.fc.QueryKey;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;

public class LinkExistenceSingleRoleCriteria extends LinkExistenceCriteria {

	static final long serialVersionUID = 1;

	private final boolean queryRoleA;

	public LinkExistenceSingleRoleCriteria(RoleDescriptor roleDescriptor, QueryKey[] queryKeys) throws WTIntrospectionException {
		super(roleDescriptor, queryKeys);
		this.queryRoleA = roleDescriptor.getLinkInfo().isRoleA(roleDescriptor.getName());
	}

	public boolean isQueryRoleA() {
		return queryRoleA;
	}
}
