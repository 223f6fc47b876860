package wt.fc.manifest;

public class QueryLinkExistenceSingleRoleDirective extends AbstractDirective {

	static final long serialVersionUID = 1;
}
