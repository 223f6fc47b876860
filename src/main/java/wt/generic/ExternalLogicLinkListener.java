package wt.generic;

import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

class ExternalLogicLinkListener extends ServiceEventListenerAdapter
{
	private static final String RESOURCE = "wt.generic.genericResource";

	ExternalLogicLinkListener(String serviceId)
	{
		super(serviceId);
	}

	public void notifyVetoableMultiObjectEvent(Object event) throws WTException
	{
		WTCollection links = ((WTCollection) ((KeyedEvent) event).getEventTarget()).subCollection(ExternalLogicLink.class);
		for (Iterator i = links.persistableIterator(); i.hasNext();)
		{
			Genericizable referencedBy = ((ExternalLogicLink) i.next()).getReferencedBy();
			if (!GenericHelper.isConfigurable(referencedBy))
			{
				throw new WTException(RESOURCE, genericResource.EXTERNAL_LOGIC_NOT_CONFIGURABLE, new Object[] { referencedBy });
			}
		}
	}
}
