package com.ptc.windchill.rd.service;

import com.ptc.windchill.rd.Inbox;

import java.io.Serializable;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardReceivedDeliveryService extends StandardManager implements ReceivedDeliveryService, Serializable {

	private static final String CLASSNAME = StandardReceivedDeliveryService.class.getName();

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static StandardReceivedDeliveryService newStandardReceivedDeliveryService() throws WTException {
		StandardReceivedDeliveryService service = new StandardReceivedDeliveryService();
		service.initialize();
		return service;
	}

	public synchronized Inbox getInbox(WTContainerRef containerRef) throws WTException {
		QuerySpec qs = new QuerySpec(Inbox.class);
		qs.appendWhere(new SearchCondition(Inbox.class, Inbox.CONTAINER_REFERENCE + ".key.id", SearchCondition.EQUAL,
				containerRef.getObjectId().getId()), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(qs);
		if (result.hasMoreElements()) {
			return (Inbox) result.nextElement();
		}
		return (Inbox) PersistenceHelper.manager.store(Inbox.newInbox(containerRef));
	}
}
