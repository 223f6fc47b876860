package com.ptc.windchill.rd.service;

import com.ptc.windchill.rd.Inbox;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ReceivedDeliveryService {

	Inbox getInbox(WTContainerRef containerRef) throws WTException;
}
