package wt.epm.clients.relateditems;

import wt.inf.container.WTContainerRef;

class FamilyTableOptions
{
final WTContainerRef projectRef;

final boolean onlyInProject;

final boolean excludeCheckedOut;

FamilyTableOptions( WTContainerRef projectRef, boolean onlyInProject, boolean excludeCheckedOut )
	{
	this.projectRef = projectRef;
	this.onlyInProject = onlyInProject;
	this.excludeCheckedOut = excludeCheckedOut;
	}
}
