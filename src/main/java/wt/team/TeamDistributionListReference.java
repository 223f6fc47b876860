package wt.team;

import wt.fc.CachedObjectReference;

public class TeamDistributionListReference extends CachedObjectReference
{
	static final long serialVersionUID = 1;
}
