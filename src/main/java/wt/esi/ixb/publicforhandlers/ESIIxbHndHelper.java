package wt.esi.ixb.publicforhandlers;

import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;

public class ESIIxbHndHelper
{
	private ESIIxbHndHelper()
	{
	}

	public static String getContainerPath(DomainAdministered object) throws WTException
	{
		if (object.getDomainRef() == null)
			throw new WTException(object + " has no administrative domain");
		AdministrativeDomain domain = (AdministrativeDomain) object.getDomainRef().getObject();
		return IxbHndHelper.getPathOfContainer(domain.getContainerReference());
	}
}
